/*
 * Tests MainActivity, the game screen, after routing through LunchActivity with the system core
 * stored, so each test begins with the game open on Robolectric's shadow WebView. js uses
 * reflection on the object registered as "RPGGame" to call bridge methods as the page would.
 * request passes a fake request to the installed WebViewClient to check asset serving. The tests
 * cover: the full-screen window and the delayed reveal of the web view; encrypted saves; browser,
 * toast, clipboard, exit and device-ID bridge calls; changing the core from inside the game; the
 * back key; and re-hiding the system bars when focus returns.
 */
package talbenor.mv;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static talbenor.mv.LunchActivityTest.launch;
import static talbenor.mv.LunchActivityTest.openNext;
import static talbenor.mv.LunchActivityTest.press;
import static talbenor.mv.LunchActivityTest.stored;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Toast;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;

import talbenor.mv.utils.SysWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The prefix SysWebView serves from assets, plus the game's entry page; LunchActivityTest also
     * uses it.
     */
    static final String GAME_URL = "https://appassets.androidplatform.net/assets/www/index.html";
    private MainActivity game;

    static ShadowWebView webView(MainActivity activity) {
        // The TBS view's getView() is cast to the platform WebView so that its Robolectric shadow
        // can be read: last URL, JavaScript interfaces, client and history calls.
        return shadowOf((WebView) ((SysWebView) activity.findViewById(R.id.web)).getView());
    }

    @Before
    public void openTheGameOnTheSystemCore() throws Exception {
        // A stored "Sys" makes the launcher go straight to MainActivity without a dialog.
        launch("Sys");
        game = openNext();
    }

    private Object js(String name, Object... args) throws Exception {
        Object bridge = webView(game).getJavascriptInterface("RPGGame");
        // Only the name and argument count are matched, so the first public method that fits is
        // the one called.
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                // This lets the call go through even if the bridge's class itself is not public.
                method.setAccessible(true);
                return method.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private WebResourceResponse request(String url) {
        WebView view = (WebView) ((SysWebView) game.findViewById(R.id.web)).getView();
        // Returning false for boolean methods is needed because a proxy that returns null for a
        // primitive return type throws NullPointerException.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("getUrl")
                        ? Uri.parse(url) : method.getReturnType() == boolean.class ? false : null);
        // Calls the client that Robolectric recorded on the platform view, just as the view would
        // for a real load.
        return shadowOf(view).getWebViewClient().shouldInterceptRequest(view, request);
    }

    @Test
    public void gameScreenIsFullScreenAndShowsThePageAfterADelay() {
        // Clears the stored core so that a MainActivity built directly finds none.
        game.getSharedPreferences("WebViewSetting", Context.MODE_PRIVATE).edit().clear().commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        game = controller.get();
        assertEquals(GAME_URL, webView(game).getLastLoadedUrl());
        assertTrue((game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // With no stored core, the game screen itself shows the core dialog.
        assertEquals("游戏内核选择", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        View web = game.findViewById(R.id.web);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        // At 1000 ms the page is still hidden; by 1500 ms it must be shown, so the reveal is
        // delayed to somewhere between the two.
        assertEquals(View.INVISIBLE, web.getVisibility());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, web.getVisibility());

        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // After a recreate the new instance must still become visible within 1500 ms.
        controller.recreate();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.web).getVisibility());
    }

    @Test
    public void appAssetsAddressIsAnsweredFromTheAssets() throws Exception {
        WebResourceResponse page = request(GAME_URL);
        assertEquals("text/html", page.getMimeType());
        try (InputStream in = game.getAssets().open("www/index.html")) {
            // The response body must be the asset's exact bytes.
            assertArrayEquals(in.readAllBytes(), page.getData().readAllBytes());
        }
        // Other hosts give null, so they load from the network.
        assertNull(request("https://example.com/www/index.html"));
    }

    @Test
    public void saveWritesEncryptedDataThatLoadReadsBack() throws Exception {
        js("Save", "slot1", "{\"gold\":100,\"名字\":\"勇者\"}");
        // The save is written to a file in app storage named after the slot key.
        String file = new String(Files.readAllBytes(game.getFileStreamPath("slot1").toPath()));
        // The saved JSON must not appear as plain text in the file.
        assertFalse(file.contains("gold"));
        assertEquals("{\"gold\":100,\"名字\":\"勇者\"}", js("Load", "slot1"));
        // A slot that was never saved loads as an empty string, not null.
        assertEquals("", js("Load", "never-saved"));
    }

    @Test
    public void openWebStartsABrowsableView() throws Exception {
        js("OpenWeb", "https://example.com/news");
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(Uri.parse("https://example.com/news"), intent.getData());
    }

    @Test
    public void toastsShowTheText() throws Exception {
        js("showToast", "存档成功");
        assertEquals("存档成功", ShadowToast.getTextOfLatestToast());
        // showToast uses the short duration and showToastLong the long one.
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
        js("showToastLong", "long");
        assertEquals("long", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void copyToClipboardHoldsTheText() throws Exception {
        js("copyToClipboard", "兑换码 ABC");
        ClipboardManager clipboard = (ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("兑换码 ABC", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void destroyFinishesTheGame() throws Exception {
        js("destroy");
        assertTrue(game.isFinishing());
    }

    @Test
    public void deviceIdReachesThePage() throws Exception {
        String id = (String) js("getDeviceUID");
        assertTrue(id.matches("[0-9a-f]{32}"));
        assertEquals(MainActivity.getDeviceUID(), id);
    }

    @Test
    public void changingCoreFromTheGameStoresItAndRelaunches() throws Exception {
        js("chooseRenderingEngine");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("游戏内核选择", shadowOf(dialog).getTitle());
        // Choosing a core inside the game stores it, finishes the game and starts LunchActivity,
        // which then routes by the stored value.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("X5", stored());
        assertTrue(game.isFinishing());
        assertEquals(LunchActivity.class, openNext().getClass());
    }

    @Test
    public void backKeyGoesBackInHistoryElseAsksBeforeExit() {
        // With no page history, back asks before exiting; its negative button closes the prompt
        // and keeps the game open.
        game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("系统提示", shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(game.isFinishing());

        // Clearing the dialog record lets the final assertion show that no new dialog appeared.
        ShadowAlertDialog.reset();
        webView(game).setCanGoBack(true);
        game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // With history, back calls goBack exactly once instead of prompting.
        assertEquals(1, webView(game).getGoBackInvocations());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void regainedFocusHidesTheSystemBars() {
        View web = game.findViewById(R.id.web);
        // Resetting the flags first shows that regaining focus sets them again.
        web.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        game.onWindowFocusChanged(true);
        int hidden = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        // The mask checks both hide bits no matter which other flags are set.
        assertEquals(hidden, web.getSystemUiVisibility() & hidden);
    }
}
