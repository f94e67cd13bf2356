package com.velvefen.customer.utils;

/** App name and hints shown by the main screen. */
public class Global {
    /**
     * Plain static texts, shown as written.
     */
    public static String hintPNClose = "推送通知已关闭，请在系统设置中打开本应用的通知，以免漏单";
    public static String appName = "商家接单";
    public static String netDisconnectHint = "网络连接已断开，请检查网络设置";
}
