/*
 * Ignores every broadcast except ACL_DISCONNECTED. It also ignores one with no device extra, or
 * one whose address differs from the manager thread's connected printer.
 */
package com.velvefen.customer.btprint;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

/**
 * When the connected printer's link drops, queues a disconnect and then a reconnect to it on the
 * print manager thread.
 */
public class BluetoothActionBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        BlueToothPrintManagerThread thread = BlueToothPrintManagerThread.getInstance();
        if (!BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction()) || device == null
                || !device.getAddress().equals(thread.getConnectedDeviceAddress())) {
            return;
        }
        // The printer's name is read now, before the disconnect is sent, so the reconnect carries
        // the details known at this moment.
        Bundle printer = new Bundle();
        printer.putString("name", thread.getConnectedDeviceName());
        printer.putString("address", device.getAddress());

        Message disconnect = Message.obtain();
        disconnect.what = LingDianPrintConstant.cDisconnectBTPrinter;
        thread.sendMsg(disconnect);

        // Sent after the disconnect, so the thread receives the two messages in that order.
        Message reconnect = Message.obtain();
        reconnect.what = LingDianPrintConstant.cTryConnectBTPrinter;
        reconnect.setData(printer);
        thread.sendMsg(reconnect);
    }
}
