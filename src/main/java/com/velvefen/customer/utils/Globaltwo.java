package com.velvefen.customer.utils;

/** App name and the lost-network hint shown by the main screen. */
public class Globaltwo {
    public static String appName = "商家接单";
    public static String netDisconnectHint = "网络连接已断开，请检查网络设置";
}
