// Stand-in for the Brightcove player's video: a stream URL and its delivery type.
package com.brightcove.player.model;

public class Video {

    private final String url;

    private Video(String url) {
        this.url = url;
    }

    public static Video createVideo(String url, DeliveryType deliveryType) {
        return new Video(url);
    }

    public String getUrl() {
        return url;
    }
}
