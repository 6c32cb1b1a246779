/*
 * Handles a server notice that a track was added to a room, running on the client's executor. It
 * parses the message and finds the room by roomId. It ignores the notice when the track's serverId
 * matches one of the room's own local tracks. Otherwise it builds a remote video track from the
 * track JSON and stores it in the room's remote tracks. When the publisher is known, the track
 * also goes into that participant's tracks, and then the room listener is notified.
 */
package unnamed;

import com.milatro.MilatroClient;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.video.RemoteParticipant;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class TrackAddedTask implements Runnable
{
    public final SignalingMessage message;
    public final MilatroClient client;
    
    public TrackAddedTask(SignalingMessage message, MilatroClient client)
    {
        this.message = message;
        this.client = client;
    }
    
    @Override
    public void run() 
    {
        // parse() must run before the getters below read roomId and track.
        message.parse();
        try
        {
            String roomId = message.getString("roomId");
            JSONObject trackJson = (JSONObject) message.get("track");
            String serverId = trackJson.getString("serverId");
            // An unknown room id ends the task silently.
            MilatroRoom room = client.roomsById.get(roomId);
            if(room == null)
                return;
            MilatroRoom currentRoom = client.roomsById.get(roomId);
            if(currentRoom == null)
                return;
            boolean isLocal = false;
            ArrayList tracks = (ArrayList) room.getLocalTracks();
            if(tracks.size() > 0)
            {
                for(int i = 0; i < tracks.size(); i++)
                {
                    MilatroVideoTrack track = (MilatroVideoTrack) tracks.get(i);
                    // A track counts only if its id is non-null, equals serverId, and it reports
                    // itself local. A matching id on a non-local track does not suppress the
                    // event.
                    if(track.getId() != null && track.getId().equals(serverId) && track.isLocal())
                    {
                        isLocal = true;
                        break;
                    }
                }
    
            }
            if(!isLocal)
            {
                MilatroVideoTrack newTrack = new MilatroVideoTrack();
                newTrack.client = client;
                newTrack.id = serverId;
                // audio, video, screen and userPublish are required: a missing key throws
                // JSONException, caught below, before anything is registered. isPlayer defaults to
                // false.
                newTrack.hasAudio = trackJson.getBoolean("audio");
                newTrack.hasVideo = trackJson.getBoolean("video");
                newTrack.isScreen = trackJson.getBoolean("screen");
                newTrack.isPlayer = trackJson.optBoolean("isPlayer", false);
                newTrack.userId = trackJson.getString("userPublish");
                newTrack.roomId = roomId;
                if(newTrack.isPlayer)
                    newTrack.trackType = MilatroVideoTrack.TrackType.PLAYER;
                // This is checked after the player test, so a screen-capture track ends up as
                // SCREEN even if it is also a player.
                if(newTrack.isScreenCapture())
                    newTrack.trackType = MilatroVideoTrack.TrackType.SCREEN;
                room.remoteTracks.put(serverId, newTrack);
                RemoteParticipant remoteParticipant = currentRoom.getParticipant(newTrack.getUserId());
                // If the publisher is not yet a known participant, the track is kept only in the
                // room's remoteTracks.
                if(remoteParticipant != null)
                    remoteParticipant.tracks.put(newTrack.getId(), newTrack);
                MilatroRoomListener listener = currentRoom.listener;
                if(listener != null)
                    listener.onVideoTrackAdded(currentRoom, newTrack);
            }
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }
    }
}
