/*
 * Tests Bluetooth receipt printing against Robolectric's Bluetooth shadows. A printer address,
 * saved in settings or picked in the manager screen, is connected by BlueToothPrintManagerThread;
 * page markup, pushed orders and images are then turned into bytes written to that link. Before
 * each test a daemon thread copies everything written to the printer end's output sink into
 * printed. printedHex takes and empties that buffer, and the expected bytes are built with
 * hex(Object...), so whole jobs are compared as hex strings. Print results reach the page as
 * appback.getPrintInfo calls, which pageTold waits for.
 */
package com.velvefen.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ListView;
import android.widget.TextView;

import com.velvefen.customer.activities.MainNoX5Activity;
import com.velvefen.customer.btprint.BlueToothPrintManagerThread;
import com.velvefen.customer.btprint.LingDianBTPrinterManagerActivity;
import com.velvefen.customer.btprint.LingDianPrint;
import com.velvefen.customer.btprint.LingDianPrintConstant;
import com.velvefen.customer.btprint.PicFromPrintUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** Bluetooth receipt printing; Robolectric's Bluetooth shadows stand in for the printer. */
public class PrintTest extends AppTest {
    /**
     * Two printer addresses; each test uses one or both as the saved, bonded or discovered device.
     */
    private static final String MPT = "00:02:0A:11:22:33";
    private static final String GPRINTER = "8C:DE:52:44:55:66";
    /**
     * Written by the drain thread and read by printedHex on the test thread, so both lock on it.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    /**
     * Set before each test and used to look up devices and change the shadow adapter's state.
     */
    private BluetoothAdapter adapter;

    @Before
    public void printerInReach() throws IOException {
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Reading the sink blocks until the app writes, so the copying runs on its own thread. It
        // ends when the sink reports end of stream or throws, as after it is closed.
        InputStream sink = shadowOf(printerSocket()).getOutputStreamSink();
        Thread drain = new Thread(() -> {
            byte[] buffer = new byte[256];
            try {
                for (int n; (n = sink.read(buffer)) != -1; ) {
                    synchronized (printed) {
                        printed.write(buffer, 0, n);
                    }
                }
            } catch (IOException ignored) {
            }
        });
        // A daemon thread, so a drain still blocked in read does not keep the JVM running after
        // the tests.
        drain.setDaemon(true);
        drain.start();
    }

    /** The socket every device's RFCOMM connection gets under Robolectric: the printer's end. */
    private BluetoothSocket printerSocket() throws IOException {
        // Closing this socket before a connect makes the app's connect fail, and closing its sink
        // makes later writes fail, as the failure tests below rely on.
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MPT)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    /** What the printer received, as hex. */
    private String printedHex() {
        try {
            // Gives bytes on their way from the print thread through the drain thread time to land
            // before the buffer is read.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        byte[] bytes;
        synchronized (printed) {
            bytes = printed.toByteArray();
            // Emptied after reading, so each call returns only what was printed since the last
            // one.
            printed.reset();
        }
        return hex(bytes);
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // Each byte becomes two uppercase hex digits and a space, and the trailing space is
            // trimmed; a two-byte JPEG start gives "FF D8".
            hex.append(String.format("%02X ", b));
        }
        return hex.toString().trim();
    }

