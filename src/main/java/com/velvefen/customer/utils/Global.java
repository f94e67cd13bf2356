package com.velvefen.customer.utils;

/** Hints shown by the main screen. */
public class Global {
    public static String hintPNClose = "推送通知已关闭，请在系统设置中打开本应用的通知，以免漏单";
}
