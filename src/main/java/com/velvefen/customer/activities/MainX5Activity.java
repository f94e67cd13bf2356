package com.velvefen.customer.activities;

/**
 * The main screen below Android 8.0. It is the same screen as MainNoX5Activity, whose static
 * members (sendPrintResult, getOrderPrintInfo, getCode, ...) the callers reach through this class.
 */
public class MainX5Activity extends MainNoX5Activity {
}
