package talbenor.mv;

/**
 * The game on the X5 core. MainActivity's SysWebView is the TBS SDK's WebView, which runs on X5 in a process
 * that never called QbSdk.forceSysWebView(), so this is MainActivity's screen, bridge, dialogs and back key
 * unchanged.
 */
public class TBS_X5Activity extends MainActivity {
}
