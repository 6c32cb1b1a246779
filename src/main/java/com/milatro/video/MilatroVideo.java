/*
 * Static helpers that set up and tear down the WebRTC side of a call. startVideoCall turns the
 * call's quality and flags into track options, then builds a local track with
 * createLocalVideoTrack and stores it on the call. It then joins the room through connect, which
 * files the room under a new request id and queues a join message. createLocalVideoTrack and
 * release share the static WebRtcSetup factory and EGL fields. release disposes that shared state
 * as well as the room's tracks.
 */
package com.milatro.video;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.milatro.MilatroClient;
import com.milatro.call.PeerSession;
import com.milatro.call.MilatroCall2;
import com.milatro.listener.StatusListener;
import com.milatro.listener.MilatroRoomListener;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.webrtc.AudioSource;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;

import unnamed.ConstraintHelper;
import unnamed.ErrorNotifier;
import unnamed.IceServer;
import unnamed.LabelBuilder;
import unnamed.MessageType;
import unnamed.RequestParams;
import unnamed.SignalingMessage;
import unnamed.MilatroGlobals;

public class MilatroVideo {

    /**
     * The list may be null; iceServers treats null as no servers.
     */
    public static LinkedList<IceServer> receivedIceServers;

    /** The ICE servers the login gave, for a new peer connection. */
    public static List<PeerConnection.IceServer> iceServers() {
        // A new list is built on each call and is empty when no servers were received.
        List<PeerConnection.IceServer> iceServers = new ArrayList<>();
        if (receivedIceServers != null) {
            for (IceServer server : receivedIceServers) {
                iceServers.add(new PeerConnection.IceServer(server.urls, server.username, server.credential));
            }
        }
        return iceServers;
    }

    /**
     * The room is returned right away in CONNECTING state; the join request is only queued here.
     */
    public static MilatroRoom connect(MilatroClient client, String roomToken, MilatroRoomListener listener) {
        MilatroRoom room = new MilatroRoom(client);
        room.setListener(listener);
        room.state = MilatroRoom.State.CONNECTING;
        // Reserve the next request id for the join request
        int requestId;
        // The read and the write share one lock, so concurrent joins never get the same id. For
        // example, requestIdCounter 41 yields id 42 and leaves requestIdCounter at 42.
        synchronized (MilatroGlobals.lock) {
            requestId = MilatroGlobals.requestIdCounter + 1;
            MilatroGlobals.requestIdCounter = requestId;
        }
        // The room is registered under its request id before the join message is queued.
        MilatroClient.roomRequests.put(requestId, room);
        SignalingMessage message = new SignalingMessage(MessageType.VIDEO_ENDPOINT_JOIN_ROOM);
        RequestParams.putRequestParams(requestId, message, "requestId", "roomToken", roomToken);
        // If the client has no message queue, no join is sent, but the room is still returned and
        // stays registered.
        if (client.messageQueue != null) {
            client.messageQueue.enqueue(message);
        }
        return room;
    }

