/*
 * Lists printers from the bonded set and from ACTION_FOUND broadcasts while a discovery runs.
 * Devices and their display strings are kept in two parallel lists, so a row position finds its
 * device. A pick goes to the print manager thread as a connect message. The thread answers on this
 * screen's main-looper handler, which is subscribed in onCreate and removed in onDestroy. On
 * success, the address is written to the printer settings file.
 */
package com.velvefen.customer.btprint;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvefen.customer.R;
import com.velvefen.customer.activities.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Printer manager: lists the paired printers and those a search finds; a pick connects it through
 * the print manager thread, and a printer that connects is remembered for auto-connect.
 */
public class LingDianBTPrinterManagerActivity extends BaseActivity {
    /**
     * Entry i here is the device shown in row i of deviceNames, so the two lists must grow
     * together and only through addDevice.
     */
    private final List<BluetoothDevice> devices = new ArrayList<>();
    private ArrayAdapter<String> deviceNames;
    private TextView hintView;

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case LingDianPrintConstant.cConnectSuccess:
                    // The address comes from the message's data bundle; apply writes it in the
                    // background.
                    getSharedPreferences(LingDianPrintConstant.cLingDianSettingFileName, MODE_PRIVATE).edit()
                            .putString(LingDianPrintConstant.cBTPrinterDeviceAddrees, msg.getData().getString("address"))
                            .apply();
                    showHint(LingDianPrintConstant.cBTPrinterConnectSuccess);
                    break;
                // the manager thread's answer to a connect that failed
                case LingDianPrintConstant.cTryConnectBTPrinter:
                    showHint(LingDianPrintConstant.cBTPrinterConnectFail);
                    break;
                default:
                    break;
            }
        }
    };

    private final BroadcastReceiver foundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            addDevice(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bt_printer_manager);
        hintView = findViewById(R.id.hint_tv);
        deviceNames = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = findViewById(R.id.printer_list);
        list.setAdapter(deviceNames);
        list.setOnItemClickListener((parent, view, position, id) -> pick(devices.get(position)));
        findViewById(R.id.search_btn).setOnClickListener(v -> search());

        // Subscribed before any pick can send a connect, so the thread's answer reaches this
        // handler.
        BlueToothPrintManagerThread.addSubscribeHandler(handler);
        registerReceiver(foundReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        // Bonded devices are listed at once only when the radio is already on; otherwise the
        // search button turns it on first.
        if (BlueToothUtils.isOpen()) {
            addBondedDevices();
        }
    }

    @Override
    protected void onDestroy() {
        BlueToothPrintManagerThread.delSubscribeHandler(handler);
        unregisterReceiver(foundReceiver);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            adapter.cancelDiscovery();
        }
        super.onDestroy();
    }

    private void search() {
        // openBlueTooth(true) can block this UI thread for up to 5 s (50 waits of 100 ms) while
        // the radio turns on.
        switch (BlueToothUtils.openBlueTooth(true)) {
            case LingDianPrintConstant.cOpenBT:
                addBondedDevices();
                // Bonded devices are added first so they head the list; discovery results arrive
                // later through foundReceiver.
                BluetoothAdapter.getDefaultAdapter().startDiscovery();
                break;
            case LingDianPrintConstant.cNotBlueToothFunction:
                showHint(LingDianPrintConstant.cHintNotBluetooth);
                break;
            case LingDianPrintConstant.cNotCanOpenBT:
                showHint(LingDianPrintConstant.cHintNotCanOpenBT);
                break;
            default:
                showHint(LingDianPrintConstant.cHintBTException);
                break;
        }
    }

    private void addBondedDevices() {
        for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
            addDevice(device);
        }
    }

    private void addDevice(BluetoothDevice device) {
        // Skips duplicates, because BluetoothDevice equality is by address. A bonded printer that
        // discovery also finds, or a second search, adds no second row.
        if (device != null && !devices.contains(device)) {
            devices.add(device);
            // Row text is the name, a newline, then the address; a device with no name shows
            // "null".
            deviceNames.add(device.getName() + "\n" + device.getAddress());
        }
    }

    private void pick(BluetoothDevice device) {
        BlueToothPrintManagerThread thread = BlueToothPrintManagerThread.getInstance();
        // Asks first only when a different printer is connected. Picking the connected printer, or
        // any printer while none is connected, connects at once.
        if (BlueToothPrintManagerThread.isConnected() && !device.getAddress().equals(thread.getConnectedDeviceAddress())) {
            new AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage(LingDianPrintConstant.cHintConnectedOtherPrinter)
                    .setPositiveButton("确定", (dialog, which) -> connect(device))
                    .setNegativeButton("取消", null)
                    .show();
        } else {
            connect(device);
        }
    }

    private void connect(BluetoothDevice device) {
        // Discovery is cancelled before connecting, because an ongoing discovery slows a Bluetooth
        // connection.
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        showHint(LingDianPrintConstant.cHintConnnecting);
        Bundle printer = new Bundle();
        printer.putString("name", device.getName());
        printer.putString("address", device.getAddress());
        Message msg = Message.obtain();
        msg.what = LingDianPrintConstant.cConnectBTPrinter;
        msg.setData(printer);
        BlueToothPrintManagerThread.getInstance().sendMsg(msg);
    }

    /**
     * The hint stays in the text view and also appears briefly as a toast.
     */
    private void showHint(String hint) {
        hintView.setText(hint);
        Toast.makeText(this, hint, Toast.LENGTH_SHORT).show();
    }
}
