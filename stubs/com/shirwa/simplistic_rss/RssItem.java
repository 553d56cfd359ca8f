/*
 * Stand-in for the simplistic RSS reader library (com.shirwa.simplistic_rss), which no package
 * registry reachable here serves. Own code written from the calls in DownloadAdvertising and
 * CreateProfile.
 */
package com.shirwa.simplistic_rss;

/**
 * One item of an RSS 2.0 channel; a field the item lacks is null.
 */
public class RssItem {
    private final String title;
    private final String link;
    private final String description;
    private final String imageUrl;

    public RssItem(String title, String link, String description, String imageUrl) {
        this.title = title;
        this.link = link;
        this.description = description;
        this.imageUrl = imageUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
