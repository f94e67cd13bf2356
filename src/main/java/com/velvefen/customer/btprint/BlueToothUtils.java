package com.velvefen.customer.btprint;

import android.bluetooth.BluetoothAdapter;

/**
 * Switches the Bluetooth radio; openBlueTooth answers with LingDianPrintConstant's codes.
 */
public class BlueToothUtils {

    /**
     * Turns the radio on: cOpenBT when it is (or is turning) on, cNotBlueToothFunction without an
     * adapter, cNotCanOpenBT when it can't be turned on, cBtExcepton on an exception. With
     * waitUntilOpen it waits up to 5 s for the radio to be on.
     */
    public static int openBlueTooth(boolean waitUntilOpen) {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) {
                return LingDianPrintConstant.cNotBlueToothFunction;
            }
            if (adapter.isEnabled()) {
                return LingDianPrintConstant.cOpenBT;
            }
            // enable() only starts turning the radio on; false means the system refused.
            if (!adapter.enable()) {
                return LingDianPrintConstant.cNotCanOpenBT;
            }
            // Checks every 100 ms; after 50 checks, about 5 s, the radio counts as unable to open.
            // Without waitUntilOpen, cOpenBT comes back while the radio may still be turning on.
            for (int i = 0; waitUntilOpen && !adapter.isEnabled(); i++) {
                if (i == 50) {
                    return LingDianPrintConstant.cNotCanOpenBT;
                }
                Thread.sleep(100);
            }
            return LingDianPrintConstant.cOpenBT;
        } catch (Exception e) {
            // This also covers an interrupted sleep.
            return LingDianPrintConstant.cBtExcepton;
        }
    }

    public static boolean isOpen() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public static void closeBluetooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            adapter.disable();
        }
    }
}
