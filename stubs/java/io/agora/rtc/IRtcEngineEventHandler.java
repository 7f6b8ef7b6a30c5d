// Stand-in for the Agora video engine's event handler: the callbacks the app overrides, doing nothing by default.
package io.agora.rtc;

public abstract class IRtcEngineEventHandler {

    /**
     * This stub's RtcStats has no fields, unlike Agora's, which reports call statistics.
     */
    public static class RtcStats {
    }

    public void onError(int err) {
    }

    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
    }

    public void onLeaveChannel(RtcStats stats) {
    }

    public void onUserEnableVideo(int uid, boolean enabled) {
    }

    public void onConnectionLost() {
    }

    public void onVideoStopped() {
    }

    public void onFirstLocalVideoFrame(int width, int height, int elapsed) {
    }

    public void onUserMuteAudio(int uid, boolean muted) {
    }

    public void onUserMuteVideo(int uid, boolean muted) {
    }

    public void onNetworkQuality(int uid, int txQuality, int rxQuality) {
    }

    public void onUserOffline(int uid, int reason) {
    }

    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
    }

    public void onTokenPrivilegeWillExpire(String token) {
    }
}
