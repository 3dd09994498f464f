/*
 * Holds one program entry, a start date and a name, and renders it as bold hour:minute followed by
 * the name. The rendered Spanned is built lazily and cached, and entries order by date.
 */
package by.dalviria.dayaz.android.tv.channelselector.channel;

import android.text.Html;
import android.text.Spanned;
import android.text.format.DateFormat;

import java.util.Date;

public class TVProgramItem implements Comparable<TVProgramItem> {

	private Date date;
	private String name;
	private Spanned formattedText = null;

	public Date getDate() {
		return date;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	/**
	 * The name is inserted as is, so any markup in it is parsed by Html.fromHtml.
	 */
	public void generateSpanned() {
		formattedText = Html.fromHtml("<b>"
				+ DateFormat.format("kk:mm", this.date) + "</b>  " + this.name);
	}

	/**
	 * The cache is never cleared, so after setName or setDate the text is stale until
	 * generateSpanned runs again.
	 */
	public CharSequence toHtmlString() {
		if (formattedText == null) {
			generateSpanned();
		}
		return formattedText;
	}

	@Override
	public int compareTo(TVProgramItem another) {
		// Earlier dates sort first. Equal instants compare as 0.
		return getDate()
				.before(another
						.getDate()) ? -1
				: getDate().after(another.getDate()) ? 1 : 0;
	}
}
