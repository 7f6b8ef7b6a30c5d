// Stand-in for the Brightcove player's stream kind: the app only plays HLS.
package com.brightcove.player.model;

public enum DeliveryType {
    HLS
}