    /**
     * Returns null when a needed permission is missing. The camera is checked only when video is
     * on, and the microphone only when audio is on. Both failures report -1 with the same message.
     * On success the callback's onSuccess runs before the track is returned.
     */
    public static MilatroVideoTrack createLocalVideoTrack(Context context, MilatroVideoTrack.Options options,
            final StatusListener callback) {
        if (options.videoEnabled() && ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            if (callback != null) {
                ErrorNotifier.notifyError(-1, "Permission is not granted", callback);
            }
            return null;
        }
        if (options.audioEnabled()
                && ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            if (callback != null) {
                ErrorNotifier.notifyError(-1, "Permission is not granted", callback);
            }
            return null;
        }
        MilatroVideoTrack track = new MilatroVideoTrack();
        track.local = true;
        track.hasAudio = options.audioEnabled();
        track.hasVideo = options.videoEnabled();
        track.isScreen = options.isScreenCapture();
        // The static WebRtcSetup.factory and eglContext used below are read after getInstance has
        // been called.
        WebRtcSetup setup = WebRtcSetup.getInstance(context);
        track.webRtcSetup = setup;
        // The constraints are always built but are used only when audio is on. Echo cancellation,
        // gain control, the high-pass filter and noise suppression are required on, and mirroring
        // off.
        MediaConstraints audioConstraints = new MediaConstraints();
        ConstraintHelper.add("googEchoCancellation", "true", audioConstraints.mandatory);
        ConstraintHelper.add("googExperimentalEchoCancellation", "true", audioConstraints.mandatory);
        ConstraintHelper.add("googAutoGainControl", "true", audioConstraints.mandatory);
        ConstraintHelper.add("googExperimentalAutoGainControl", "true", audioConstraints.mandatory);
        ConstraintHelper.add("googHighpassFilter", "true", audioConstraints.mandatory);
        ConstraintHelper.add("googNoiseSuppression", "true", audioConstraints.mandatory);
        ConstraintHelper.add("googExperimentalNoiseSuppression", "true", audioConstraints.mandatory);
        ConstraintHelper.add("googAudioMirroring", "false", audioConstraints.mandatory);

        // Stream and track labels join a fixed prefix with the current time in milliseconds.
        track.mediaStream = WebRtcSetup.factory
                .createLocalMediaStream(
                        LabelBuilder.create("ARDAMS")
                                .append(System.currentTimeMillis())
                                .toString());
        if (options.audioEnabled()) {
            AudioSource audioSource = WebRtcSetup.factory.createAudioSource(audioConstraints);
            String trackId = LabelBuilder.create("ARDAMSa0")
                    .append(System.currentTimeMillis())
                    .toString();
            track.audioTrack = WebRtcSetup.factory.createAudioTrack(trackId, audioSource);
            track.audioSource = audioSource;
            track.mediaStream.addTrack(track.audioTrack);
        }

        if (options.videoEnabled()) {
            VideoCapturer videoCapturer = PeerSession.createVideoCapturer(context);
            SurfaceTextureHelper surfaceTextureHelper =
                    SurfaceTextureHelper.create("CaptureThread", WebRtcSetup.eglContext);
            VideoSource videoSource =
                    WebRtcSetup.factory.createVideoSource(videoCapturer.isScreencast());
            // With no dimensions given, capture falls back to WVGA.
            int width = VideoDimensions.WVGA_VIDEO_DIMENSIONS.width;
            int height = VideoDimensions.WVGA_VIDEO_DIMENSIONS.height;
            if (options.getVideoDimensions() != null) {
                width = options.getVideoDimensions().width;
                height = options.getVideoDimensions().height;
            }
            // The capturer must be initialised with its observer before startCapture; capture runs
            // at 30 frames per second.
            videoCapturer.initialize(surfaceTextureHelper, context, new LocalCapturerObserver(setup, videoSource));
            videoCapturer.startCapture(width, height, 30);
            String trackId = LabelBuilder.create("ARDAMSv0")
                    .append(System.currentTimeMillis())
                    .toString();
            track.videoTrack = WebRtcSetup.factory.createVideoTrack(trackId, videoSource);
            track.videoSource = videoSource;
            track.videoCapturer = videoCapturer;
            track.mediaStream.addTrack(track.videoTrack);
        }

        if (callback != null) {
            callback.onSuccess();
        }
        return track;
    }

    /**
     * Does nothing for a null room.
     */
    public static void release(MilatroRoom room) {
        if (room != null) {
            // Walks a copy of the track values, so the map itself is not iterated while tracks are
            // released.
            List<MilatroVideoTrack> videoTracks = new ArrayList<>(room.tracks.values());
            for (int i = 0; i < videoTracks.size(); i++) {
                videoTracks.get(i).release();
            }
            room.tracks.clear();
            // The factory and EGL fields are static, so disposing them here affects every user of
            // WebRtcSetup, not just this room.
            synchronized (WebRtcSetup.getInstance(room.client.context)) {
                if (WebRtcSetup.factory != null) {
                    WebRtcSetup.factory.dispose();
                    WebRtcSetup.factory = null;
                }
                if (WebRtcSetup.eglBase != null) {
                    WebRtcSetup.eglBase.release();
                    WebRtcSetup.eglBase = null;
                }
                WebRtcSetup.eglContext = null;
                WebRtcSetup.instance = null;
            }
        }
    }

    public static void startVideoCall(final MilatroClient client, final MilatroCall2 call) {
        MilatroVideoTrack.Options options = new MilatroVideoTrack.Options();
        options.audio(true);
        options.video(call.isVideoCall());
        options.screen(false);
        // With a null quality, no dimensions are set and the track uses WVGA. With QUALITY_720P,
        // HD_720P_VIDEO_DIMENSIONS is used instead.
        if (call.videoQuality != null) {
            switch (call.videoQuality) {
                case QUALITY_480P:
                    options.videoDimensions(VideoDimensions.WVGA_VIDEO_DIMENSIONS);
                    break;
                case QUALITY_288P:
                    options.videoDimensions(VideoDimensions.CIF_VIDEO_DIMENSIONS);
                    break;
                case QUALITY_720P:
                    options.videoDimensions(VideoDimensions.HD_720P_VIDEO_DIMENSIONS);
                    break;
                case QUALITY_1080P:
                    options.videoDimensions(VideoDimensions.HD_1080P_VIDEO_DIMENSIONS);
                    break;
            }
        }
        // No callback is passed, so a permission failure shows up only as a null track and is
        // reported through the call listener below.
        final MilatroVideoTrack track = MilatroVideo.createLocalVideoTrack(client.context, options, null);
        if (track == null) {
            // A camera or microphone permission is missing, so no room is joined.
            if (call.callListener != null) {
                call.callListener.onError(call, -1, "Permission is not granted");
            }
            return;
        }
        // Mute and video states come from the call before the room is joined.
        track.mute(call.isMute());
        track.enableVideo(call.videoEnabled);
        call.localTrack = track;
        // CallRoomListener publishes this local track once the room reports it has connected.
        call.room = MilatroVideo.connect(client, call.roomToken,
                new CallRoomListener(client, track, call, call.callListener));
    }

}
