/*
 * Robolectric tests of app startup. The hot-fix stub application must ask for patches only once
 * the agreement version is stored. In the agreement dialog, the neutral button opens the agreement
 * page in WebActivity, and the positive button stores the version so that a later launch shows no
 * new dialog. Without notification access, the listener settings open and no service starts; with
 * it, MediaControllerService runs with a notification that opens MainActivity. The back key goes
 * home without finishing the screen. Apps supplies the shared setup.
 */
package com.galderio.lyricify;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.KeyEvent;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.galderio.lyricify.more.MediaControllerService;
import com.galderio.lyricify.more.SophixStubApplication;
import com.taobao.sophix.SophixManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

/** Start: the application classes, the agreement, notification access and the back key. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /** As Android starts the manifest's Application: attach to the base context, then onCreate. */
    private static void startApplication() throws Exception {
        // The log is cleared so that patchesQueried sees only the messages from this start.
        ShadowLog.clear();
        Application application = new SophixStubApplication();
        // attachBaseContext is protected, so it is reached by reflection and called before
        // onCreate, as the framework does.
        Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
        attach.setAccessible(true);
        attach.invoke(application, RuntimeEnvironment.getApplication().getBaseContext());
        application.onCreate();
    }

    /**
     * Patches count as asked for when the stub logs its patch callback with CODE_NO_NEW_PATCH.
     */
    private static boolean patchesQueried() {
        return ShadowLog.getLogsForTag("SophixStubApplication").stream()
                .anyMatch(log -> log.msg.equals("修复回调code：" + SophixManager.CODE_NO_NEW_PATCH));
    }

    @Test
    public void theHotFixStubHandsOverAndPatchesAreAskedForOnlyAfterTheAgreement() throws Exception {
        // Robolectric creates the manifest's Application, so this confirms that the stub is the
        // one named there.
        assertTrue(RuntimeEnvironment.getApplication() instanceof SophixStubApplication);
        startApplication();
        // With no stored agreement, the first start must not ask for patches.
        assertFalse(patchesQueried());
        // After agreeing, the same start sequence runs again on a new instance.
        Apps.agreeAndAllowNotifications();
        startApplication();
        assertTrue(patchesQueried());
    }

    @Test
    public void theAgreementCanBeReadAndAgreeingStoresItsVersion() {
        AppleStyle screen = Robolectric.setupActivity(AppleStyle.class);
        // The agreement dialog is expected because no agreement version has been stored yet.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Idling the looper runs the work that the neutral click posted.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), view.getComponent().getClassName());
        // The recorded intent is replayed into a real WebActivity to check the URL it loads from
        // its extra.
        WebActivity page = Robolectric.buildActivity(WebActivity.class, view).setup().get();
        assertEquals("http://203.0.113.10:7777/agreement", shadowOf((WebView) page.findViewById(R.id.web_wv)).getLastLoadedUrl());

        // The latest dialog is fetched again before the positive button is clicked.
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        // Agreeing stores the current agreement version string under "agreement" in config.
        assertEquals(screen.getString(R.string._agreementVer),
                screen.getSharedPreferences("config", Context.MODE_PRIVATE).getString("agreement", ""));
        // Once the version is stored, a second launch creates no dialog, so the latest one is
        // still the earlier one.
        Robolectric.setupActivity(AppleStyle.class);
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void withoutNotificationAccessTheListenerSettingsOpen() {
        // An empty listener list means that notification access is off.
        Settings.Secure.putString(Apps.context().getContentResolver(), "enabled_notification_listeners", "");
        AppleStyle screen = Robolectric.setupActivity(AppleStyle.class);
        ShadowLooper.idleMainLooper();
        assertEquals("请打开 Lyricist 获取通知的权限", ShadowToast.getTextOfLatestToast());
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(screen).getNextStartedActivity().getAction());
        // No service start is expected without access.
        assertNull(shadowOf(screen).getNextStartedService());
    }

    @Test
    public void withNotificationAccessTheServiceRunsWithANotificationThatOpensMainActivity() {
        Apps.agreeAndAllowNotifications();
        AppleStyle screen = Robolectric.setupActivity(AppleStyle.class);
        // The screen only asks for the service to start, so the test builds and starts it itself.
        assertEquals(MediaControllerService.class.getName(), shadowOf(screen).getNextStartedService().getComponent().getClassName());
        MediaControllerService service = Apps.startService();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        // Tapping the foreground notification must open MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void theBackKeyGoesHome() {
        Apps.agreeAndAllowNotifications();
        AppleStyle screen = Robolectric.setupActivity(AppleStyle.class);
        // true means that back was consumed; the screen sends a home intent and stays alive.
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(shadowOf(screen).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertFalse(screen.isFinishing());
    }
}
