/*
 * Runs one background thread with its own Looper that owns the printer link. Callers post messages
 * through sendMsg, and the thread connects, reconnects, disconnects, prints or quits in response,
 * one message at a time. Messages posted before the looper is ready wait in a list and are
 * replayed in order when run starts. Connection results go to subscribed Handlers through
 * notifyHandlers, while print results come back through BTPrinterCommunication's own handler.
 * getInstance creates and starts the single instance, and quitThread ends it and clears it, so the
 * next getInstance starts a new thread.
 */
package com.velvefen.customer.btprint;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;

/**
 * 蓝牙连接线程
 */
public class BlueToothPrintManagerThread extends Thread {

    /**
     * Static and volatile, so isConnected called from any thread sees the value set on this
     * thread.
     */
    private static volatile boolean mIsConnected = false;							//是否已经连接蓝牙打印机
    private String mConnectedDeviceName = null;										//已连接的蓝牙打印机名称
    private String mConnectedDeviceAddress = null;
    private static volatile BlueToothPrintManagerThread mInstance = null;			//实例
    /**
     * Static and never cleared on quit, so subscribers keep receiving results from the next
     * instance.
     */
    private static ArrayList<Handler> mSubscribeHandlers = new ArrayList<Handler>();//存放订阅本线程消息的Handler
    private Looper mLooper;															//本线程消息队列的Looper
    /**
     * Guarded by this object's lock: sendMsg adds to it and run drains it.
     */
    private ArrayList<Message> mUnhandleMsgs = new ArrayList<Message>();			//线程就绪前收到的消息
    private Handler mHandler = null;												//线程消息处理器
    private BTPrinterCommunication mBTPrinterCommunication = null;					//蓝牙通讯


    /**
     * The thread starts in the constructor; until run creates mHandler, sendMsg holds the messages.
     */
    private BlueToothPrintManagerThread() {
        mBTPrinterCommunication = new BTPrinterCommunication();
        start();		//手动启动线程
    }

    /**
     * 获取实例
     * @return 实例
     */
    public synchronized static BlueToothPrintManagerThread getInstance() {
        // The class-level lock makes the check and the creation one step, so concurrent callers
        // share a single thread.
        if (mInstance == null) {
            mInstance = new BlueToothPrintManagerThread();
        }
        return mInstance;
    }

    /**
     * 退出实例的线程
     */
    public synchronized static void quitThread() {
        if (mInstance != null) {
            mInstance.quit();
        }
    }

    /**
     * Reads the shared flag under the class lock; setConnect writes it the same way.
     */
    public synchronized static boolean isConnected() { return mIsConnected; }

    private synchronized static void setConnect(boolean b) { mIsConnected = b; }

