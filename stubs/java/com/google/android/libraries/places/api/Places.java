// Stand-in for the Google Places SDK entry point: initialize accepts the key and does nothing.
package com.google.android.libraries.places.api;

import android.content.Context;

public class Places {

    public static void initialize(Context context, String apiKey) {
    }
}
