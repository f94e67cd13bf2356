/*
 * Shared codes and texts of the printer module: int codes used as Message.what values and printer
 * states, the SharedPreferences file and key where the printer address is saved, and Chinese texts
 * shown to the user.
 */
package com.velvefen.customer.btprint;

public class LingDianPrintConstant {
    //蓝牙打印机状态
    public final static int cOpenBT = 1;
    public final static int cNotBlueToothFunction = 2;
    public final static int cNotCanOpenBT = 3;
    public final static int cBtExcepton = 4;
    public final static int cConnectSuccess = 5;
    public final static int cConnectFail = 6;
    /**
     * LingDianPrint posts cAutoConnectBTRinter, cDisconnectBTPrinter and cPrintData to
     * BlueToothPrintManagerThread.
     */
    public final static int cAutoConnectBTRinter = 7;
    public final static int cConnectBTPrinter = 8;
    public final static int cDisconnectBTPrinter = 9;
    public final static int cQuitThread = 10;
    public final static int cTryConnectBTPrinter = 16;
    public final static int cPrintData = 6;

    //系统数据
    public final static String cBTPrinterDeviceAddrees = "lingdianbtprinteraddress";
    public final static String cLingDianSettingFileName = "lingdiansettingfile";


    //显示信息
    public static String cHintConnectedOtherPrinter = "已经连接了一台蓝牙打印机,是否连接另外的蓝牙打印机";
    public static String cBTPrinterConnectFail = "蓝牙打印机连接失败。\n解决方法：\n方法一:点击 搜索并连接蓝牙打印机 按钮，然后连接搜索到的蓝牙打印机\n方法二：若方法一无效，请重启 蓝牙打印机  \n方法三：若方法一、二无效，请重启 蓝牙打印机 以及 设备（设备指手机或平板）";
    /**
     * Body of the not-connected dialog shown by LingDianPrint's print methods.
     */
    public static String cNotConnectBTPrinter = "没有连接蓝牙打印机，是否连接";
    public static String cRetryConnectBTPrinter = "正在连接蓝牙打印机，请稍等...";
    public static String cBTPrinterConnectSuccess ="蓝牙打印机连接成功";

    public final static String cHintConnnecting = "正在连接蓝牙打印机，请稍等...";
    public final static String cHintNotBluetooth = "设备没有蓝牙模块，不能使用蓝牙打印";
    public  final static String cHintNotCanOpenBT = "蓝牙模块出现异常，请取消飞行模式或重启设备";
    public  final static String cHintBTException = "设备蓝牙模块出现异常，请重启设备";
}
