package talbenor.mv.utils;

/**
 * The object that MainActivity hands to the page as "RPGGame".
 */
public interface WebViewJavaScriptFunction {
    void onJsFunctionCalled(String tag);
}
