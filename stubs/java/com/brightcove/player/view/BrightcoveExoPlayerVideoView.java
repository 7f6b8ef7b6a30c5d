// Stand-in for the Brightcove player view: a frame around an android.widget.VideoView that plays the added video's URL.
package com.brightcove.player.view;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.brightcove.player.model.Video;

import java.util.ArrayList;
import java.util.List;

public class BrightcoveExoPlayerVideoView extends FrameLayout {

    private final VideoView videoView;
    private final List<Video> videos = new ArrayList<>();

    public BrightcoveExoPlayerVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        videoView = new VideoView(context);
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void add(Video video) {
        videos.add(video);
        videoView.setVideoURI(Uri.parse(video.getUrl()));
    }

    public void start() {
        videoView.start();
    }

    public void pause() {
        videoView.pause();
    }

    /** A copy of the added videos, in order. */
    public List<Video> getList() {
        return new ArrayList<>(videos);
    }
}
