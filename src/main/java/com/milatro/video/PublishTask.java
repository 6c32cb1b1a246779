/*
 * Runs on client.executor after the room connects. It publishes the call's local track. If the
 * call carries a screen track and capture state for it is found in MilatroGlobals.screenCaptures,
 * it builds a fresh screen track and publishes that too. Finally it subscribes to each remote
 * track the room already lists. Publish outcomes go to PublishListener and ScreenPublishListener.
 */
package com.milatro.video;

import android.os.Build;

import java.util.List;

import org.webrtc.ScreenCapturerAndroid;

import unnamed.ProjectionCallback;
import unnamed.MilatroGlobals;

public final class PublishTask implements Runnable {

    public final MilatroRoom room;

    public final CallRoomListener roomListener;

    public PublishTask(CallRoomListener roomListener, MilatroRoom room) {
        this.roomListener = roomListener;
        this.room = room;
    }

    @Override
    public final void run() {
        room.publish(roomListener.track, new PublishListener(this));
        MilatroVideoTrack screenTrack = roomListener.call.screenTrack;
        // ScreenCapturerAndroid needs API level 21 (Lollipop) or later, so older devices skip the
        // screen share.
        if (screenTrack != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final String id = screenTrack.localId;
            final MilatroScreenCapture screenCapture = MilatroGlobals.screenCaptures.get(id);
            if (screenCapture != null) {
                // Recreate the screen share track and publish it to the new room
                screenCapture.screenTrack = new MilatroVideoTrack();
                screenCapture.screenTrack.local = true;
                screenCapture.screenTrack.hasAudio = false;
                screenCapture.screenTrack.hasVideo = false;
                screenCapture.screenTrack.isScreen = true;
                screenCapture.screenTrack.trackType = MilatroVideoTrack.TrackType.SCREEN;
                // The capturer is rebuilt from the permission result data kept on the capture, so
                // no new screen-capture prompt is needed here.
                screenCapture.screenTrack.initCapturer(screenCapture.context, screenCapture.videoDimensions, new ScreenCapturerAndroid(screenCapture.permissionResultData, new ProjectionCallback()));
                final MilatroVideoTrack tmpScreenTrack = screenCapture.screenTrack;
                // The old id is passed so the listener can re-key the capture entry once
                // publishing succeeds.
                room.publish(screenCapture.screenTrack, new ScreenPublishListener(this, tmpScreenTrack, screenCapture, id));
            }
        }
        // Each track is subscribed with the same options CallRoomListener.onVideoTrackAdded uses:
        // audio always, video only for video calls.
        List<MilatroVideoTrack> otherTracks = room.getRemoteTracks();
        for (int i = 0; i < otherTracks.size(); i++) {
            MilatroVideoTrack track = otherTracks.get(i);
            track.setListener(new TrackListener(roomListener.client, track, roomListener.call, roomListener.call.callListener));
            MilatroVideoTrack.Options options = new MilatroVideoTrack.Options();
            options.audio(true);
            options.video(roomListener.call.isVideoCall());
            options.screen(false);
            room.subscribe(track, options, new PublishSubscribeListener());
        }
    }
}
