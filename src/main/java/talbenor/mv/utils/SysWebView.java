/*
 * Sets up a TBS WebView with JavaScript and DOM storage turned on. Its client answers every URL
 * that starts with one fixed prefix from the APK's assets: the rest of the URL becomes the asset
 * path, and the MIME type is guessed from that path's file name. Every other URL is left to the
 * view to load itself.
 */
package talbenor.mv.utils;

import android.content.Context;
import android.util.AttributeSet;

import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.IOException;
import java.net.URLConnection;

/**
 * The game's web view, on the TBS SDK: the system core once QbSdk.forceSysWebView() was called in this
 * process, else X5. https://appassets.androidplatform.net/assets/<path> is answered from the app's assets.
 */
public class SysWebView extends WebView {
    private static final String ASSETS_URL = "https://appassets.androidplatform.net/assets/";

    public SysWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                if (!url.startsWith(ASSETS_URL)) {
                    // Returning null lets the view fetch the request normally.
                    return null;
                }
                // For example, ".../assets/www/index.html" gives the asset path "www/index.html",
                // whose guessed type is "text/html".
                String path = url.substring(ASSETS_URL.length());
                try {
                    return new WebResourceResponse(URLConnection.guessContentTypeFromName(path), "utf-8",
                            getContext().getAssets().open(path));
                } catch (IOException e) {
                    // A missing asset also falls back to null, so the view tries the real address
                    // instead.
                    e.printStackTrace();
                    return null;
                }
            }
        });
    }
}
