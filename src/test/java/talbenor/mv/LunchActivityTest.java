/*
 * Drives LunchActivity, the launcher screen, on Robolectric. launch can store a core choice under
 * "WebViewSetting"/"forceWebView", then starts the manifest's launcher entry and runs pending
 * main-thread work. press clicks a button on the latest dialog, and openNext builds whichever
 * activity was started last. The tests check: X5 setup at start; the dialog that cannot be
 * cancelled on first launch; that each button stores X5, Sys or Unknown and opens the matching
 * screen; and that a stored value routes later launches without a dialog. MainActivityTest reuses
 * these static helpers.
 */
package talbenor.mv;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.tencent.smtt.sdk.QbSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LunchActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Stores core unless null, launches the app from its launcher entry and returns the launcher. */
    static LunchActivity launch(String core) {
        Application app = RuntimeEnvironment.getApplication();
        if (core != null) {
            // commit() writes synchronously, so the value is in place before the launcher reads
            // it.
            app.getSharedPreferences("WebViewSetting", Context.MODE_PRIVATE).edit().putString("forceWebView", core).commit();
        }
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Checks that the manifest launcher entry is LunchActivity, so the tests start where a
        // user would.
        assertEquals(LunchActivity.class.getName(), launcher.getComponent().getClassName());
        LunchActivity activity = Robolectric.buildActivity(LunchActivity.class, launcher).setup().get();
        // Runs posted main-thread tasks, so any dialog or redirect is finished when launch
        // returns.
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    /** Opens the activity that the app started last, as Android would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T openNext() throws Exception {
        // Robolectric removes the intent it returns from its queue, so each call yields the next
        // started activity in turn.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Builds the class named in the intent and passes the intent along, so the screen sees the
        // same extras it would on a device.
        T activity = Robolectric.buildActivity((Class<T>) Class.forName(next.getComponent().getClassName()), next).setup().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    static void press(int button) {
        // The click runs the dialog's listener; idling then carries out any work that listener
        // posted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    static String stored() {
        // Returns null when no core has ever been stored.
        return RuntimeEnvironment.getApplication().getSharedPreferences("WebViewSetting", Context.MODE_PRIVATE).getString("forceWebView", null);
    }

    @Test
    public void appStartSetsUpX5() {
        launch(null);
        assertTrue(QbSdk.getDownloadWithoutWifi());
        assertTrue(QbSdk.getIsInitX5Environment());
    }

    @Test
    public void firstLaunchAsksForCoreAndCannotBeCancelled() {
        launch(null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("游戏内核选择", shadowOf(dialog).getTitle());
        // The dialog cannot be cancelled, so back cannot dismiss it without a choice.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("X5内核", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        assertEquals("系统内核", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        assertEquals("重置内核", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText());
    }

    @Test
    public void choosingX5StoresItAndOpensTheX5Game() throws Exception {
        launch(null);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("X5", stored());
        assertEquals(TBS_X5Activity.class, openNext().getClass());
    }

    @Test
    public void choosingSystemCoreStoresItAndOpensTheGame() throws Exception {
        launch(null);
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Sys", stored());
        // The system-core button must also force the system WebView in the TBS SDK for this
        // process.
        assertTrue(QbSdk.getIsSysWebViewForcedByOuter());
        assertEquals(MainActivity.class, openNext().getClass());
    }

    @Test
    public void resetStoresUnknownAndRelaunchesTheApp() throws Exception {
        launch(null);
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("Unknown", stored());
        // "Unknown" is not a routed core, so the relaunched launcher shows the core dialog again.
        assertEquals(LunchActivity.class, openNext().getClass());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void laterLaunchesRouteByStoredCore() throws Exception {
        launch("X5");
        MainActivity x5 = openNext();
        assertEquals(TBS_X5Activity.class, x5.getClass());
        // The X5 screen loads the same asset address as the system-core game.
        assertEquals(MainActivityTest.GAME_URL, MainActivityTest.webView(x5).getLastLoadedUrl());
        launch("Sys");
        assertEquals(MainActivity.class, openNext().getClass());
        // An unrecognised stored value makes the launcher finish without starting a screen or
        // showing a dialog.
        assertTrue(launch("Other").isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
