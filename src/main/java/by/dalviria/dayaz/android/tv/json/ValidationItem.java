/*
 * Bean pairing a package id with its remaining time; both are boxed Longs, so either is null
 * rather than 0 when the answer omits it.
 */
package by.dalviria.dayaz.android.tv.json;

/**
 * Remaining paid time of one package for this device: id is the package id, timeLeft the ms of
 * access left (0 or less when none).
 */
public class ValidationItem {

	private Long id;
	private Long timeLeft;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getTimeLeft() {
		return timeLeft;
	}

	public void setTimeLeft(Long timeLeft) {
		this.timeLeft = timeLeft;
	}
}