    /**
     * 线程
     */
    public void run() {
        BlueToothUtils.openBlueTooth(false);
        Looper.prepare();
        mLooper = Looper.myLooper();
        // A Handler built here binds to this thread's Looper, so every case below runs on this
        // thread, and blocking work delays every later message.
        mHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case LingDianPrintConstant.cAutoConnectBTRinter: //自动连接
                        // Acts only when not connected and the adapter is on or can be turned on;
                        // the outcome is sent to no subscriber.
                        if (!mIsConnected && (BlueToothUtils.isOpen() || (LingDianPrintConstant.cOpenBT == BlueToothUtils.openBlueTooth(true)))) {
                            String address = (String) msg.obj;
                            autoConnectBT(address);
                        }
                        break;
                    case LingDianPrintConstant.cTryConnectBTPrinter: //断网再连接处理
                        if (mIsConnected){
                            break;
                        }
                        // Reconnect cycles the radio off, waits 3 seconds on this thread, so
                        // queued prints wait too, then reconnects and replies cConnectSuccess with
                        // name and address, or cConnectFail.
                        BlueToothUtils.closeBluetooth();
                        try {
                            Thread.sleep(3000);
                        }catch (Exception e){
                        }
                        BlueToothUtils.openBlueTooth(true);
                        Bundle args = msg.getData();
                        String address = args.getString("address");
                        String name = args.getString("name");
                        int result = connectBTPrinter(name, address);
                        Message replyMsg = Message.obtain();
                        if (LingDianPrintConstant.cConnectSuccess == result) {
                            replyMsg.what = LingDianPrintConstant.cConnectSuccess;
                            Bundle replyMsgData = new Bundle();
                            replyMsgData.putString("name", name);
                            replyMsgData.putString("address", address);
                            replyMsg.setData(replyMsgData);
                        }else{
                            replyMsg.what = LingDianPrintConstant.cConnectFail;
                        }
                        notifyHandlers(replyMsg);
                        break;
                    case LingDianPrintConstant.cDisconnectBTPrinter: //断开
                        disconnectBTPrinter();
                        break;
                    case LingDianPrintConstant.cQuitThread: //退出
                        // The link is closed before the looper stops, so the socket is not left
                        // open when the thread ends.
                        disconnectBTPrinter();
                        if (mLooper != null) {
                            mLooper.quit();
                        }
                        break;
                    case LingDianPrintConstant.cPrintData: //打印
                        // The newline is added before parsing; missing data becomes the text null
                        // plus a newline, which has no '<', so parseText sends nothing and posts
                        // no result.
                        String str = msg.getData().getString("data")+"\n";
                        mBTPrinterCommunication.parseText(str, msg.arg1);
                        break;
                    case LingDianPrintConstant.cConnectBTPrinter: //连接并回调
                        Bundle bd = msg.getData();
                        String addr = bd.getString("address");
                        String nam = bd.getString("name");
                        Message delivery = Message.obtain();
                        boolean needConnect = false;
                        // Already connected to the same address means no reconnect and a direct
                        // cConnectSuccess reply; a different or null address drops the current link
                        // first. A failed connect replies cTryConnectBTPrinter.
                        if (mIsConnected) {
                            if (addr == null || !addr.equals(mConnectedDeviceAddress)) {
                                disconnectBTPrinter();	//断开当前连接的蓝牙打印机
                                needConnect = true;
                            }
                        } else {
                            needConnect = true;
                        }

                        if (needConnect) {
                            int ret = connectBTPrinter(nam, addr);	//连接蓝牙打印机
                            if (LingDianPrintConstant.cConnectSuccess == ret) {
                                delivery.what = LingDianPrintConstant.cConnectSuccess;
                            } else {
                                delivery.what = LingDianPrintConstant.cTryConnectBTPrinter;
                            }
                        } else {
                            delivery.what = LingDianPrintConstant.cConnectSuccess;
                        }

                        /**
                         * 回调给外部类
                         */
                        Bundle data = new Bundle();
                        // Name and address go back as the request gave them, also when the reply
                        // is cTryConnectBTPrinter.
                        data.putString("name", nam);
                        data.putString("address", addr);
                        delivery.setData(data);
                        notifyHandlers(delivery);
                        break;
                    default:
                        break;
                }
            }
        };
        // Messages sent before the looper existed were kept in mUnhandleMsgs; they go out in order.
        synchronized (this) {
            // This runs under the same lock as sendMsg, so a message sent meanwhile is queued
            // behind these instead of getting ahead of them.
            for (Message msg : mUnhandleMsgs) {
                mHandler.sendMessage(msg);
            }
            mUnhandleMsgs.clear();
        }
        Looper.loop();	//开启该线程消息队列循环
    }

    /**
     * 使本线程消息队列的Looper退出
     */
    private void quit() {
        // Quitting is asynchronous: the thread disconnects and stops only when it reaches this
        // message, after anything queued before it, while mInstance is cleared at once.
        sendMsg(Message.obtain(null, LingDianPrintConstant.cQuitThread));	//退出
        mInstance = null;	//删除当前实例
    }

    /**
     * 自动连接远程蓝牙打印机
     * @param address 远程蓝牙打印机地址
     */
    private void autoConnectBT(String address) {
        // 得到蓝牙设备句柄
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (mBluetoothAdapter == null) {
            return;
        }
        if (address != null) {
            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
            // The name may be null here; connectBTPrinter then substitutes a placeholder.
            String name = device.getName();

            connectBTPrinter(name, address);
        }
    }

    /**
     * 连接远程蓝牙打印机
     * @param name 蓝牙打印机名称
     * @param address 蓝牙打印机地址
     * @return 是否连接成功
     */
    public int connectBTPrinter(String name, String address) {
        int code;
        // Blocks this thread until the link succeeds or fails.
        if (mBTPrinterCommunication.connect(address)) {
            setConnect(true);
            code = LingDianPrintConstant.cConnectSuccess;	//连接成功

            // A null name becomes a placeholder. A non-null name is replaced by a fixed label when
            // the address starts with one of two prefixes, checked in order.
            if (name == null) {
                name = "未知设备";
            } else {
                if(address.startsWith("00:02:0A") || address.startsWith("8C:DE:52")){
                    if(address.startsWith("00:02:0A")){
                        name = "MPT蓝牙打印机";
                    }else{
                        name = "佳博蓝牙打印机";
                    }
                }
            }
            mConnectedDeviceName = name;
            setConnectedDeviceAddress(address);

        } else {
            code = LingDianPrintConstant.cConnectFail;	//连接失败
        }
        return code;
    }

    /**
     * 断开蓝牙打印机
     */
    private void disconnectBTPrinter() {
        // State is cleared before the socket closes, so isConnected reads false even if closing
        // fails.
        setConnect(false);			//断开
        mConnectedDeviceName = null;	//清除设备名
        setConnectedDeviceAddress(null); // 清除mac地址
        mBTPrinterCommunication.disconnect();
    }

    /**
     * 通知Handler订阅者
     * @param msg 消息
     */
    private synchronized static void notifyHandlers(Message msg) {
        int size = mSubscribeHandlers == null ? 0 : mSubscribeHandlers.size();
        for (int i = 0; i < size; i++) {
            // Each subscriber gets its own copy because a Message can sit in only one queue at a
            // time; the original message is left untouched.
            Message sendMsg = Message.obtain(msg);	//使用内部的消息的复制，既保留内容，也避免池中消息混乱
            mSubscribeHandlers.get(i).sendMessage(sendMsg);
        }
    }

    /**
     * 添加订阅此消息通道的Handler
     * @param handler Handler
     */
    public synchronized static void addSubscribeHandler(Handler handler) {
        if (mSubscribeHandlers != null) {
            // A handler already in the list is not added again, so it receives each result once.
            if (!mSubscribeHandlers.contains(handler)) {
                mSubscribeHandlers.add(handler);
            }
        }
    }

    /**
     * 移除订阅此消息通道的Handler
     * @param handler Handler
     */
    public synchronized static void delSubscribeHandler(Handler handler) {
        if (mSubscribeHandlers != null) {
            if (mSubscribeHandlers.contains(handler)) {
                mSubscribeHandlers.remove(handler);
            }
        }
    }

    /**
     * 发送消息给本线程消息队列
     * @param msg 消息
     */
    public synchronized void sendMsg(Message msg) {
        // Sending directly only while nothing is waiting keeps the order: once a message is
        // queued, later ones queue behind it until run drains the list.
        if (mHandler != null && mUnhandleMsgs.isEmpty()) {
            mHandler.sendMessage(msg);
        } else {
            mUnhandleMsgs.add(msg);
        }
    }

    public String getConnectedDeviceName() {
        return mConnectedDeviceName;
    }

    public synchronized String getConnectedDeviceAddress(){
        if(mConnectedDeviceAddress != null){
            return mConnectedDeviceAddress;
        }
        return null;
    };

    private synchronized void setConnectedDeviceAddress(String address){
        mConnectedDeviceAddress = address;
    };

}
