/*
 * Shared Robolectric helpers. They start StubServers and run the main looper until a condition
 * holds. They cut off the network by pointing the proxy ports at a closed socket, and probe a
 * screen's private timer by reflection. They also collect texts and floating windows, store the
 * agreement and notification access, and build a media session whose transport calls are recorded.
 * Tests typically grant access, create a Player, start the service, then await the UI.
 */
package com.galderio.lyricify;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.ISessionController;
import android.media.session.MediaSessionManager;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.provider.Settings;

import com.galderio.lyricify.more.MediaControllerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import java.util.function.BooleanSupplier;

import stubs.StubServers;

/** Test helpers: the stand-ins, the host's waiting, and a player's media session. */
final class Apps {
    static StubServers servers() {
        return StubServers.start();
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds, as the app's threads and the stand-ins answer. */
    static void await(BooleanSupplier condition) {
        // 20 seconds in nanoseconds; nanoTime does not follow wall-clock changes.
        long end = System.nanoTime() + 20_000_000_000L;
        while (System.nanoTime() < end) {
            // Each round runs the main looper for 20 ms, checks the condition, then sleeps 20 ms
            // of real time so that background threads can progress.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        // This is reached only when the condition stayed false for the whole 20 s.
        fail("timed out");
    }

    /** While it is open, no server answers: the proxy settings point at a closed port. */
    static AutoCloseable unreachable() throws IOException {
        // The current value is captured so that closing can put it back.
        String port = System.getProperty("http.proxyPort");
        String closed;
        // Binding to port 0 picks a free loopback port, and the socket closes right away, leaving
        // a port where nothing listens.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = String.valueOf(socket.getLocalPort());
        }
        // Both the http and https proxy ports are pointed at that closed port.
        System.setProperty("http.proxyPort", closed);
        System.setProperty("https.proxyPort", closed);
        return () -> {
            System.setProperty("http.proxyPort", port);
            System.setProperty("https.proxyPort", port);
        };
    }

    /** Whether the screen's timer was cancelled, which is when it takes no more tasks. */
    static boolean timerCancelled(Object screen) throws Exception {
        // Reads the private proNowTime field declared on the screen's own class; a field inherited
        // from a superclass would not be found.
        Field field = screen.getClass().getDeclaredField("proNowTime");
        field.setAccessible(true);
        try {
            ((java.util.Timer) field.get(screen)).schedule(new java.util.TimerTask() {
                @Override
                public void run() {
                }
            }, 60_000);
            // An uncancelled timer simply keeps the empty task.
            return false;
        } catch (IllegalStateException cancelled) {
            return true;
        }
    }

    /** The texts of a list's TextViews, in order. */
    static List<String> texts(ViewGroup list) {
        List<String> texts = new ArrayList<>();
        // Only direct children are looked at, so nested TextViews are skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof TextView) texts.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    static void agreeAndAllowNotifications() {
        // commit writes synchronously, so the next activity start already sees the agreement.
        context().getSharedPreferences("config", Context.MODE_PRIVATE).edit()
                .putString("agreement", context().getString(R.string._agreementVer)).commit();
        // The flattened component name is the form this secure setting lists, which makes the
        // service count as enabled.
        Settings.Secure.putString(context().getContentResolver(), "enabled_notification_listeners",
                new ComponentName(context(), MediaControllerService.class).flattenToString());
    }

    /**
     * A player's session, registered as active before the service starts listening. What the app
     * asks of it (media keys, play, seekTo...) lands in calls; it takes media keys when takesKeys.
     */
    static final class Player {
        /**
         * The names of the session calls that are recorded; all other calls are only given default
         * answers.
         */
        private static final List<String> TRANSPORT = List.of("sendMediaButton", "play", "pause", "next", "previous", "seekTo");
        /**
         * A copy-on-write list, because the app's threads may add calls while the test reads them.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();
        /**
         * Returned for every session call that returns a boolean.
         */
        boolean takesKeys = true;
        final MediaController controller;

        Player() {
            Binder binder = new Binder();
            ISessionController session = (ISessionController) Proxy.newProxyInstance(ISessionController.class.getClassLoader(),
                    new Class<?>[]{ISessionController.class}, (proxy, method, args) -> {
                        // asBinder returns the Binder that the proxy is attached to, so the binder
                        // and the session refer to each other.
                        if (method.getName().equals("asBinder")) return binder;
                        // args[1] is taken as the KeyEvent or the seek position; for example,
                        // seekTo with 30000 records "seekTo 30000".
                        if (TRANSPORT.contains(method.getName())) calls.add(method.getName() + (method.getName().equals("sendMediaButton") ? " " + ((KeyEvent) args[1]).getKeyCode()
                                : method.getName().equals("seekTo") ? " " + args[1] : ""));
                        Class<?> type = method.getReturnType();
                        if (type == boolean.class) return takesKeys;
                        if (type == long.class) return 0L;
                        // The cast to Object keeps the ternary boxed; without it, null would be
                        // unboxed to int and throw.
                        return type == int.class ? (Object) 0 : null;
                    });
            // attachInterface makes the binder's local interface lookup return the proxy, so
            // in-process callers get it directly.
            binder.attachInterface(session, "android.media.session.ISessionController");
            controller = new MediaController(context(), new MediaSession.Token(Process.myUid(), session));
            // Adding the controller to the shadow session manager puts it in the list of active
            // sessions.
            shadowOf((MediaSessionManager) context().getSystemService(Context.MEDIA_SESSION_SERVICE)).addController(controller);
        }

        void play(String title, String artist, Bitmap cover) {
            MediaMetadata.Builder metadata = new MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                    .putString(MediaMetadata.METADATA_KEY_ARTIST, artist);
            if (cover != null) metadata.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, cover);
            // Setting metadata alone does not notify anyone; executeOnMetadataChanged fires the
            // callbacks with the new data.
            shadowOf(controller).setMetadata(metadata.build());
            shadowOf(controller).executeOnMetadataChanged(controller.getMetadata());
        }
    }

    static MediaControllerService startService() {
        // Runs onCreate, then onStartCommand with flags 0 and start id 1.
        return Robolectric.buildService(MediaControllerService.class).create().startCommand(0, 1).get();
    }

    static Bitmap cover(int color) {
        // A small bitmap of one solid colour, so tests can tell covers apart by colour.
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** The floating windows the app has added: the player's desktop lyric, or MainActivity's. */
    static List<View> windows(int rootId) {
        List<View> windows = new ArrayList<>();
        // Keeps only the views added through the shadow WindowManager whose id is rootId.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(context().getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (view.getId() == rootId) windows.add(view);
        }
        return windows;
    }
}
