/*
 * Drives a Bluetooth receipt printer from an Activity. printInit reads the saved printer address
 * from shared preferences, registers a receiver for ACL disconnect broadcasts and asks
 * BlueToothPrintManagerThread to auto-connect; printUninit undoes both. Plain text jobs go to the
 * manager thread as Messages, while the image-and-text methods build a raw GBK command buffer and
 * write it through BTPrinterCommunication directly. Each print method first checks
 * BlueToothPrintManagerThread.isConnected(). When that is false, it offers a dialog whose OK
 * button opens LingDianBTPrinterManagerActivity. printUninit pairs with printInit, because the
 * receiver registered on mContext is only unregistered there.
 */
package com.velvefen.customer.btprint;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class LingDianPrint {
    /**
     * The Activity used for preference reads, receiver registration, dialogs and starting the
     * manager screen; AlertDialog needs an Activity window, which is why a plain Context is not
     * taken.
     */
    private Activity mContext;

    /**
     * Created once per instance and used only by sendMessage and sendMessageUp to write finished
     * byte arrays.
     */
    private BTPrinterCommunication mBtPrinterCommunication;
    /**
     * Null means no receiver is registered; printInit sets it and printUninit clears it, so the
     * pair can be run again later.
     */
    private BluetoothActionBroadcastReceiver mBTActionBroadcastReceiver = null;

    public LingDianPrint(Activity context) {
        mContext = context;
        mBtPrinterCommunication = new BTPrinterCommunication();
    }

    public void printInit()
    {
        String addr = getBTPrinterDeviceAddress(mContext);

        // Guards against registering a second receiver when printInit is called more than once
        // without printUninit.
        if(null == mBTActionBroadcastReceiver) {
            mBTActionBroadcastReceiver = new BluetoothActionBroadcastReceiver();

            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            mContext.registerReceiver(mBTActionBroadcastReceiver, filter);
        }

        // With no saved address nothing is auto-connected, and the user must connect through the
        // manager screen.
        if (addr != null) {
            BlueToothPrintManagerThread.getInstance();
            Message msg = Message.obtain();
            msg.what = LingDianPrintConstant.cAutoConnectBTRinter;
            // The address travels as msg.obj, and the manager thread's handler reads it from
            // there.
            msg.obj = addr;

            // Checked again before use because getInstance is not relied on to return a thread
            // here.
            if (BlueToothPrintManagerThread.getInstance() != null) {
                BlueToothPrintManagerThread.getInstance().sendMsg(msg);
            }
        }
    }

    public void printUninit()
    {
        // A disconnect message is queued only when a connection exists, so uninit on an idle
        // printer just unregisters and quits.
        if (BlueToothPrintManagerThread.isConnected()) {
            BlueToothPrintManagerThread pt = BlueToothPrintManagerThread.getInstance();
            if (pt != null) {
                Message msg = Message.obtain();
                msg.what = LingDianPrintConstant.cDisconnectBTPrinter;
                pt.sendMsg(msg);
            }
        }

        if(null != mBTActionBroadcastReceiver) {
            mContext.unregisterReceiver(mBTActionBroadcastReceiver);
            mBTActionBroadcastReceiver = null;
        }

        // Called after the disconnect message is queued, so that message is posted before the
        // thread is told to quit.
        BlueToothPrintManagerThread.quitThread();
    }

    /**
     * Only wraps the string under the Bundle key "data" and the type in arg1; any encoding into
     * printer bytes happens in the manager thread.
     */
    public void sendPrintData(String printData, int contentDataType)
    {
        if (BlueToothPrintManagerThread.isConnected()) {
            Bundle dataBD = new Bundle();
            dataBD.putString("data", printData);

            Message msg = Message.obtain();
            msg.what = LingDianPrintConstant.cPrintData;
            msg.arg1 = contentDataType;
            msg.setData(dataBD);
            BlueToothPrintManagerThread.getInstance().sendMsg(msg);
        } else {
            // Choosing OK opens the printer management screen.
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT);
            builder.setTitle("提示");
            builder.setMessage(LingDianPrintConstant.cNotConnectBTPrinter);
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    startBTPrinterActivity();
                }} );

            // Cancel has no listener: the dialog closes and the print job is dropped, not kept for
            // later.
            builder.setNegativeButton("取消", null);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                }
            });

            builder.show();
        }
    }
    /**
     * 发送   图和文
     * */
    public void sendMessage(Bitmap mBitmap,String data) throws UnsupportedEncodingException {
        // Prints an image with one centred text line below it. Bytes sent, in order: 16-byte wake
        // block, draw2PxPoint image bytes, 4-byte margin command, 7-byte header, GBK text, four
        // CR/LF pairs, margin command again. For a 3-character Chinese data string (6 GBK bytes)
        // and an N-byte image, mPos ends at 16+N+4+7+6+8+4 = 45+N.
        if (BlueToothPrintManagerThread.isConnected()) {
            byte bIsWakeMachine[] = {0,0,0,0 ,0x00, 0x00, 0x00, 0x00, 0x1b, 0x40, 0x1b, 0x33, 0x00,0x1b,0x61, 0x31};//唤醒机器,初始化,行距0,居中

            // With a null bitmap the connected branch writes nothing and shows no dialog.
            if(mBitmap != null){
                byte[] maPrintContent1= PicFromPrintUtils.draw2PxPoint(mBitmap);
                byte bPrintNextLine[] = {0x1D, 0x4C, 0x1F, 0x00}; // 设置左边距

                // Beyond the wake block, image and margin command, the GBK bytes of data and 128
                // more hold the 7-byte header, 8 bytes of CR/LF and the second margin command.
                byte bPrintContent[] = new byte[bIsWakeMachine.length + maPrintContent1.length + bPrintNextLine.length + data.getBytes("GBK").length + 128];
                int  mPos = 0;
                for (int i = 0; i < bIsWakeMachine.length; i++) {
                    bPrintContent[mPos] = bIsWakeMachine[i];
                    mPos++;
                }
                for (int i = 0; i < maPrintContent1.length; i++) {
                    bPrintContent[mPos] = maPrintContent1[i];
                    mPos++;
                }
                for (int i = 0; i < bPrintNextLine.length; i++) {
                    bPrintContent[mPos] = bPrintNextLine[i];
                    mPos++;
                }
                bPrintContent[mPos] = 0x1B;
                mPos++;
                bPrintContent[mPos] = 0x40;
                mPos++;
                bPrintContent[mPos] = 0x1C;
                mPos++;
                bPrintContent[mPos] = 0x26;
                mPos++;
                bPrintContent[mPos] = 0x1B;
                mPos++;
                bPrintContent[mPos] = 0x61;
                mPos++;
                bPrintContent[mPos] = 0x01;
                mPos++;
                // The same GBK length was already counted in the buffer size, so this copy always
                // fits.
                byte[] mName = data.getBytes("GBK");
                for (int i = 0; i < mName.length; i++) {
                    bPrintContent[mPos] = mName[i];
                    mPos++;
                }
                bPrintContent[mPos] = 0x0D;
                mPos++;
                bPrintContent[mPos] = 0x0A;
                mPos++;
                bPrintContent[mPos] = 0x0D;
                mPos++;
                bPrintContent[mPos] = 0x0A;
                mPos++;
                bPrintContent[mPos] = 0x0D;
                mPos++;
                bPrintContent[mPos] = 0x0A;
                mPos++;
                bPrintContent[mPos] = 0x0D;
                mPos++;
                bPrintContent[mPos] = 0x0A;
                mPos++;
                for (int i = 0; i < bPrintNextLine.length; i++) {
                    bPrintContent[mPos] = bPrintNextLine[i];
                    mPos++;
                }
                // The bytes up to mPos go straight to the printer here, not through the manager
                // thread's message queue.
                mBtPrinterCommunication.sendPrintData(Arrays.copyOf(bPrintContent, mPos), 0);
            }
        } else {
            // Same not-connected dialog as sendPrintData: OK opens the manager screen, Cancel
            // drops the job.
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT);
            builder.setTitle("提示");
            builder.setMessage(LingDianPrintConstant.cNotConnectBTPrinter);
            //点击“确认”后的操作
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    startBTPrinterActivity();
                }} );
            //点击“取消”后的操作
            builder.setNegativeButton("取消", null);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                }
            });

            builder.show();
        }
    }

    /**
     * 顶部发送   图和文
     * */
    public void sendMessageUp(Bitmap mBitmap,String data,String datas) throws UnsupportedEncodingException {
        // Like sendMessage, but two text lines from datas are printed before the image, each ended
        // by CR/LF, with a 3-byte command written between them.
        if (BlueToothPrintManagerThread.isConnected()) {
            // datas holds two lines split at "\n"; without one the second line is empty. Anything
            // after the second line is ignored.
            String lines[]=datas.split("\n");
            // Worked cases of split: "A\nB" gives "A" and "B"; "A\n" gives only "A" because
            // trailing empty strings are dropped; "" gives one empty line; a null datas throws
            // before anything is sent.
            String firstLine=lines[0];
            String secondLine=lines.length > 1 ? lines[1] : "";
            // Both lines are logged at error level under the tags "one" and "one1".
            Log.e("one", firstLine);
            Log.e("one1", secondLine);
            byte bIsWakeMachine[] = {0,0,0,0 ,0x00, 0x00, 0x00, 0x00, 0x1b, 0x40, 0x1b, 0x33, 0x00,0x1b,0x61, 0x31};//唤醒机器,初始化,行距0,居中

            if(mBitmap != null){
                byte[] maPrintContent1= PicFromPrintUtils.draw2PxPoint(mBitmap);
                byte bPrintNextLine[] = {0x1D, 0x4C, 0x1F, 0x00}; // 设置左边距

                // Text lines, header, wake block, image and trailing feeds all share this buffer:
                // the GBK bytes of datas and data, and 1128 more for the commands and feeds.
                byte bPrintContent[] = new byte[bIsWakeMachine.length + maPrintContent1.length + bPrintNextLine.length + datas.getBytes("GBK").length + data.getBytes("GBK").length + 1128];
                // The header is written directly at indexes 0 to 6, so mPos starts at 7 for the
                // first line.
                bPrintContent[0] = 0x1B;
                bPrintContent[1] = 0x40;
                bPrintContent[2] = 0x1C;
                bPrintContent[3] = 0x26;
                bPrintContent[4] = 0x1B;
                bPrintContent[5] = 0x61;
                bPrintContent[6] = 0x01;
                int mPos = 7;
                byte[] mNamedatas = firstLine.getBytes("GBK");
                for (int i = 0; i < mNamedatas.length; i++) {
                    bPrintContent[mPos] = mNamedatas[i];
                    mPos++;
                }
                bPrintContent[mPos] = 0x0D;
                mPos++;
                bPrintContent[mPos] = 0x0A;
                mPos++;
                bPrintContent[mPos] = 0x1D;
                mPos++;
                bPrintContent[mPos] = 0x21;
                mPos++;
                bPrintContent[mPos] = 0x11;
                mPos++;
                byte[] mData = secondLine.getBytes("GBK");
                for (int i = 0; i < mData.length; i++) {
                    bPrintContent[mPos] = mData[i];
                    mPos++;
                }
                bPrintContent[mPos] = 0x0D;
                mPos++;
                bPrintContent[mPos] = 0x0A;
                mPos++;

                // The wake block, which its own comment marks as initialising, comes after the
                // text, so the image part starts from a freshly initialised printer.
                for (int i = 0; i < bIsWakeMachine.length; i++) {
                    bPrintContent[mPos] = bIsWakeMachine[i];
                    mPos++;
                }
                for (int i = 0; i < maPrintContent1.length; i++) {
                    bPrintContent[mPos] = maPrintContent1[i];
                    mPos++;
                }
                for (int i = 0; i < bPrintNextLine.length; i++) {
                    bPrintContent[mPos] = bPrintNextLine[i];
                    mPos++;
                }
                // From here on the tail matches sendMessage: header, data, four CR/LF pairs,
                // margin command.
                bPrintContent[mPos] = 0x1B;
                mPos++;
                bPrintContent[mPos] = 0x40;
                mPos++;
                bPrintContent[mPos] = 0x1C;
                mPos++;
                bPrintContent[mPos] = 0x26;
                mPos++;
                bPrintContent[mPos] = 0x1B;
                mPos++;
                bPrintContent[mPos] = 0x61;
                mPos++;
                bPrintContent[mPos] = 0x01;
                mPos++;
                byte[] mName = data.getBytes("GBK");
                for (int i = 0; i < mName.length; i++) {
                    bPrintContent[mPos] = mName[i];
                    mPos++;
                }
                bPrintContent[mPos] = 0x0D;
                mPos++;
                bPrintContent[mPos] = 0x0A;
                mPos++;
                bPrintContent[mPos] = 0x0D;
                mPos++;
                bPrintContent[mPos] = 0x0A;
                mPos++;
                bPrintContent[mPos] = 0x0D;
                mPos++;
                bPrintContent[mPos] = 0x0A;
                mPos++;
                bPrintContent[mPos] = 0x0D;
                mPos++;
                bPrintContent[mPos] = 0x0A;
                mPos++;
                for (int i = 0; i < bPrintNextLine.length; i++) {
                    bPrintContent[mPos] = bPrintNextLine[i];
                    mPos++;
                }
                // The copy is cut at mPos, not at the buffer length, so the unused spare capacity
                // is never sent.
                mBtPrinterCommunication.sendPrintData(Arrays.copyOf(bPrintContent, mPos), 0);
            }
        } else {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
                AlertDialog.Builder builder2 = new AlertDialog.Builder(mContext);
            }else {
                // The two-argument Builder constructor with a theme exists from Honeycomb on,
                // hence the version check.
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT);
                builder.setTitle("提示");
                builder.setMessage(LingDianPrintConstant.cNotConnectBTPrinter);
                //点击“确认”后的操作
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        startBTPrinterActivity();
                    }
                });
                //点击“取消”后的操作
                builder.setNegativeButton("取消", null);
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                });

                builder.show();
            }
        }
    }


    /**
     * Encodes the bitmap as JPEG at quality 100 and returns the bytes; a null bitmap throws
     * NullPointerException.
     */
    public byte[] getBitmapByte(Bitmap mBitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        try {
            // flush and close have no effect on a ByteArrayOutputStream, and toByteArray still
            // returns the written bytes afterwards.
            baos.flush();
            baos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return baos.toByteArray();
    }

    public void openConnectBTPrinterPage()
    {
        startBTPrinterActivity();
    }


    /**
     * "test" is the default when the key is missing. A stored value that trims to "test", such as
     * " test ", is also treated as no address and returns null; any other trimmed value is
     * returned.
     */
    private String getBTPrinterDeviceAddress(Context context)
    {
        String addr = context.getSharedPreferences(LingDianPrintConstant.cLingDianSettingFileName, Context.MODE_PRIVATE)
                .getString(LingDianPrintConstant.cBTPrinterDeviceAddrees, "test").trim();
        if (!addr.equals("test")) return addr;
        else return null;
    }
    /**
     * Started without intent flags, so the screen goes onto mContext's own task.
     */
    public void startBTPrinterActivity()
    {
        Intent intent = new Intent(mContext, LingDianBTPrinterManagerActivity.class);
        mContext.startActivity(intent);
    }



}
