/*
 * Hosts an HTML5 game in a full-screen web view that loads a page from the app's bundled assets,
 * and registers a JavaScript bridge named "RPGGame" through which the page saves and loads private
 * files, opens links, shows toasts, copies text, picks a rendering engine and reads a device ID.
 * onCreate sets up the window and hides the system bars, schedules the view to appear after a
 * delay, and reads the stored engine choice from the "WebViewSetting" preferences before loading
 * the page. If no engine is stored yet, it asks the user first. A new engine choice is committed
 * to preferences and applied by relaunching the app and killing the process. Saved data passes
 * through AESEncrypt, whose two string arguments are the halves of an MD5 hex digest.
 */
package talbenor.mv;

import android.Manifest.permission;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.DeviceUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.Utils;
import com.tencent.smtt.sdk.QbSdk;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import talbenor.mv.utils.SysWebView;
import talbenor.mv.utils.WebViewJavaScriptFunction;

public class MainActivity extends AppCompatActivity {

    public static final int REQUEST_READ_PHONE_STATE = 1;
    /**
     * Found by R.id.web in onCreate, then destroyed and set to null in onDestroy; the delayed
     * reveal checks for that null.
     */
    private SysWebView sysWebView;
    /**
     * Created in onCreate before chooseRenderingEngine can run; the engine dialog writes
     * "forceWebView" through it.
     */
    private SharedPreferences.Editor spWebViewSettingEditor;

