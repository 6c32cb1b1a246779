/*
 * Holds one room track's identity, flags and WebRTC objects. initCapturer prepares a local track
 * by starting a capturer into a new video source and wrapping it in a stream. connect then opens a
 * peer connection, adds that stream when the track is local, and creates an offer handled by
 * TrackSdpObserver. subscribe narrows a remote track's audio and video flags by the options before
 * connecting, and onAddStream receives its stream and tells the listener. release disposes the
 * peer connection and the capturer and drops the listener.
 */
package com.milatro.video;

import android.content.Context;

import com.milatro.MilatroClient;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

import java.util.UUID;

import unnamed.TrackSdpObserver;

/**
 * A media track in a room: a local one this client publishes, or another member's that it
 * subscribes to. id is the server's id for it, localId this client's; userId names its publisher.
 */
public class MilatroVideoTrack {

    public enum TrackType { CAMERA, SCREEN, PLAYER }

    public enum MediaType { AUDIO, VIDEO }

    /**
     * Builder-style settings whose setters return this for chaining; audio and video default on,
     * screen off, and dimensions null.
     */
    public static class Options {
        private boolean audio = true;
        private boolean video = true;
        private boolean screen;
        private VideoDimensions videoDimensions;

        public Options audio(boolean audio) {
            this.audio = audio;
            return this;
        }

        public Options video(boolean video) {
            this.video = video;
            return this;
        }

        public Options screen(boolean screen) {
            this.screen = screen;
            return this;
        }

        public Options videoDimensions(VideoDimensions videoDimensions) {
            this.videoDimensions = videoDimensions;
            return this;
        }

        public boolean audioEnabled() {
            return audio;
        }

        public boolean videoEnabled() {
            return video;
        }

        public boolean isScreenCapture() {
            return screen;
        }

        public VideoDimensions getVideoDimensions() {
            return videoDimensions;
        }
    }

    /**
     * Assigned once per object from a random UUID; MilatroRoom.publish copies it into id, so a
     * published track's id starts equal to it.
     */
    public final String localId = UUID.randomUUID().toString();
    /**
     * Null until something sets it, such as MilatroRoom.publish; getId returns it for the room's
     * unpublish, subscribe and unsubscribe requests.
     */
    public String id;
    public boolean hasAudio;
    public boolean hasVideo;
    public boolean isScreen;
    public boolean isPlayer;
    public String userId;
    public String roomId;
    public MilatroClient client;
    public boolean local;
    public TrackType trackType = TrackType.CAMERA;
    public String serverPcId;
    /**
     * Set by MilatroRoom.publish from the registration of the listener passed to it.
     */
    public int requestId;

    public WebRtcSetup webRtcSetup;
    public PeerConnection peerConnection;
    public MediaStream mediaStream;
    public AudioTrack audioTrack;
    public AudioSource audioSource;
    public VideoTrack videoTrack;
    public VideoSource videoSource;
    public VideoCapturer videoCapturer;
    public TrackListener listener;
    /**
     * muted and videoOff only gate audioEnabled and videoEnabled; neither mute nor enableVideo
     * touches a WebRTC track.
     */
    private boolean muted;
    private boolean videoOff;