    /** Bytes as printedHex shows them: ints are single bytes, strings their GBK bytes. */
    private static String hex(Object... parts) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (Object part : parts) {
            // An Integer is cut to its low byte, so 204 becomes CC. A String is encoded as GBK,
            // which must match the bytes the app writes for text for the expectations to hold.
            bytes.writeBytes(part instanceof String ? ((String) part).getBytes(Charset.forName("GBK")) : new byte[]{((Integer) part).byteValue()});
        }
        return hex(bytes.toByteArray());
    }

    private MainNoX5Activity mainWithSavedPrinter(String address) {
        // Written with commit, so the address is stored before main() starts. The main screen then
        // connects to the saved printer by itself, and waitFor waits for that.
        app().getSharedPreferences(LingDianPrintConstant.cLingDianSettingFileName, 0).edit()
                .putString(LingDianPrintConstant.cBTPrinterDeviceAddrees, address).commit();
        MainNoX5Activity main = main();
        waitFor("the saved printer connected", BlueToothPrintManagerThread::isConnected);
        return main;
    }

    private void printFromPage(String markup, String orderId) {
        // printFromPage expects success: it waits for the page callback carrying the order id and
        // "true".
        page().printText(markup, orderId);
        pageTold(orderId, true);
    }

    private static void pageTold(String orderId, boolean printed) {
        // The boolean is written into the expected callback as true or false, and the wait ends
        // only when the last loaded URL matches exactly.
        waitFor("the page told", () -> ("javascript:appback.getPrintInfo('" + orderId + "','" + printed + "')").equals(lastPageUrl()));
    }

    @Test
    public void pageMarkupPrintsEachTagsBytesAndThePageHearsBack() {
        mainWithSavedPrinter(MPT);
        // A device with no Bluetooth name set is reported to the page by this fixed text.
        assertEquals("未知设备", page().currentConnectedBTPrinter());
        // Every job starts with the same four bytes and ends with four CR LF pairs. Each size or
        // bold tag puts a mode before its text and resets it after, and dividing prints 32 dashes.
        // joint puts ten asterisks on each side of its text. An unknown tag's text is still
        // printed after the same three bytes that left sends, and text after the last tag is not
        // printed.
        printFromPage("<dh>1</dh><dw>2</dw><dwh>3</dwh><dividing/><left>4</left><right>5</right><middle>6</middle>"
                + "<bold>7</bold><joint>8</joint><nosuchtag>9<br/>after the last tag", "o1");
        assertEquals(hex(0x1B, 0x40, 0x1C, 0x26, 0x1D, 0x21, 0x01, "1", 0x1D, 0x21, 0x00, 0x1D, 0x21, 0x10, "2", 0x1D, 0x21, 0x00,
                0x1D, 0x21, 0x11, "3", 0x1D, 0x21, 0x00, "--------------------------------", 0x1B, 0x61, 0x00, "4",
                0x1B, 0x61, 0x02, "5", 0x1B, 0x61, 0x01, "6", 0x1B, 0x45, 0x01, "7", 0x1B, 0x45, 0x00,
                0x1B, 0x61, 0x01, "**********", "8", "**********", 0x0D, 0x0A, 0x1B, 0x61, 0x00, "9", 0x0D, 0x0A,
                0x0D, 0x0A, 0x0D, 0x0A, 0x0D, 0x0A), printedHex());

        // Nine dividers in a row give 9 × 32 = 288 dashes with no break between them.
        printFromPage("<dividing/>".repeat(9) + "<br/>", "o1b");
        assertEquals(hex(0x1B, 0x40, 0x1C, 0x26, "-".repeat(288), 0x0D, 0x0A, 0x0D, 0x0A, 0x0D, 0x0A, 0x0D, 0x0A), printedHex());
    }

    @Test
    public void tableRowWrapsItsFirstCellAndPlacesNumberAndTextCells() {
        mainWithSavedPrinter(MPT);
        // With td30, the 26 letters of the first cell wrap into lines of four characters, seven
        // lines ending with "YZ". The other two cells are printed on the fourth of those lines,
        // each after a three-byte positioning command with the values 126 and 204.
        printFromPage("<tr><td30>ABCDEFGHIJKLMNOPQRSTUVWXYZ</td><td20>2</td><td20>ab</td></tr>", "o2");
        assertEquals(hex(0x1B, 0x40, 0x1C, 0x26, 0x1B, 0x61, 0x00, "ABCD", 0x0D, 0x0A, "EFGH", 0x0D, 0x0A, "IJKL", 0x0D, 0x0A, "MNOP",
                0x1B, 0x24, 126, 0, "2", 0x1B, 0x24, 204, 0, "ab",
                0x0D, 0x0A, "QRST", 0x0D, 0x0A, "UVWX", 0x0D, 0x0A, "YZ", 0x0D, 0x0A, 0x0D, 0x0A, 0x0D, 0x0A, 0x0D, 0x0A), printedHex());
    }

    @Test
    public void markupThatCantBeLaidOutAndALostStreamReportPrintsAsFailed() throws IOException {
        mainWithSavedPrinter(MPT);
        // A td5 cell is too narrow for its text, so the job is reported to the page as not
        // printed.
        page().printText("<tr><td5>AB</td></tr>", "o2");
        pageTold("o2", false);
        // Once the sink is closed, writes to the link fail. Each of the next two jobs is reported
        // as not printed rather than left unanswered.
        shadowOf(printerSocket()).getOutputStreamSink().close();
        page().printText("<br/>", "o3");
        pageTold("o3", false);
        page().printText("<br/>", "o4");
        pageTold("o4", false);
    }

    @Test
    public void quittingThePrintThreadClosesThePrinterLink() throws IOException {
        mainWithSavedPrinter(MPT);
        // quitThread alone closes the link, seen both by the manager's state and by the socket
        // itself.
        BlueToothPrintManagerThread.quitThread();
        waitFor("the link closed", () -> !BlueToothPrintManagerThread.isConnected());
        assertFalse(printerSocket().isConnected());
    }

    @Test
    public void requestsSentBeforeThePrintThreadRunsAreAllAnswered() {
        // Two connect requests are sent straight after getInstance, before the thread may be
        // running its loop. Both must be answered on the subscriber, each with what 5.
        shadowOf(adapter).setEnabled(true);
        List<Integer> replies = new CopyOnWriteArrayList<>();
        Handler subscriber = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                replies.add(msg.what);
            }
        };
        BlueToothPrintManagerThread.addSubscribeHandler(subscriber);
        BlueToothPrintManagerThread thread = BlueToothPrintManagerThread.getInstance();
        for (int i = 0; i < 2; i++) {
            Message connect = Message.obtain();
            connect.what = LingDianPrintConstant.cConnectBTPrinter;
            connect.getData().putString("address", MPT);
            thread.sendMsg(connect);
        }
        waitFor("both answered", () -> replies.size() == 2);
        // The subscriber is removed so it is not called after this test.
        BlueToothPrintManagerThread.delSubscribeHandler(subscriber);
        assertEquals(Arrays.asList(5, 5), replies);
    }

    @Test
    public void notConnectedAsksToConnectAndOpensThePrinterManager() {
        MainNoX5Activity main = main();
        // With no printer connected, a print job shows a dialog with the not-connected message
        // instead of writing.
        page().printText("<br/>", "o5");
        idle();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(LingDianPrintConstant.cNotConnectBTPrinter, shadowOf(ask).getMessage().toString());
        allStarted(main);
        // Its positive button opens the printer manager; startBa below opens the same screen
        // directly from the page.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(LingDianBTPrinterManagerActivity.class.getName(), next(main).getComponent().getClassName());
        page().startBa();
        idle();
        assertEquals(LingDianBTPrinterManagerActivity.class.getName(), next(main).getComponent().getClassName());
    }

    @Test
    public void managerFindsPrintersConnectsThePickedOneRemembersItAndAsksBeforeSwitching() {
        BluetoothDevice mpt = adapter.getRemoteDevice(MPT);
        shadowOf(mpt).setName("MPT-II");
        BluetoothDevice gp = adapter.getRemoteDevice(GPRINTER);
        shadowOf(gp).setName("GP-58");
        // Only the first printer is bonded; the second is found later by a discovery broadcast.
        // The list stays empty until search is clicked, which turns the adapter on and lists
        // bonded devices as "name\naddress".
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(Arrays.asList(mpt)));
        main();
        LingDianBTPrinterManagerActivity manager = start(LingDianBTPrinterManagerActivity.class, null);
        ListView list = manager.findViewById(R.id.printer_list);
        assertEquals(0, list.getAdapter().getCount());
        manager.findViewById(R.id.search_btn).performClick();
        assertTrue(adapter.isEnabled());
        assertEquals("MPT-II\n" + MPT, list.getAdapter().getItem(0));
        // A found device is added to the list after the bonded one.
        app().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, gp));
        idle();
        assertEquals("GP-58\n" + GPRINTER, list.getAdapter().getItem(1));

        // Picking a row shows the connecting hint at once and the success hint when the thread has
        // connected. The address is then saved in the print settings file and the page sees the
        // device's name.
        shadowOf(list).performItemClick(0);
        TextView hint = manager.findViewById(R.id.hint_tv);
        assertEquals(LingDianPrintConstant.cHintConnnecting, hint.getText().toString());
        waitFor("the printer connected", () -> LingDianPrintConstant.cBTPrinterConnectSuccess.equals(hint.getText().toString()));
        assertEquals(MPT, app().getSharedPreferences(LingDianPrintConstant.cLingDianSettingFileName, 0)
                .getString(LingDianPrintConstant.cBTPrinterDeviceAddrees, null));
        assertEquals("MPT蓝牙打印机", page().currentConnectedBTPrinter());

        // Picking a different printer while one is connected shows a dialog instead of switching.
        shadowOf(list).performItemClick(1);
        assertEquals(LingDianPrintConstant.cHintConnectedOtherPrinter, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aPrinterThatRefusesShowsTheFailHint() throws IOException {
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice(GPRINTER)));
        // Closing the printer end before the connect makes it fail, so the manager shows the fail
        // hint and the link stays down.
        printerSocket().close();
        LingDianBTPrinterManagerActivity manager = start(LingDianBTPrinterManagerActivity.class, null);
        shadowOf((ListView) manager.findViewById(R.id.printer_list)).performItemClick(0);
        TextView hint = manager.findViewById(R.id.hint_tv);
        waitFor("the connect failed", () -> LingDianPrintConstant.cBTPrinterConnectFail.equals(hint.getText().toString()));
        assertFalse(BlueToothPrintManagerThread.isConnected());
    }

    @Test
    public void aDroppedLinkReconnectsToTheSamePrinter() {
        mainWithSavedPrinter(GPRINTER);
        // A disconnect broadcast for the connected device drops the link.
        app().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(GPRINTER)));
        waitFor("the link dropped", () -> !BlueToothPrintManagerThread.isConnected());
        // The device shadows are reset, and the app then reconnects to the same address by itself.
        ShadowBluetoothDevice.reset();
        waitFor("the printer reconnected", BlueToothPrintManagerThread::isConnected);
        assertEquals("佳博蓝牙打印机", page().currentConnectedBTPrinter());
    }

    @Test
    public void orderPushPrintsTheOrderAndReportsBackAndACancelPushPrintsTheCancelSlip() throws Exception {
        // TestServer answers the three print endpoints; the markup to print arrives in the data
        // field of a reply with code 1000.
        server.answer("/index/OrderPrint/getBluePrinterHtml", "{\"code\":1000,\"data\":\"<bold>A1</bold><br/>\"}")
                .answer("/index/orderPrint/printerBack", "{}")
                .answer("/index/OrderPrint/getCancelBluetoothPrinterHtml", "{\"code\":1000,\"data\":\"<middle>X</middle><br/>\"}");
        mainWithSavedPrinter(MPT);
        // An ORDER_P push with is_blue_printer true fetches that order's markup by order_id,
        // prints it and posts order_id with state=2 to printerBack.
        push("NOTIFICATION_RECEIVED", "EXTRA", "{\"event\":\"ORDER_P\",\"is_blue_printer\":true,\"is_cancel_print\":false,\"order_id\":\"88\"}");
        waitFor("the print reported", () -> server.requested("/index/orderPrint/printerBack"));
        // The space after 88 in the request line keeps a longer id such as 880 from passing.
        assertTrue(server.request("/index/OrderPrint/getBluePrinterHtml").getRequestLine().contains("?order_id=88 "));
        assertEquals("order_id=88&state=2", server.request("/index/orderPrint/printerBack").getBody().readUtf8());
        assertEquals(hex(0x1B, 0x40, 0x1C, 0x26, 0x1B, 0x45, 0x01, "A1", 0x1B, 0x45, 0x00, 0x0D, 0x0A, 0x0D, 0x0A, 0x0D, 0x0A, 0x0D, 0x0A), printedHex());

        // A cancel push with is_cancel_print prints the cancel markup; no report is awaited, so
        // the wait is for bytes to arrive.
        push("NOTIFICATION_RECEIVED", "EXTRA", "{\"event\":\"ORDER_C\",\"is_cancel_print\":true,\"order_id\":\"89\"}");
        waitFor("the cancel slip printed", () -> printed.size() > 0);
        assertEquals(hex(0x1B, 0x40, 0x1C, 0x26, 0x1B, 0x61, 0x01, "X", 0x0D, 0x0A, 0x0D, 0x0A, 0x0D, 0x0A, 0x0D, 0x0A), printedHex());
    }

    @Test
    public void imageWithTextPrintsTheImageRowsBetweenItsCommands() throws Exception {
        // LingDianPrint is built on a main screen whose saved printer is already connected, so its
        // jobs go straight to the link.
        LingDianPrint print = new LingDianPrint(mainWithSavedPrinter(MPT));
        Bitmap dot = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        dot.eraseColor(Color.BLACK);
        // An image job writes these fixed bytes first, then one image row command per band of the
        // picture, then the caption as a text job, then the feed bytes.
        String wake = hex(0, 0, 0, 0, 0, 0, 0, 0, 0x1B, 0x40, 0x1B, 0x33, 0x00, 0x1B, 0x61, 0x31);
        String rows = hex(0x1B, 0x2A, 33, 1, 0, 0x80, 0, 0, 0x0A, 0x1D, 0x4C, 0x1F, 0x00);
        String feed = hex(0x0D, 0x0A, 0x0D, 0x0A, 0x0D, 0x0A, 0x0D, 0x0A, 0x1D, 0x4C, 0x1F, 0x00);
        // A 60-character caption is printed in one piece, with no wrapping.
        String caption = "欢迎".repeat(30);
        print.sendMessage(dot, caption);
        assertEquals(wake + " " + rows + " " + hex(0x1B, 0x40, 0x1C, 0x26, 0x1B, 0x61, 0x01, caption) + " " + feed, printedHex());
        // sendMessageUp prints its header first: the first line as text, and the line after the
        // newline after an extra three-byte mode command. Then the image and caption follow as in
        // sendMessage.
        print.sendMessageUp(dot, "谢谢", "小店\n订单12");
        assertEquals(hex(0x1B, 0x40, 0x1C, 0x26, 0x1B, 0x61, 0x01, "小店", 0x0D, 0x0A, 0x1D, 0x21, 0x11, "订单12", 0x0D, 0x0A)
                + " " + wake + " " + rows + " " + hex(0x1B, 0x40, 0x1C, 0x26, 0x1B, 0x61, 0x01, "谢谢") + " " + feed, printedHex());
        // getBitmapByte encodes the bitmap as JPEG, whose data starts with FF D8.
        assertEquals("FF D8", hex(Arrays.copyOf(print.getBitmapByte(dot), 2)));
    }

    @Test
    public void imageRowsPrintDarkOpaquePixelsAsTwentyFourDotColumns() {
        // A 2 × 25 image needs two bands of 24 dots, and each column gives three bytes with the
        // band's top dot as 0x80 of the first. In band one, column 0 is 80 00 00 for black at row
        // 0, and column 1 is 00 00 01 for dark grey at row 23. The light grey and transparent
        // pixels print nothing. Band two holds only row 24, so column 0 is again 80 00 00.
        Bitmap image = Bitmap.createBitmap(2, 25, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.WHITE);
        image.setPixel(0, 0, Color.BLACK);
        image.setPixel(1, 0, Color.LTGRAY);
        image.setPixel(1, 1, Color.TRANSPARENT);
        image.setPixel(1, 23, Color.DKGRAY);
        image.setPixel(0, 24, Color.BLACK);
        assertEquals(hex(0x1B, 0x2A, 33, 2, 0, 0x80, 0, 0, 0, 0, 0x01, 0x0A, 0x1B, 0x2A, 33, 2, 0, 0x80, 0, 0, 0, 0, 0, 0x0A),
                hex(PicFromPrintUtils.draw2PxPoint(image)));
    }
}
