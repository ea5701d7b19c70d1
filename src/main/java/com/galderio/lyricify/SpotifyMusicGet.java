/*
 * Receives the broadcasts a Spotify player sends when track metadata or playback state change and
 * forwards the values to MainActivity through its static getMainActivity accessor. Metadata
 * updates pass the send time, track id, artist, track name and length to setNowSong. Playback
 * updates pass the position and playing flag to setIsPlaying, and queue changes are ignored.
 */
package com.galderio.lyricify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class SpotifyMusicGet extends BroadcastReceiver {
    // These are the Spotify broadcast actions that can be received.
    static final class BroadcastTypes {
        static final String SPOTIFY_PACKAGE = "com.spotify.music";
        static final String METADATA_CHANGED = SPOTIFY_PACKAGE + ".metadatachanged";
        static final String PLAYBACK_STATE_CHANGED = SPOTIFY_PACKAGE + ".playbackstatechanged";
        static final String QUEUE_CHANGED = SPOTIFY_PACKAGE + ".queuechanged";
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Time at which the broadcast was sent
        long timeSentInMs = intent.getLongExtra("timeSent", 0L);

        String action = intent.getAction();

        if (action.equals(BroadcastTypes.METADATA_CHANGED)) {
            String id = intent.getStringExtra("id");
            String artistName = intent.getStringExtra("artist");
            String albumName = intent.getStringExtra("album");
            String trackName = intent.getStringExtra("track");
            int length = intent.getIntExtra("length", 0);
            // The raw id goes through getStringRight with ":" first; that result, not the raw id,
            // is what gets logged and passed to setNowSong.
            String trackId = MainActivity.getMainActivity().getStringRight(id,":");
            Log.e("METADATA_CHANGED","id:"+trackId+"\n"+
                    "artistName:"+artistName+"\n"+
                    "albumName:"+albumName+"\n"+
                    "trackName:"+trackName+"\n");
            // Only the setNowSong call is guarded; an exception thrown there is logged instead of
            // leaving onReceive.
            try {
                MainActivity.getMainActivity().setNowSong(timeSentInMs, trackId, artistName,trackName,length);
            }catch (Exception e){
                e.printStackTrace();
            }
        } else if (action.equals(BroadcastTypes.PLAYBACK_STATE_CHANGED)) {
            boolean playing = intent.getBooleanExtra("playing", false);
            int positionInMs = intent.getIntExtra("playbackPosition", 0);
            Log.e("PLAYBACK_STATE_CHANGED","playing:"+playing+"\n"+
                    "positionInMs:"+positionInMs+"\n");
            MainActivity.getMainActivity().setIsPlaying(positionInMs, playing);
        } else if (action.equals(BroadcastTypes.QUEUE_CHANGED)) {
            // Queue changes are not handled.
        }
    }


}
