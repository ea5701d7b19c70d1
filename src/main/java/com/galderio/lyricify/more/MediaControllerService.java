/*
 * Runs as a notification listener that also puts itself in the foreground, collects now-playing
 * data from other players, and forwards it to the AppleStyle instance. On creation it posts the
 * foreground notification. On each start command, if notification access is granted, it subscribes
 * to the active media sessions and also registers a legacy RemoteController. Metadata from either
 * source ends in changeSong, and RemoteController playback updates end in changeTime. The
 * constructor stores the instance in a static field, which is how other classes reach the sessions
 * and the RemoteController.
 */
package com.galderio.lyricify.more;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.media.RemoteController;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.galderio.lyricify.AppleStyle;
import com.galderio.lyricify.MainActivity;
import com.galderio.lyricify.R;

import java.util.List;

/**
 * 后台获取播放器信息
 */
public class MediaControllerService extends NotificationListenerService implements RemoteController.OnClientUpdateListener {

    /**
     * The whole list is replaced on each session change. It is null until initMediaSessionManager
     * runs, so getActiveMediaController needs a start command with access granted first.
     */
    private List<MediaController>mActiveSessions;

    /**
     * One callback object shared by every registered controller; it is built on the first
     * registration and reused after that.
     */
    private MediaController.Callback mSessionCallback;

    /**
     * Set in the constructor, so it holds the most recently constructed instance and is null
     * before the system creates the service.
     */
    private static MediaControllerService mediaControllerService;

    /**
     * Replaced with a new instance on every registerRemoteController call, and so on every start
     * command that has access.
     */
    public RemoteController remoteController;

    public MediaControllerService(){
        mediaControllerService=this;
    }

    public static MediaControllerService getMediaControllerService(){
        return mediaControllerService;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("MediaControllerService", "MediaControllerService onCreate");
        // Goes to the foreground as soon as the service is created, before any start command
        // arrives.
        initNotify("Lyricist 后台活动","Lyricist 正在后台运行");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("MediaControllerService", "MediaControllerService onStartCommand");
        // Both subscriptions need notification-listener access. Without it the service stays in
        // the foreground but receives no player data.
        if(MediaUtils.isNotificationListenerEnabled(this)) {
            initMediaSessionManager();
            registerRemoteController();
        }
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("MediaControllerService", "MediaControllerService onDestroy");
    }

    private void initMediaSessionManager() {
        MediaSessionManager mediaSessionManager = (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);
        ComponentName componentName = new ComponentName(this, MediaControllerService.class);

        MediaSessionManager.OnActiveSessionsChangedListener mActiveSessionsChangedListener = new MediaSessionManager.OnActiveSessionsChangedListener() {
            @Override
            public void onActiveSessionsChanged(List<MediaController> controllers) {
                // An empty list runs no iterations, so mActiveSessions keeps its previous
                // contents.
                for (MediaController mediaController : controllers) {
                    Log.e("MediaControllerService", "MyApplication onActiveSessionsChanged mediaController.getPackageName: " + mediaController.getPackageName());
                    synchronized (this) {
                        //更新mActiveSessions内容及回调
                        mActiveSessions = controllers;
                        registerSessionCallbacks();
                    }
                }
            }
        };
        // Passing this listener service's component is what lets the system hand out other apps'
        // sessions. The listener only reports later changes, so the initial list is read
        // separately below.
        mediaSessionManager.addOnActiveSessionsChangedListener(mActiveSessionsChangedListener, componentName);
        synchronized (this) {
            //初始化mActiveSessions及回调
            mActiveSessions = mediaSessionManager.getActiveSessions(componentName);
            registerSessionCallbacks();
        }
    }

