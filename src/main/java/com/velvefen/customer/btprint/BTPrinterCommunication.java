/*
 * Turns a small tag markup into printer command bytes and writes them to a Bluetooth printer over
 * an RFCOMM socket. connect opens the socket and its two streams, which are static and so shared
 * by every instance. parseText walks the tags and the text between them, fills a byte buffer and
 * passes it to sendPrintData. sendPrintData writes the buffer and posts a 200 or 300 message,
 * which the handler turns into a success or failure call to an activity, carrying the caller's id.
 * A job sent before a successful connect, or after disconnect has cleared the streams, is reported
 * as failed.
 */
package com.velvefen.customer.btprint;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.velvefen.customer.activities.MainNoX5Activity;
import com.velvefen.customer.activities.MainX5Activity;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class BTPrinterCommunication {

    /**
     * The standard Serial Port Profile UUID, so the socket opened in connect is a serial channel
     * to the printer.
     */
    private static final UUID mUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");	//蓝牙打印机UUID
    /**
     * Static, so one printer link is shared by all instances; connect replaces it and disconnect
     * clears it to null.
     */
    private static BluetoothSocket mBTSocket = null;
    private static DataOutputStream mOutputStream = null;
    private static DataInputStream mInputStream = null;
    /**
     * Maps the trimmed text between '<' and '>' to the command numbers that parseText switches on;
     * the constructor fills it once through initMap.
     */
    private Map<String, Integer> mMap = new HashMap<>();

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this object, so
     * result calls run on that thread and not on the one doing the printing.
     */
    Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what){
                // 200 reports a sent job and 300 a failed one (no stream, a failed write or markup
                // that can't be laid out); arg1 is the caller's id, passed back unchanged. The
                // activity receiving it depends on the SDK level.
                case 200:
                    // success
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                        MainNoX5Activity.sendPrintResult(true, msg.arg1);
                    }else{
                        MainX5Activity.sendPrintResult(true, msg.arg1);
                    }
                    break;
                case 300:
                    // failure
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                        MainNoX5Activity.sendPrintResult(false, msg.arg1);
                    }else{
                        MainX5Activity.sendPrintResult(false, msg.arg1);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    public BTPrinterCommunication(){
        initMap();
    }

    /**
     * 连接远程蓝牙打印机
     *
     * @param address 蓝牙打印机地址
     * @return 是否成功
     */
    public synchronized boolean connect(String address)
    {
        // Returns false at once when the device has no Bluetooth adapter; any exception while
        // connecting or opening the streams closes everything through disconnect and also returns
        // false.
        boolean retValue = true;
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
                .getDefaultAdapter();
        if (mBluetoothAdapter == null)
        {
            return false;
        }

        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        try
        {
            mBTSocket = device.createRfcommSocketToServiceRecord(mUuid);
        }
        catch (IOException e1)
        {
        }
        // Discovery is cancelled before connecting because an ongoing scan slows an RFCOMM
        // connect.
        mBluetoothAdapter.cancelDiscovery();

        try
        {
            // Blocks the calling thread until the link is made or the attempt fails.
            mBTSocket.connect();
            mOutputStream = new DataOutputStream(
                    mBTSocket.getOutputStream());
            mInputStream = new DataInputStream(mBTSocket.getInputStream());
        }
        catch (Exception e)
        {
            retValue = false;
            disconnect();
        }

        return retValue;
    }

    public void disconnect()
    {
        // Closes the input stream, then the output stream, then the socket, nulling each, so that
        // sendPrintData afterwards sees no stream; with nothing open it does nothing.
        try
        {
            if (mInputStream != null)
            {
                mInputStream.close();
                mInputStream = null;
            }
            if (mOutputStream != null)
            {
                mOutputStream.close();
                mOutputStream = null;
            }
            if (mBTSocket != null)
            {
                mBTSocket.close();
                mBTSocket = null;
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * arg1 is not interpreted here; it only travels into the result message.
     */
    public void sendPrintData(byte[] data, int arg1)
    {
        if (mOutputStream != null)
        {
            try
            {
                Log.d("data", data.toString());
                // The whole buffer is written and flushed before the success message, so 200 means
                // the bytes left the stream, not that the printer has finished.
                mOutputStream.write(data, 0, data.length);
                mOutputStream.flush();

                // sendmessage to app
                Message msg = new Message();
                msg.what = 200;
                msg.arg1 = arg1;
                mHandler.sendMessage(msg);
            }
            catch (IOException e)
            {
                // A write failure drops the link and reports the job as failed.
                disconnect();
                mHandler.sendMessage(mHandler.obtainMessage(300, arg1, 0));
            }
        }
        else
        {
            // With no open stream, because connect never succeeded or the link was dropped,
            // failure is reported at once and no write is tried.
            Message msg = new Message();
            msg.what = 300;
            msg.arg1 = arg1;
            mHandler.sendMessage(msg);
        }
    }

    public void parseText(String message, int arg1){
        // Each tag or text byte of the message gives at most three bytes (the divider, a wrapped
        // table line's CR LF), and 128 more cover the init and end bytes.
        byte[] bs = new byte[message.getBytes().length * 3 + 128] ;
        try {
            // pos is the next free index in bs; it only moves forward, and its final value is the
            // length that gets sent.
            int pos = 0;
            // 开始位置
            int start = message.indexOf('<');

            // Text with no '<' returns here without sending anything and without any result
            // message.
            if(start == -1){
                return;
            }
            // 表格：行内首个单元格的文字待折行处理
            boolean table = false;
            // 当前单元格左侧已累计的宽度
            int countIn = 0;
            // 待在 /tr 时补打的剩余行数
            int countNumberIn = 0;
            // 当前单元格宽度
            int tempNumber = 0;
            // 待在 /tr 时补打的剩余文字
            String tempStr = null;
            // 每行可容纳的字符数
            int lineLen = 0;
            // 下一段文字是否需要定位
            int mm = 0;
            // 打印初始化
            bs[pos++] = 0x1B;
            bs[pos++] = 0x40;
            //取消中文打印，再打印中文之前先要调用
            bs[pos++] = 0x1C;
            bs[pos++] = 0x26;
            // Each pass handles one tag and then the text up to the next '<'; any text after the
            // last tag is never printed.
            while(true){
                // 结束位置
                int end = message.indexOf('>', start + 1);
                // 当没有结束,直接跳出
                if(end == -1){
                    break;
                }
                // 100 matches no case, so a td tag or an unknown tag writes no command bytes.
                int cmd = 100;
                // 类型
                String str = message.substring(start + 1, end).trim();
                // 判断是否有属性
                if(str.length() > 1 && str.substring(0, 2).equals("td")){
                    try{
                        tempNumber = Integer.parseInt(str.substring(2));
                    }catch (Exception e){
                        tempNumber = 50;
                    }
                    // 非首个单元格需要定位，首个单元格以自身宽度作为累计宽度
                    if(!table){
                        mm = 1;
                    }else{
                        countIn = tempNumber;
                    }
                }
                // 判断是否存在
                else if(str.length() > 0){
                    try{
                        // For an unknown tag, get returns null and unboxing it throws; the empty
                        // catch swallows that and leaves cmd at 100.
                        cmd = mMap.get(str);
                    }catch (Exception ex){
                    }
                }
                int count;
                switch (cmd){
                    // dh
                    case 1:
                        bs[pos++] = 0x1D;
                        bs[pos++] = 0x21;
                        bs[pos++] = 0x01;
                        break;
                    //dw
                    case 2:
                        bs[pos++] = 0x1D;
                        bs[pos++] = 0x21;
                        bs[pos++] = 0x10;
                        break;
                    //dwh
                    case 3:
                        bs[pos++] = 0x1D;
                        bs[pos++] = 0x21;
                        bs[pos++] = 0x11;
                        break;
                    // ---------
                    case 4:
                        // The divider is a fixed run of 32 dashes and writes no line break of its
                        // own.
                        byte[] bt = "--------------------------------".getBytes("GBK");
                        count = bt.length;
                        for(int i = 0; i < count; i++){
                            bs[pos++] = bt[i];
                        }
                        break;
                    // left
                    case 5:
                        bs[pos++] = 0x1B;
                        bs[pos++] = 0x61;
                        bs[pos++] = 0x00;
                        break;
                    // right
                    case 6:
                        bs[pos++] = 0x1B;
                        bs[pos++] = 0x61;
                        bs[pos++] = 0x02;
                        break;
                    // middle
                    case 7:
                        bs[pos++] = 0x1B;
                        bs[pos++] = 0x61;
                        bs[pos++] = 0x01;
                        break;
                    // b 加粗
                    case 8:
                        bs[pos++] = 0x1b;
                        bs[pos++] = 0x45;
                        bs[pos++] = 0x01;
                        break;
                    // br/
                    case 9:
                        bs[pos++] = 0x0D;
                        bs[pos++] = 0x0A;
                        break;
                    // 打印**********
                    case 10:
                        // joint centres the line before its stars, so text after it stays centred
                        // until another alignment tag.
                        bs[pos++] = 0x1B;
                        bs[pos++] = 0x61;
                        bs[pos++] = 0x01;
                        byte[] bt1 = "**********".getBytes("GBK");
                        count = bt1.length;
                        for(int i = 0; i < count; i++){
                            bs[pos++] = bt1[i];
                        }
                        break;
                    // / dh
                    case 11:
                        // / dw
                    case 12:
                        // / dwh
                    case 13:
                        // 29 and 33 are the same bytes as 0x1D 0x21 above; the third byte 0 undoes
                        // the size set by dh, dw or dwh.
                        bs[pos++] = 29;
                        bs[pos++] = 33;
                        bs[pos++] = 0x00;
                        break;
                    // / left
                    case 14:
                        // / right
                    case 15:
                        // / middle
                    case 16:
                        // Closing an alignment tag writes nothing, so the alignment holds until
                        // the next left, right, middle, tr or /joint.
                        break;
                    // / 加粗
                    case 17:
                        bs[pos++] = 0x1b;
                        bs[pos++] = 0x45;
                        bs[pos++] = 0x00;
                        break;
                    // tr
                    case 18:
                        // A row starts left-aligned, and table marks the next text as the first
                        // cell's, which may be wrapped.
                        bs[pos++] = 0x1B;
                        bs[pos++] = 0x61;
                        bs[pos++] = 0x00;
                        table = true;
                        break;
                    // / tr
                    case 19:
                        // Ends the row's line, then prints the first cell's leftover lines one per
                        // line: every line but the last takes lineLen characters from tempStr, and
                        // the last takes whatever remains. All row state then resets for the next
                        // tr.
                        bs[pos++] = 13;
                        bs[pos++] = 10;
                        while(countNumberIn > 0){
                            byte[] by = tempStr.getBytes("GBK");
                            if(countNumberIn > 1){
                                by = tempStr.substring(0, lineLen).getBytes("GBK");
                                tempStr = tempStr.substring(lineLen);
                            }
                            int len = by.length;
                            for(int i = 0; i < len; i++){
                                bs[pos++] = by[i];
                            }
                            bs[pos++] = 13;
                            bs[pos++] = 10;
                            countNumberIn--;
                        }
                        tempStr = null;
                        lineLen = 0;
                        countIn = 0;
                        countNumberIn = 0;
                        break;
                    // / td
                    case 21:
                        break;
                    // 打印**********
                    case 22:
                        // /joint prints the closing stars on their own line and returns to left
                        // alignment, undoing the centring set by joint.
                        byte[] bt3 = "**********".getBytes("GBK");
                        count = bt3.length;
                        for(int i = 0; i < count; i++){
                            bs[pos++] = bt3[i];
                        }
                        bs[pos++] = 13;
                        bs[pos++] = 10;
                        bs[pos++] = 0x1B;
                        bs[pos++] = 0x61;
                        bs[pos++] = 0x00;
                        break;
                    default:
                        break;
                }
                start = message.indexOf('<', end + 1);
                if(start == -1){
                    break;
                }

                str = message.substring(end + 1, start).trim();
                // Whitespace-only text is skipped without clearing mm, so the pending positioning
                // carries over to the next non-empty text.
                if(str.length() == 0){
                    continue;
                }
                byte[] by = str.getBytes("GBK");
                // Later cells are placed with an absolute position command: the cell's left edge
                // (countIn times 3.84, rounded down to a multiple of 24) plus half the cell's free
                // space. With countIn 50, tempNumber 25 and text ab this is 192 plus (4 - 2) * 24
                // / 2 = 24, giving 216. Numeric text counts 12 per character instead, so 12.5
                // gives (8 - 4) * 12 / 2 = 24, also 216.
                if(mm == 1){
                    bs[pos++] = 0x1B;
                    bs[pos++] = 0x24;
                    if(isNumber(str)){
                        mm = ((int)(tempNumber * 3.84) / 12 - str.length()) * 12 / 2 + (int)((double)(countIn * 3.84) / 24) * 24;
                    }else{
                        mm = (int)((double)(countIn * 3.84) / 24) * 24 + ((int)(tempNumber * 3.84) / 24 - str.length()) * 24 / 2;
                    }
                    // countIn grows by this cell's width, so the next cell starts after it.
                    countIn += tempNumber;
                    // The position goes out low byte first, then high byte: 216 gives 216, 0 and
                    // 300 gives 44, 1.
                    bs[pos++] = (byte)(mm % 256 & 0xff);
                    bs[pos++] = (byte)(mm / 256 & 0xff);
                    mm = 0;
                }
                if(table){
                    // Characters per line in the first cell, at 24 dots per char; a width under 7
                    // gives 0 and the division on the next line throws, so the print fails.
                    lineLen = (int)((double)(tempNumber * 3.84) / 24);
                    int len = str.length();
                    count = (len + lineLen - 1) / lineLen;
                    // Long first-cell text is split so that one of its lines sits on the row
                    // itself. co lines print above it now, the line in by prints alongside the
                    // other cells, and countNumberIn lines print at /tr. E.g. 30 characters with
                    // lineLen 8 give count 4, co 1 and countNumberIn 2: characters 0-7 go above,
                    // 8-15 on the row, and 16-23 and 24-29 below.
                    if(count > 1){
                        by = str.substring(0, lineLen).getBytes("GBK");
                        int co = (count - 1) / 2;
                        countNumberIn = count - (co + 1);
                        while(co > 0){
                            int l = by.length;
                            for(int j = 0; j < l; j++){
                                bs[pos++] = by[j];
                            }
                            bs[pos++] = 13;
                            bs[pos++] = 10;
                            co--;
                            str = str.substring(lineLen);
                            by = str.substring(0, lineLen).getBytes("GBK");
                        }
                        // 剩余部分在 /tr 时打印
                        tempStr = str.substring(lineLen);
                    }else{
                        countNumberIn = 0;
                    }
                    // Only the first text after tr is treated as the first cell; clearing table
                    // makes later td tags position their text instead.
                    table = false;
                }
                int l = by.length;
                for(int j = 0; j < l; j++){
                    bs[pos++] = by[j];
                }
            }

            // Three line feeds follow the last content, then the buffer is cut to pos bytes and
            // sent.
            bs[pos++] = 13;
            bs[pos++] = 10;
            bs[pos++] = 13;
            bs[pos++] = 10;
            bs[pos++] = 13;
            bs[pos++] = 10;
            sendPrintData(Arrays.copyOf(bs, pos), arg1);

        }catch (Exception e){
            // Any exception while building the bytes reports failure with the caller's id, and
            // nothing is sent.
            mHandler.sendMessage(mHandler.obtainMessage(300, arg1, 0));
        }
    }


    // 判断是否是数
    private boolean isNumber(String str) {
        // Empty text returns false; parseText never passes empty text here, because it skips empty
        // text first.
        int len = str.length();
        if (str == null || len == 0)
            return false;
        for (int i = 0; i < len; i++) {
            char chr = str.charAt(i);
            // Because && binds before ||, this rejects anything above '9', and anything below '0'
            // but '-' and '.'.
            if (chr > '9' || chr < '0' && chr != '-' && chr != '.') {
                return false;
            }
        }
        return true;
    }

    private void initMap(){
        // Keys must match the trimmed tag text exactly and are case-sensitive; dividing/ and br/
        // keep their slash because they have no closing tag.
        mMap.put("dh", 1);
        mMap.put("dw", 2);
        mMap.put("dwh", 3);
        mMap.put("dividing/", 4);
        mMap.put("left", 5);
        mMap.put("right", 6);
        mMap.put("middle", 7);
        mMap.put("bold", 8);
        mMap.put("br/", 9);
        mMap.put("joint", 10);
        mMap.put("/dh", 11);
        mMap.put("/dw", 12);
        mMap.put("/dwh", 13);
        mMap.put("/left", 14);
        mMap.put("/right", 15);
        mMap.put("/middle", 16);
        mMap.put("/bold", 17);
        mMap.put("tr", 18);
        mMap.put("/tr", 19);
        mMap.put("td", 20);
        mMap.put("/td", 21);
        mMap.put("/joint", 22);

    }


}
