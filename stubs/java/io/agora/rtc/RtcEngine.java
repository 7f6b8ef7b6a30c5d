// Stand-in for the Agora video engine: no media; joining and leaving answer through the handler on a background thread.
package io.agora.rtc;

import android.content.Context;
import android.view.SurfaceView;

import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

public class RtcEngine {

    private final IRtcEngineEventHandler handler;

    private RtcEngine(IRtcEngineEventHandler handler) {
        this.handler = handler;
    }

    public static RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) {
        return new RtcEngine(handler);
    }

    public static void destroy() {
    }

    public static SurfaceView CreateRendererView(Context context) {
        return new SurfaceView(context);
    }

    /**
     * This always succeeds and passes a uid of 0 through unchanged, unlike Agora, which returns a
     * status code and assigns a uid for 0.
     */
    public void joinChannel(String token, String channelName, String optionalInfo, int optionalUid) {
        new Thread(() -> handler.onJoinChannelSuccess(channelName, optionalUid, 0)).start();
    }

    public void leaveChannel() {
        new Thread(() -> handler.onLeaveChannel(new IRtcEngineEventHandler.RtcStats())).start();
    }

    public void setChannelProfile(int profile) {
    }

    public void setClientRole(int role) {
    }

    public void enableVideo() {
    }

    public void setVideoEncoderConfiguration(VideoEncoderConfiguration config) {
    }

    public void setupLocalVideo(VideoCanvas local) {
    }

    public void setupRemoteVideo(VideoCanvas remote) {
    }

    public void muteLocalVideoStream(boolean muted) {
    }

    public void muteLocalAudioStream(boolean muted) {
    }

    public void switchCamera() {
    }
}
