/*
 * Sends a PJL file to a printer's raw port over a non-blocking socket channel and reports the
 * outcome as a RawStatus. sendData connects to the address and raw port from the printer info,
 * switches the channel to non-blocking mode and hands it to sendDataToPrinterRAW. That method
 * reads the file in 32-byte chunks and writes each one once a selector reports the channel
 * writable. A missing file maps to INVALID_FILE_ERROR and any other exception to
 * PRINT_FAILER_ERROR; the channel is closed on every path out of the try.
 */
package jp.co.welrirel.printsystem.sharpprintserviceplugin.network;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;

import jp.co.welrirel.printsystem.sharpprintserviceplugin.models.SpspPrinterInfo;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.utils.LogUtil;

public class RawClient {
    private final static String TAG = "RawClient";

    public RawStatus sendData(SpspPrinterInfo printerInfo, File pjlFile){
        RawStatus ret = null;
        SocketChannel channel = null;
        InetAddress destIpAddr=printerInfo.getInetAddress();
        int rawPort = Integer.parseInt(printerInfo.getRawPort());
        LogUtil.d(TAG, "sendData IP Address:" + destIpAddr.getHostAddress());
        LogUtil.d(TAG, "sendData Port:" + rawPort);
        try {
            // SocketChannel.open with an address connects in blocking mode, so this returns only
            // once the connection is made or has failed.
            channel = SocketChannel.open(
                    new InetSocketAddress(destIpAddr, rawPort));
            // Non-blocking mode is required before the channel can be registered with a Selector
            // in sendDataToPrinterRAW.
            channel.configureBlocking(false);
            LogUtil.d(TAG, "sendData:Socket Open Success");
            ret = sendDataToPrinterRAW(channel, pjlFile);
        } catch (FileNotFoundException e) {
            // pjl file not found
            ret = RawStatus.INVALID_FILE_ERROR;
        } catch (Exception e) {
            // Print Failer
            ret = RawStatus.PRINT_FAILER_ERROR;
        } finally {
            // Closing the channel also cancels its selection key; a close failure is ignored so
            // the status already chosen is still returned.
            if(channel != null) {
                try {
                    channel.close();
                } catch (IOException e) {
                    // 切断失敗してもどうしようもないので無視
                }
            }
        }
        return ret;
    }

    /**
     * Returns SUCCESS unless a select waits 60 seconds with nothing ready (TIMEOUT_ERROR) or the
     * selected key is not writable (ILLEGALSTATE_ERROR); I/O exceptions go up to sendData.
     */
    private RawStatus sendDataToPrinterRAW(SocketChannel channel, File pjlFile)
            throws Exception {
        FileInputStream pjlData = null;
        // Opened outside the try so the finally can close it on every path; only the print channel
        // is registered on it, so a select yields at most that one key.
        Selector sel = Selector.open();
        RawStatus ret = RawStatus.SUCCESS;
        try {
            // Selector
            channel.register(sel, SelectionKey.OP_WRITE);
            LogUtil.d(TAG, "sendDataToPrinterRAW:Selector Open Success");
            // A 100-byte file is read as 32, 32, 32 and 4 bytes, and len bounds each write so
            // stale bytes left from the previous chunk are never sent.
            byte[] data = new byte[32];
            int len = -1;
            // Open pjl file
            pjlData = new FileInputStream(pjlFile);
            LogUtil.d(TAG, "sendDataToPrinterRAW:PJL File Open Success");

            // Transfer Start
            while ((len = pjlData.read(data)) != -1) {
                // Blocks up to 60 seconds for the channel to become writable and returns 0 on
                // timeout, which ends the transfer with the rest of the file unsent.
                if (sel.select(60000L) <= 0) {
                    // Timeout
                    ret = RawStatus.TIMEOUT_ERROR;
                    break;
                }
                // UpDate Selected Key
                Set<SelectionKey> selKeySet = sel.selectedKeys();
                // Unregister the handled key.
                for (Iterator<SelectionKey> it = selKeySet.iterator(); it.hasNext();) {
                    SelectionKey key = it.next();
                    // The key must leave the selected set so the next select counts it again; a
                    // key left there can make select return 0 and look like a timeout.
                    it.remove();

                    // Write PJL File Data
                    if (key.isWritable() && key.isValid()) {
                        SocketChannel socketChannel = (SocketChannel) key.channel();
                        ByteBuffer buffAr = ByteBuffer.wrap(data, 0, len);
                        socketChannel.write(buffAr);
                        // A full send buffer takes only part of the chunk; the rest is written as
                        // soon as the channel is writable again, within the same timeout.
                        while (buffAr.hasRemaining()) {
                            if (sel.select(60000L) <= 0) {
                                ret = RawStatus.TIMEOUT_ERROR;
                                break;
                            }
                            // Cleared for the same reason, so each retry select reports the key
                            // afresh.
                            sel.selectedKeys().clear();
                            socketChannel.write(buffAr);
                        }

                        // The chunk is written; the next chunk waits for the next select.
                        break;
                    } else {
                        //Unknown
                        if (!it.hasNext()) {
                            // With a single registered channel, a key that is not both writable
                            // and valid and is the last in the set ends the transfer.
                            ret = RawStatus.ILLEGALSTATE_ERROR;
                            break;
                        }
                    }
                }
                // Any error status from the key loop stops reading further chunks.
                if (ret != RawStatus.SUCCESS) {
                    break;
                }
            }
        } finally {
            // Release pjl file
            try {
                if (pjlData != null) {
                    pjlData.close();
                }
            } catch (IOException e) {
                // 切断失敗してもどうしようもないので無視
            }
            // Selector Close
            sel.close();
        }
        if (ret == RawStatus.SUCCESS) {
            LogUtil.d(TAG, "sendDataToPrinterRAW:Transfer Success");
        }
        return ret;
    }
}
