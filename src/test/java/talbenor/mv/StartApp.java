/*
 * Runs the app under Robolectric and prints each screen. show builds the activity an intent names,
 * then advances the main looper 1500 ms so delayed work such as the web view reveal runs. It then
 * prints any dialog still showing with its three buttons, the web view's last URL and visibility,
 * and whether the activity is finishing. start shows the launcher entry; for a recognised -Dcore
 * value it clicks the matching dialog button and shows the activity started next.
 */
package talbenor.mv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import talbenor.mv.utils.SysWebView;

/**
 * The app's start, on Robolectric as its host; not a test. `mvn test -Dtest=StartApp` launches the app from its
 * launcher entry and prints what the screen shows; with -Dcore=X5, Sys or Reset it presses that button of the core
 * dialog and prints the screen that opens next.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        show(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // With no -Dcore the value is "", which gives button 0, so only the launcher screen is
        // printed.
        String core = System.getProperty("core", "");
        // X5 maps to positive, Sys to negative and Reset to neutral; 0 matches none of these
        // button constants, which are negative.
        int button = core.equals("X5") ? DialogInterface.BUTTON_POSITIVE : core.equals("Sys")
                ? DialogInterface.BUTTON_NEGATIVE : core.equals("Reset") ? DialogInterface.BUTTON_NEUTRAL : 0;
        if (button != 0) {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            System.out.println("Pressed: " + dialog.getButton(button).getText());
            // Clearing the dialog record before the click means the next show reports only a
            // dialog the new screen opens; the local reference still allows the click.
            ShadowAlertDialog.reset();
            dialog.getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            show(shadowOf(app).getNextStartedActivity());
        }
    }

    @SuppressWarnings("unchecked")
    private static void show(Intent intent) throws Exception {
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        System.out.println("Screen: " + screen.getSimpleName());
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        // 1500 ms is enough for the game's delayed reveal, which MainActivityTest expects by that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage());
            for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
                System.out.println("Button: " + dialog.getButton(which).getText());
            }
        }
        // On a screen without this view, web is null and nothing is printed for it.
        SysWebView web = activity.findViewById(R.id.web);
        if (web != null) {
            System.out.println("Web view loaded: " + shadowOf((android.webkit.WebView) web.getView()).getLastLoadedUrl()
                    + (web.getVisibility() == View.VISIBLE ? " (visible)" : " (not visible)"));
        }
        // For example, the launcher finishes at once when the stored core is not recognised.
        if (activity.isFinishing()) {
            System.out.println(screen.getSimpleName() + " finished");
        }
    }
}
