/*
 * Launch screen that sends the user to the web view activity for a saved engine choice. onCreate
 * reads forceWebView from the WebViewSetting preferences. Unknown or absent opens a dialog that
 * cannot be cancelled, while X5 or Sys goes straight to TBS_X5Activity or MainActivity and closes
 * this screen. The dialog stores the choice through the editor field, so later launches skip it
 * until reset stores Unknown again.
 */
package talbenor.mv;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

import com.tencent.smtt.sdk.QbSdk;

public class LunchActivity extends AppCompatActivity {
    /**
     * Set in onCreate before the dialog exists; every dialog button writes through it.
     */
    private SharedPreferences.Editor spWebViewSettingEditor;

    /**
     * Kills the current process after the launcher intent is sent, so the next start runs in a
     * fresh process.
     */
    private void restartApplication() {
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        android.os.Process.killProcess(android.os.Process.myPid());// 结束当前进程
    }

    private void chooseRenderingEngine() {
        DialogInterface.OnClickListener mDialogListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Positive, neutral and negative mean X5, reset and system engine, matching the
                // button labels set below.
                switch (which) {
                    case AlertDialog.BUTTON_POSITIVE:
                        //X5内核
                        spWebViewSettingEditor.putString("forceWebView", "X5");
                        spWebViewSettingEditor.commit();
                        finish();
                        overridePendingTransition(0, 0);
                        startActivity(new Intent(LunchActivity.this, TBS_X5Activity.class));
                        break;
                    case AlertDialog.BUTTON_NEUTRAL:
                        //清空应用程序内核设置
                        spWebViewSettingEditor.putString("forceWebView", "Unknown");
                        spWebViewSettingEditor.commit();
                        // After the X5 state is cleared, the restart reruns the application's X5
                        // setup, and the stored Unknown makes this dialog show again.
                        QbSdk.reset(getApplicationContext());
                        restartApplication();
                        break;
                    case AlertDialog.BUTTON_NEGATIVE:
                        //系统内核
                        QbSdk.forceSysWebView();
                        spWebViewSettingEditor.putString("forceWebView", "Sys");
                        spWebViewSettingEditor.commit();
                        finish();
                        overridePendingTransition(0, 0);
                        startActivity(new Intent(LunchActivity.this, MainActivity.class));
                        break;
                }
            }
        };
        AlertDialog mDialog = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar_MinWidth).create();
        // The user must press one of the three buttons to leave this screen.
        mDialog.setCancelable(false);
        mDialog.setTitle("游戏内核选择");
        mDialog.setMessage("1.系统内核:\n使用系统内核运行游戏!适合中高端手机 如果您的手机webview版本高于89建议使用系统内核\n2.X5内核:（确保给软件开启了联网权限！）\n使得部分手机Canvas, WebGL的渲染能力和性能优于系统内核,能够有效支持复杂的HTML5手游!");
        mDialog.setButton(DialogInterface.BUTTON_POSITIVE, "X5内核", mDialogListener);
        mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "系统内核", mDialogListener);
        mDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "重置内核", mDialogListener);

        mDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
        SharedPreferences sp = getApplicationContext().getSharedPreferences("WebViewSetting", MODE_PRIVATE);//获取文件中的值
        String forceWebView = sp.getString("forceWebView", "Unknown");
        spWebViewSettingEditor = sp.edit();
        getWindow().getDecorView().setBackground(null);
        // A stored value other than Unknown, X5 or Sys finishes this screen without starting
        // another.
        if (forceWebView.equals("Unknown")) {
            chooseRenderingEngine();
        } else {
            finish();
            overridePendingTransition(0, 0);
            if (forceWebView.equals("X5")) {
                startActivity(new Intent(LunchActivity.this, TBS_X5Activity.class));
                overridePendingTransition(0, 0);
            }
            if (forceWebView.equals("Sys")) {
                startActivity(new Intent(LunchActivity.this, MainActivity.class));
                overridePendingTransition(0, 0);
            }
        }

    }
}
