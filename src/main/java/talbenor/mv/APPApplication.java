/*
 * Starts the X5 web engine setup once per process when the application is created. It allows the
 * X5 core to download over mobile data and logs whether view init finished.
 */
package talbenor.mv;

import android.app.Application;
import android.util.Log;

import com.tencent.smtt.sdk.QbSdk;

public class APPApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {
            @Override
            public void onCoreInitFinished() {
            }

            /**
             * 预初始化结束
             */
            @Override
            public void onViewInitFinished(boolean b) {
                Log.d("app", " onViewInitFinished is " + b);
            }
        };


        QbSdk.setDownloadWithoutWifi(true);
        //x5內核初始化接口
        QbSdk.initX5Environment(getApplicationContext(), cb);
    }
}