    /**
     * Shared by both buttons of the exit dialog in onKeyDown; only the positive button acts, and
     * the negative one just lets the dialog dismiss.
     */
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                finish();
                System.exit(0);
                //清空web
                sysWebView.removeAllViews();
                sysWebView.destroy();
            }
        }
    };

    /**
     * The 32-character MD5 hex of code is split in two: characters 0 to 15 go as the second
     * argument and 16 to 31 as the third. A code of "" or any case of "null" makes md5 return "",
     * and substring(0, 16) then throws StringIndexOutOfBoundsException.
     */
    public static String AESDecrypt(String data, String code) throws Exception {
        return AESUtils.Decrypt(data, md5(code, "").substring(0, 16), md5(code, "").substring(16, 32));
    }

    /**
     * Derives both arguments exactly as AESDecrypt does, so the two methods get identical
     * arguments for equal codes.
     */
    public static String AESEncrypt(String data, String code) throws Exception {
        return AESUtils.Encrypt(data, md5(code, "").substring(0, 16), md5(code, "").substring(16, 32));
    }

    /**
     * Requests READ_PHONE_STATE only on API 23 and later, and only when it is not yet granted;
     * otherwise the list stays empty and nothing is requested.
     */
    private void checkPermission() {
        List<String> mPermissionList = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(MainActivity.this, permission.READ_PHONE_STATE) !=
                    PackageManager.PERMISSION_GRANTED) {
                // 权限还没有授予，需要在这里写申请权限的代码
                // 返回值：
                //如果app之前请求过该权限,被用户拒绝, 这个方法就会返回true.
                //如果用户之前拒绝权限的时候勾选了对话框中”Don’t ask again”的选项,那么这个方法会返回false.
                //如果设备策略禁止应用拥有这条权限, 这个方法也返回false.
                if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, permission.READ_PHONE_STATE)) {
                    mPermissionList.add(permission.READ_PHONE_STATE);
                }
                // The rationale branch may already have added the permission; this check stops a
                // second copy, so the list holds it once whichever way the rationale call returns.
                if (!mPermissionList.contains(permission.READ_PHONE_STATE)) {
                    mPermissionList.add(permission.READ_PHONE_STATE);
                }
            } else {
                // 权限已经被授予，在这里直接写要执行的相应方法即可
                Log.e("提示：", "设备信息: " + "已经授权！");
            }
        }
        // Copies the list into the array form that requestPermissions needs; a size of 0 skips the
        // request below.
        int size = mPermissionList.size();
        String[] permissions = new String[size];
        for (int i = 0; i < mPermissionList.size(); i++) {
            permissions[i] = mPermissionList.get(i);
        }
        Log.e("权限", Arrays.toString(permissions));
        //请求权限
        if (size > 0) {
            ActivityCompat.requestPermissions(MainActivity.this, permissions, REQUEST_READ_PHONE_STATE);
        }
    }

    /**
     * Each button stores a "forceWebView" value, then relaunches the app so that onCreate applies
     * the choice in a fresh process.
     */
    private void chooseRenderingEngine() {

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEUTRAL:
                        spWebViewSettingEditor.putString("forceWebView", "Unknown");
                        // commit() writes synchronously, so the value is on disk before
                        // restartApplication kills the process.
                        spWebViewSettingEditor.commit();
                        //注销x5删除缓存dex文件
                        QbSdk.reset(getApplicationContext());
                        restartApplication();
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // "X5" matches neither check in onCreate, so on the next start the system
                        // view is not forced and no dialog appears.
                        spWebViewSettingEditor.putString("forceWebView", "X5");
                        spWebViewSettingEditor.commit();
                        restartApplication();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Forces the system view for the rest of this process; the stored "Sys"
                        // makes onCreate force it again after the relaunch.
                        QbSdk.forceSysWebView();
                        spWebViewSettingEditor.putString("forceWebView", "Sys");
                        spWebViewSettingEditor.commit();
                        restartApplication();
                        break;
                }
            }
        };

        AlertDialog alert = new AlertDialog.Builder(MainActivity.this, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar_MinWidth).create();
        // The user must press a button, because back presses and outside touches will not dismiss
        // the dialog.
        alert.setCancelable(false);
        alert.setTitle("游戏内核选择");
        alert.setMessage("1.系统内核:\n使用系统内核运行游戏!适合中高端手机 如果您的手机webview版本高于89建议使用系统内核 但第一次建议选择X5内核 避免出现游戏问题\n2.X5内核:（确保给软件开启了联网权限！）\n使得部分手机Canvas, WebGL的渲染能力和性能优于系统内核,能够有效支持复杂的HTML5手游!\nQ:下载X5内核长时间没有进度?\nA:尝试 '重置内核' 或重新选择'X5内核'、'系统内核'!");
        alert.setButton(DialogInterface.BUTTON_POSITIVE, "X5内核", listener);
        alert.setButton(DialogInterface.BUTTON_NEGATIVE, "系统内核(当前)", listener);
        alert.setButton(DialogInterface.BUTTON_NEUTRAL, "重置内核", listener);
        alert.show();

    }

    /**
     * Loads the bundled index page and registers the anonymous bridge object under the name
     * "RPGGame" for page scripts.
     */
    private void createWebsite() {
        sysWebView.loadUrl("https://appassets.androidplatform.net/assets/www/index.html");

        sysWebView.addJavascriptInterface(new WebViewJavaScriptFunction() {

            // Reads the private file named key line by line, decrypts the joined text and returns
            // it. If the file is missing, openFileInput throws FileNotFoundException, which is an
            // IOException and is caught here, so an empty string is decrypted.
            @JavascriptInterface
            public String Load(String key) throws Exception {
                //这里处理JS的交互
                FileInputStream in = null;
                BufferedReader reader = null;
                StringBuilder content = new StringBuilder();
                try {
                    in = openFileInput(key);
                    reader = new BufferedReader(new InputStreamReader(in));
                    // readLine strips line terminators, so a file holding "ab", a newline and "cd"
                    // is read as "abcd"; saved text must be on one line to come back unchanged.
                    String line = "";
                    while ((line = reader.readLine()) != null) {
                        content.append(line);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Closing the reader also closes the underlying stream in.
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                //解密
                return AESDecrypt(content.toString(), null);
            }

            @JavascriptInterface
            public void OpenWeb(String url) {
                MainActivity.this.OpenWeb(url);
            }

            // Uses key directly as a file name in private storage, so a key containing a path
            // separator makes openFileOutput throw IllegalArgumentException. MODE_PRIVATE replaces
            // any earlier content of the file.
            @JavascriptInterface
            public void Save(String key, String value) throws Exception {
                FileOutputStream out = null;
                BufferedWriter writer = null;
                try {
                    out = openFileOutput(key, Context.MODE_PRIVATE);
                    writer = new BufferedWriter(new OutputStreamWriter(out));
                    //加密数据
                    writer.write(AESEncrypt(value, null));
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        // Closing the writer flushes its buffer; until then the encrypted text may
                        // not have reached the file.
                        if (writer != null) {
                            writer.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Required by WebViewJavaScriptFunction and left empty; page calls go through the
            // annotated methods instead.
            @Override
            public void onJsFunctionCalled(final String tag) {
                //干脆不处理了
            }

            // This bridge method and the ones below forward to the activity's methods of the same
            // name.
            @JavascriptInterface
            public void destroy() {
                MainActivity.this.destroy();
            }

            @JavascriptInterface
            public void showToast(String text) {
                MainActivity.this.showToast(text);
            }

            @JavascriptInterface
            public void showToastLong(String text) {
                MainActivity.this.showToastLong(text);
            }

            @JavascriptInterface
            public void copyToClipboard(String text) {
                MainActivity.this.copyToClipboard(text);
            }

            @JavascriptInterface
            public void chooseRenderingEngine() {
                MainActivity.this.chooseRenderingEngine();
            }

            @JavascriptInterface
            public String getDeviceUID() {
                return MainActivity.getDeviceUID();
            }

        }, "RPGGame");
    }

    /**
     * Returns "" instead of null so that callers can concatenate or hash the result without a null
     * check; it reads through Utils.getApp(), so it needs an application there.
     */
    public static String getAndroidID() {
        String androidID = android.provider.Settings.Secure.getString(Utils.getApp().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if (androidID == null) {
            androidID = "";
        }
        return androidID;
    }

    /**
     * Returns the "PREF_KEY_UUID" value from SPUtils' default store, or a new random UUID when
     * that value is empty; the random one is not stored here, so it differs on each such call.
     */
    private static String getAppUUid() {
        final SPUtils spUtils = SPUtils.getInstance();
        final String id = spUtils.getString("PREF_KEY_UUID");
        return TextUtils.isEmpty(id) ? UUID.randomUUID().toString() : id;
    }

    /**
     * Returns the 32-character lowercase hex MD5 of getUUID's result, so the same Android ID
     * always gives the same value.
     */
    public static String getDeviceUID() {
        return md5(getUUID(), "");
    }

    /**
     * Both UUID halves come from the Android ID's 32-bit hashCode. A hash of 1 gives
     * most-significant bits 0x1 and least-significant bits 0x100000000, which print as
     * 00000000-0000-0001-0000-000100000000.
     */
    private static String getDeviceUUid() {
        // 获取Android ID
        final String androidId = DeviceUtils.getAndroidID();
        // 生成UUID
        return new UUID(androidId.hashCode(), ((long) androidId.hashCode()) << 32).toString();
    }

    public static String getUUID() {
        String uuid = getDeviceUUid();
        if (TextUtils.isEmpty(uuid)) {
            uuid = getAppUUid();
        }
        return uuid;
    }

    /**
     * onWindowFocusChanged calls this again whenever focus returns, because dialogs and system
     * gestures can bring the bars back.
     */
    private void hideSystemUI() {
        View webView = findViewById(R.id.web);
        webView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                // Set the content to appear under the system bars so that the
                // content doesn't resize when the system bars hide and show.
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                // Hide navigation bar
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                // Hide status bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                // Immersive mode
                | View.SYSTEM_UI_FLAG_IMMERSIVE);
    }

    /**
     * Appends code to plainText and hashes its bytes in the platform default charset, then returns
     * 32 lowercase hex characters. It returns "" for an empty input, for any case of "null", and
     * when MD5 is unavailable.
     */
    public static String md5(String plainText, String code) {

        String result = "";

        if ("null".equalsIgnoreCase(plainText) || "".equalsIgnoreCase(plainText)) {
            return "";
        }

        plainText = plainText + code;
        try {
            // 获取md5加密对象
            MessageDigest instance = MessageDigest.getInstance("MD5");
            // 对字符数组进行加密，返回一个字节数组
            byte[] digest = instance.digest(plainText.getBytes());
            StringBuilder buffer = new StringBuilder();

            for (byte b : digest) {
                // 把每一个byte转成整型
                int number = b & 0xff;//将负数转换为正数
                // 将整数转成16进制
                String str = Integer.toHexString(number);
                // Integer.toHexString drops a leading zero, so byte 0x0a gives "a"; padding it to
                // "0a" keeps every byte at two characters and the result at 32.
                if (str.length() == 1) {
                    buffer.append("0");
                }
                buffer.append(str);
            }
            result = buffer.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Starts the launcher activity again and then kills this process, so the next onCreate runs
     * fresh and picks up the new "forceWebView" value and the reset QbSdk state.
     */
    private void restartApplication() {
        finish();
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        //杀死当前进程
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * The handler is built on the calling thread's looper, which is the main thread when onCreate
     * calls this. Until the delay ends, the window's starting background stays in view.
     */
    private void setWebViewHandler(int delayMillis) {
        Handler handler = new Handler();
        //延时显示游戏画面
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                //界面已销毁时不再显示
                if (sysWebView == null) {
                    return;
                }
                //拿到窗口的根部局DecorView
                View decorView = getWindow().getDecorView();
                //去除原欢迎页背景
                decorView.setBackground(null);
                sysWebView.setBackgroundColor(Color.TRANSPARENT);
                sysWebView.setVisibility(View.VISIBLE);
            }
        }, delayMillis);
    }

    /**
     * Keeps the layout flags used by hideSystemUI, so the content does not move when the bars come
     * back; only the hiding flags are cleared.
     */
    private void showSystemUI() {
        findViewById(R.id.web).setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_VISIBLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    /**
     * Delegates to GZIP and works string to string; the IOException comes from that helper.
     */
    public static String zlibGunzip(String data) throws IOException {
        return GZIP.unCompress(data);
    }

    public static String zlibGzip(String data) throws IOException {
        return GZIP.compress(data);
    }

    /**
     * Opens the URL in whatever app handles browsable views. If no app handles the parsed URI,
     * such as text with no scheme, startActivity throws ActivityNotFoundException.
     */
    public void OpenWeb(String url) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        Uri uri = Uri.parse(url);
        intent.setData(uri);
        startActivity(intent);
    }


    /**
     * Stores the text as a plain clip with a null label; it does nothing if the clipboard service
     * is unavailable.
     */
    public final void copyToClipboard(String text) {
        ClipboardManager cm = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) {
            ClipData clipData = ClipData.newPlainText(null, text);
            cm.setPrimaryClip(clipData);
        }
    }


    /**
     * Only finishes the activity; onDestroy then releases the web view.
     */
    @JavascriptInterface
    public void destroy() {
        finish();
    }

    /**
     * requestWindowFeature must run before setContentView, because the platform throws once
     * content has been added, so all window setup comes first.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //开启窗口硬件加速
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        //保持应用点亮,防止自动锁屏和关闭屏幕（自动休眠）
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        //窗口使用半透明像素格式
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        //设置softInputMode_ADJUST_RESIZE 当界面元件放不下时软键盘会挤占游戏画面的空间（调整尺寸）
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //隐藏标题导航
        try {
            ActionBar bar = getSupportActionBar();
            Objects.requireNonNull(bar).hide();
        } catch (Exception ex) {
        }

        setContentView(R.layout.activity_main);

        //沉浸式状态栏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(ContextCompat.getColor(this, android.R.color.transparent));
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, android.R.color.transparent));

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The view at R.id.web in activity_main must be a SysWebView, or this assignment throws
        // ClassCastException.
        sysWebView = findViewById(R.id.web);
        //设置越界滚动模式
        sysWebView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        //全屏+沉浸模式
        hideSystemUI();

        //延时显示webview
        setWebViewHandler(1500);

        // The engine choice is read before createWebsite, so forceSysWebView takes effect before
        // the page loads. When a dialog is shown, the page still loads behind it, and any button
        // relaunches the app anyway.
        SharedPreferences spWebViewSetting = getApplicationContext().getSharedPreferences("WebViewSetting", Context.MODE_PRIVATE);
        spWebViewSettingEditor = spWebViewSetting.edit();
        //询问使用内置的内核还是X5
        String useWebView = spWebViewSetting.getString("forceWebView", "Unknown");
        if (useWebView.equals("Sys")) {
            //选定内置webview
            QbSdk.forceSysWebView();
        }
        //尚未选择内核时弹出选择框
        if (useWebView.equals("Unknown")) {
            chooseRenderingEngine();
        }

        createWebsite();
    }

    /**
     * Setting the field to null makes a pending reveal from setWebViewHandler return without
     * touching the destroyed view.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        sysWebView.destroy();
        sysWebView = null;
    }

    /**
     * Back first walks the web view's history. Only at the first page does it ask before exiting.
     * The back key never reaches super.onKeyDown, so the default back handling does not close the
     * activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (this.sysWebView.canGoBack()) {
                this.sysWebView.goBack(); //后退
                return false;
            } else {
                AlertDialog alert = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar_MinWidth).create();
                alert.setTitle("系统提示");
                alert.setMessage("确定要退出吗? 注意保留游戏的存档");
                alert.setButton(DialogInterface.BUTTON_POSITIVE, "确定", listener);
                alert.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", listener);
                alert.show();
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Hides the bars again each time the window regains focus, for example after a dialog closes.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            hideSystemUI();
        }
    }


    /**
     * Uses the application context, so the toast does not depend on this activity's window.
     */
    public void showToast(final String text) {
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
    }

    public void showToastLong(final String text) {
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }

}
