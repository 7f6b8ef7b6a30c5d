// Stand-in for the Agora video engine's render target: a view, a render mode and a user id (nothing is rendered).
package io.agora.rtc.video;

import android.view.View;

public class VideoCanvas {

    public static final int RENDER_MODE_HIDDEN = 1;
    public static final int RENDER_MODE_FIT = 2;

    public VideoCanvas(View view, int renderMode, int uid) {
    }
}
