/*
 * Samples a call's media health on each timer tick. With a statsTrack and peer connection, it asks
 * WebRTC for a stats report and derives the inbound audio receive rate in bits per second from the
 * change in bytesReceived. Zero-rate ticks while the client is disconnected, or connectionFailed,
 * set mediaLost, and a non-zero rate clears it. The counters lastStatsTime, lastBytesReceived,
 * receiveRate and timerCount live on the call and carry over between ticks. In either branch, a
 * pending rejoin runs once the client is connected.
 */
package unnamed;

import com.milatro.call.MilatroCall2;
import com.milatro.video.MilatroVideoTrack;

import java.math.BigInteger;
import java.util.Iterator;
import java.util.Map;
import java.util.TimerTask;

import org.webrtc.PeerConnection;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;

public final class CallStatsTimerTask extends TimerTask {
    /**
     * The call.
     */
    public final MilatroCall2 call;

    /**
     * Constructs a new instance.
     *
     * @param call the call
     */
    public CallStatsTimerTask(MilatroCall2 call) {
        this.call = call;
    }

    /**
     * Runs CallStatsTimerTask.
     */
    @Override
    public final void run() {
        MilatroVideoTrack videoTrack = call.statsTrack;
        if (videoTrack != null) {
            PeerConnection peerConnection = videoTrack.peerConnection;
            if (peerConnection != null) {
                // The callback runs later, when WebRTC delivers the report, so everything below
                // reads and writes the call's fields after run() has returned.
                peerConnection.getStats(new RTCStatsCollectorCallback() {

                    @Override
                    public final void onStatsDelivered(RTCStatsReport report) {
                        if (report.getStatsMap() == null) {
                            return;
                        }
                        // Stays 0 when the report has no entry whose key starts with
                        // RTCInboundRTPAudioStream.
                        int receivedBytes = 0;
                        Iterator<Map.Entry<String, RTCStats>> iterator = report.getStatsMap().entrySet().iterator();
                        while (iterator.hasNext()) {
                            Map.Entry<String, RTCStats> entry = iterator.next();
                            // With several matching entries, the last one the map's iterator
                            // returns wins.
                            if (entry.getKey().startsWith("RTCInboundRTPAudioStream")) {
                                RTCStats stats = entry.getValue();
                                receivedBytes = ((BigInteger) stats.getMembers().get("bytesReceived")).intValue();
                            }
                        }

                        long currentTimestapSecs = System.currentTimeMillis() / 1000L;
                        // Skipped on the first sample, while lastStatsTime is still 0, and for a second sample in
                        // the same second. Example: 6000 then 10000 bytes two seconds apart gives
                        // (4000 * 8) / 2 = 16000.
                        if (call.lastStatsTime != 0 && call.lastStatsTime != currentTimestapSecs) {
                            // tính rate = ((bytesReceived - lastBytesReceived) * 8) / (currentTimestamp - lastTimestamp)
                            call.receiveRate = (receivedBytes - call.lastBytesReceived) * 8L / (currentTimestapSecs - call.lastStatsTime);
                        }
                        // The baseline is stored on every sample, including the first, so the next
                        // tick has something to subtract from.
                        call.lastStatsTime = currentTimestapSecs;
                        call.lastBytesReceived = receivedBytes;

                        if (call.receiveRate == 0) {
                            // rate=0
                            if (!call.client.isConnected()) {
                                // Zero-rate ticks are counted only while the client is
                                // disconnected; with the client connected the count holds where it
                                // is.
                                call.timerCount++;
                            }
                            // More than 10 means the 11th counted tick, each tick being one run of
                            // this task.
                            if (call.timerCount > 10) {
                                if (!call.mediaLost) {
                                    MilatroCall2.setMediaLost(call, true);
                                }
                            }
                        } else {
                            // Any non-zero rate resets the count and clears mediaLost, even if it
                            // was already clear.
                            call.timerCount = 0;
                            MilatroCall2.setMediaLost(call, false);
                        }

                        // Checked after the rate logic, so a failed connection sets mediaLost
                        // again in the same tick that a non-zero rate cleared it.
                        if (MilatroCall2.connectionFailed(call)) {
                            if (!call.mediaLost) {
                                MilatroCall2.setMediaLost(call, true);
                            }
                        }
                        if (call.rejoinNeeded && call.client.isConnected()) {
                            MilatroCall2.rejoin(call);
                        }
                    }
                });
            }
        } else {
            // Without a video track no stats are read, and the state of client and connectionFailed(call) decide
            // directly.
            if (!call.client.isConnected() || MilatroCall2.connectionFailed(call)) {
                if (!call.mediaLost) {
                    MilatroCall2.setMediaLost(call, true);
                }
            }

            if (call.rejoinNeeded && call.client.isConnected()) {
                MilatroCall2.rejoin(call);
            }
        }
    }
}