    public String getId() {
        return id;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isLocal() {
        return local;
    }

    public boolean isScreenCapture() {
        return isScreen;
    }

    /**
     * True only when the track carries audio and is not muted; e.g. hasAudio true after mute(true)
     * gives false.
     */
    public boolean audioEnabled() {
        return hasAudio && !muted;
    }

    public boolean videoEnabled() {
        return hasVideo && !videoOff;
    }

    public void mute(boolean mute) {
        this.muted = mute;
    }

    public void enableVideo(boolean enable) {
        // Stored inverted, so the field's default false means video starts enabled.
        this.videoOff = !enable;
    }

    public void setListener(TrackListener listener) {
        this.listener = listener;
    }

    /** Starts a screen or camera capturer feeding a new video source of this track. */
    public void initCapturer(Context context, VideoDimensions dimensions, VideoCapturer capturer) {
        // Creates the process-wide factory on first use; the factory must exist before the next
        // line creates a source from it.
        webRtcSetup = WebRtcSetup.getInstance(context);
        // The source is told whether the capturer is a screencast, so a screen capturer gets a
        // screencast source.
        videoSource = WebRtcSetup.factory.createVideoSource(capturer.isScreencast());
        // The observer records, in its capturing flag, whether the capturer reports a successful
        // start.
        capturer.initialize(null, context, new LocalCapturerObserver(webRtcSetup, videoSource));
        // Without dimensions it captures at the WVGA preset of 800x480; e.g.
        // HD_720P_VIDEO_DIMENSIONS gives 1280x720, and the rate is 30 frames per second either
        // way.
        capturer.startCapture(dimensions == null ? VideoDimensions.WVGA_VIDEO_DIMENSIONS.width : dimensions.width,
                dimensions == null ? VideoDimensions.WVGA_VIDEO_DIMENSIONS.height : dimensions.height, 30);
        videoCapturer = capturer;
        // Track and stream labels end in the current time in milliseconds, so objects made in
        // different milliseconds get different labels.
        videoTrack = WebRtcSetup.factory.createVideoTrack("ARDAMSv0" + System.currentTimeMillis(), videoSource);
        mediaStream = WebRtcSetup.factory.createLocalMediaStream("ARDAMS" + System.currentTimeMillis());
        mediaStream.addTrack(videoTrack);
    }

    /**
     * Opens this track's peer connection and offers it: a local track sends its media, another
     * member's is received. TrackSdpObserver sends the offer once it is set.
     */
    public void connect() {
        webRtcSetup = WebRtcSetup.getInstance(client.context);
        // Of these observer callbacks only onAddStream does anything; ICE candidates and state
        // changes are not acted on here.
        peerConnection = WebRtcSetup.factory.createPeerConnection(MilatroVideo.iceServers(), new PeerConnection.Observer() {
            public void onSignalingChange(PeerConnection.SignalingState state) {
            }

            public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
            }

            public void onIceConnectionReceivingChange(boolean receiving) {
            }

            public void onIceGatheringChange(PeerConnection.IceGatheringState state) {
            }

            public void onIceCandidate(IceCandidate candidate) {
            }

            public void onIceCandidatesRemoved(IceCandidate[] candidates) {
            }

            public void onAddStream(MediaStream stream) {
                // Only a received track takes the incoming stream; a local track keeps the one
                // initCapturer built.
                if (!local) {
                    mediaStream = stream;
                    if (listener != null) {
                        listener.onMediaAvailable();
                    }
                }
            }

            public void onRemoveStream(MediaStream stream) {
            }

            public void onDataChannel(DataChannel channel) {
            }

            public void onRenegotiationNeeded() {
            }

            public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {
            }
        });
        // A local track that never went through initCapturer has no stream, so it is offered
        // without one.
        if (local && mediaStream != null) {
            peerConnection.addStream(mediaStream);
        }
        // Local and remote tracks both create an offer here; they differ only in whether a stream
        // was added first.
        peerConnection.createOffer(new TrackSdpObserver(this, true), new MediaConstraints());
    }

    /** Receives this member's track with the given options. */
    public void subscribe(Options options) {
        // Null options leave both flags as they are.
        if (options != null) {
            // The &= can only clear a flag: e.g. hasAudio true with audio(false) becomes false,
            // while a false hasAudio stays false even when the options allow audio.
            hasAudio &= options.audioEnabled();
            hasVideo &= options.videoEnabled();
        }
        connect();
    }

    public void release() {
        // Each resource is nulled once disposed, so a second release skips both blocks.
        if (peerConnection != null) {
            peerConnection.dispose();
            peerConnection = null;
        }
        if (videoCapturer != null) {
            try {
                videoCapturer.stopCapture();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            videoCapturer.dispose();
            videoCapturer = null;
        }
        // With the listener gone, onAddStream has no one to notify through this track.
        listener = null;
    }
}
