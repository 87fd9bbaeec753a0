/*
 * Plain holder for one media entry's icon resource and text fields, filled by the constructor or
 * set directly.
 */
package com.brilerex.beaverdambaptistchurch;

public class MediaDetails {
    public int icon;
    public String title, message, date, link, length;

    public MediaDetails() {}

    /**
     * Takes length before link, the reverse of the order in which the fields are declared.
     */
    public MediaDetails(int icon, String title, String message, String date, String length, String link) {
        super();
        this.icon = icon;
        this.title = title;
        this.message = message;
        this.date = date;
        this.link = link;
        this.length = length;
    }
}