    private void registerSessionCallbacks() {
        // MediaController exists only from API 21, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            for (final MediaController mediaController : mActiveSessions) {
                // Built lazily, so every controller registered here gets the same callback
                // instance.
                if (mSessionCallback == null) {
                    mSessionCallback = new MediaController.Callback() {
                        /**
                         *  callback for change song info
                         *
                         *  @param metadata MediaMetadata {@link MediaMetadata}
                         */
                        @Override
                        public void onMetadataChanged(MediaMetadata metadata) {
                            // A null update is ignored rather than clearing the shown song.
                            if (metadata == null) return;
                            String trackName = metadata.getString(MediaMetadata.METADATA_KEY_TITLE);
                            String artistName = metadata.getString(MediaMetadata.METADATA_KEY_ARTIST);
                            String albumArtistName = metadata.getString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST);
                            String albumName = metadata.getString(MediaMetadata.METADATA_KEY_ALBUM);
                            Bitmap albumArt = metadata.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);

                            Log.e("MediaControllerService", "---------------------------------");
                            Log.e("MediaControllerService", "| trackName: " + trackName);
                            Log.e("MediaControllerService", "| artistName: " + artistName);
                            Log.e("MediaControllerService", "| albumArtistName: " + albumArtistName);
                            Log.e("MediaControllerService", "| albumName: " + albumName);
                            Log.e("MediaControllerService", "| albumArt: " + albumArt);
                            Log.e("MediaControllerService", "---------------------------------");

                            try {
                                // Session metadata gives no duration here, so -1 is passed. Any
                                // exception, such as getAppleStyle returning null, is swallowed
                                // and the update is dropped.
                                AppleStyle.getAppleStyle().changeSong(trackName, artistName, albumArtistName, albumName, albumArt,-1L);
                            } catch (Exception e) {

                            }
                        }

                        /**
                         *  callback for playbackState changed
                         *
                         *  @param state PlaybackState {@link PlaybackState}
                         */
                        @Override
                        public void onPlaybackStateChanged(PlaybackState state) {
                            if (state == null) return;
                            // Only STATE_PLAYING counts as playing. The result is logged and not
                            // forwarded anywhere.
                            boolean isPlaying = state.getState() == PlaybackState.STATE_PLAYING;
                            Log.e("MediaControllerService", "MediaController.Callback onPlaybackStateChanged isPlaying: " + isPlaying);
                        }
                    };
                }
                mediaController.registerCallback(mSessionCallback);
            }
        }
    }

    /**
     * Get active MusicService (the first activeController) or null
     * @return MediaController
     */
    public MediaController getActiveMediaController() {
        Log.e("mActiveSessions",mActiveSessions.size()+"");
        // Returns the first controller in the order the system supplied, or null when the list is
        // empty.
        if (mActiveSessions.size() > 0) {
            return mActiveSessions.get(0);
        }
        return null;
    }

    public void registerRemoteController() {
        // This service acts as both the Context and the update listener.
        remoteController = new RemoteController(this, this);
        boolean registered = false;
        try {
            // If the NullPointerException is caught, registered stays false and the configuration
            // below is skipped.
            registered = ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).registerRemoteController(remoteController);
        } catch (NullPointerException e) {
            // ignore exception here
        }
        if (registered) {
            try {
                // Asks for 100x100 artwork. Position-check mode makes the framework poll clients
                // that report position for drift, which feeds the playback-state updates below.
                remoteController.setArtworkConfiguration(100, 100);
                remoteController.setSynchronizationMode(RemoteController.POSITION_SYNCHRONIZATION_CHECK);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClientChange(boolean clearing) {
        Log.e("MediaControllerService", "clearing == " + clearing);

    }

    @Override
    public void onClientPlaybackStateUpdate(int state) {
        Log.e("MediaControllerService", "state1 == " + state);
    }

    @Override
    public void onClientPlaybackStateUpdate(int state, long stateChangeTimeMs, long currentPosMs, float speed) {
        Log.e("MediaControllerService", "state2 == " + state + "|stateChangeTimeMs == " + stateChangeTimeMs + "|currentPosMs == " + currentPosMs + "|speed == " + speed);
        // Updates are dropped while no AppleStyle instance exists.
        if(AppleStyle.getAppleStyle()!=null){
            // Every state other than paused and playing is ignored.
            if(state==RemoteControlClient.PLAYSTATE_PAUSED){
                // A paused state passes false and a playing state passes true. Both pass the
                // current position and the time of the state change.
                AppleStyle.getAppleStyle().changeTime(currentPosMs,false,stateChangeTimeMs);
            }
            if(state==RemoteControlClient.PLAYSTATE_PLAYING){
                AppleStyle.getAppleStyle().changeTime(currentPosMs,true,stateChangeTimeMs);
            }

        }


    }

    @Override
    public void onClientTransportControlUpdate(int transportControlFlags) {
        Log.e("MediaControllerService", "transportControlFlags == " + transportControlFlags);
    }

    @Override
    public void onClientMetadataUpdate(RemoteController.MetadataEditor metadataEditor) {
        // Missing text fields come back as the literal string "null", not as null.
        String artist = metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_ARTIST,"null");
        String album = metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_ALBUM,"null");
        String title = metadataEditor.getString(MediaMetadataRetriever.METADATA_KEY_TITLE,"null");
        // A missing duration becomes -1, the same value the session path sends.
        Long duration = metadataEditor.getLong(MediaMetadataRetriever.METADATA_KEY_DURATION,-1);
        // The fallback icon is decoded on every update, because the default argument is evaluated
        // before the lookup.
        Bitmap bitmap = metadataEditor.getBitmap(RemoteController.MetadataEditor.BITMAP_KEY_ARTWORK,BitmapFactory.decodeResource(getResources(), android.R.drawable.ic_menu_compass));
        try {
            // No album artist is available here, so an empty string is passed. As in the session
            // path, exceptions are swallowed.
            AppleStyle.getAppleStyle().changeSong(title,artist,"",album,bitmap,duration);
        } catch (Exception e) {
            e.getMessage();
        }
        Log.e("MediaControllerService", "artist:" + artist + ", album:" + album + ", title:" + title + ", duration:" + duration);
    }


    /**
     * 前台服务通知
     */
    public void initNotify(String title, String message) {

        Drawable icLauncher = getResources().getDrawable(R.mipmap.ic_icon, null);
        icLauncher.setBounds(0, 0, icLauncher.getMinimumWidth(), icLauncher.getMinimumHeight());

        Intent notificationIntent = new Intent(this, MainActivity.class); // 设置跳转的活动
        PendingIntent pendingIntent = null;
        // From API 23 an immutable PendingIntent is used.
        if (Build.VERSION.SDK_INT >= 23)
            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        else
            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        // The same id names both the channel and the builder's channel, so on API 26+ the
        // notification lands in this channel.
        String id = "1000";
        String name = "app_service_notify";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), id)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.mipmap.ic_icon)
                .setContentTitle(title)
                .setContentText(message)
                .setWhen(System.currentTimeMillis())
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_HIGH);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // On API 26+ the channel's minimum importance governs, so the builder's PRIORITY_HIGH
            // only affects older versions.
            NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_MIN);
            channel.enableLights(false);
            channel.setShowBadge(false);
            channel.enableVibration(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
            builder.setChannelId(id);
        }
        Notification notification = builder.build();
        notification.defaults = Notification.DEFAULT_SOUND;

        // Notification id 1 is fixed, so repeated calls replace the same notification.
        startForeground(1, notification);
    }

}
