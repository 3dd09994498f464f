/*
 * Jackson bean for one TV package as the server lists it; every field is filled by name through
 * its setter and nothing is computed here. The id is a boxed Long, so it stays null when the JSON
 * omits it, while the primitive fields fall back to 0 or 0.0. channels holds integer channel ids
 * and stays null, not empty, when the key is absent.
 */
package by.dalviria.dayaz.android.remote.beans;

import java.util.List;

/**
 * A TV package: the channels it opens, its price (0 or less means free), ISO 4217 numeric
 * currency, the access time one payment buys in ms, and the SMS service name and number to pay
 * with.
 */
public class PackageItem {

    private Long id;
    private String title;
    private String description;
    private String imageUrl;
    private List<Integer> channels;
    /**
     * A double, so a price such as 0.1 is held only approximately; compare it with care rather
     * than with exact equality.
     */
    private double price;
    private int currency;
    /**
     * Milliseconds in a long, so periods beyond the int limit of about 24.8 days (2,147,483,647
     * ms) still fit.
     */
    private long actionTime;
    private String serviceName;
    private int smsNumber;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public List<Integer> getChannels() {
        return channels;
    }

    public void setChannels(List<Integer> channels) {
        this.channels = channels;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public int getCurrency() {
        return currency;
    }

    public void setCurrency(int currency) {
        this.currency = currency;
    }

    public long getActionTime() {
        return actionTime;
    }

    public void setActionTime(long actionTime) {
        this.actionTime = actionTime;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public int getSmsNumber() {
        return smsNumber;
    }

    public void setSmsNumber(int smsNumber) {
        this.smsNumber = smsNumber;
    }

}
