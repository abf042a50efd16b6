package jp.co.welrirel.printsystem.sharpprintserviceplugin.network;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;

import jp.co.welrirel.printsystem.sharpprintserviceplugin.models.SpspPrinterInfo;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.utils.LogUtil;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/**
 * Sends a PJL file to a printer over anonymous FTP and turns every outcome into an FtpStatus
 * rather than throwing.
 */
public class FtpClient {
    private static final String TAG = "FtpClient";

    /**
     * SPSP to Ftp PrintData Transfer
     * <p>
     * @param printerInfo Target Printer Information Object.
     * @param pjlFile PJL File Object.
     */
    public FtpStatus sendData(SpspPrinterInfo printerInfo , File pjlFile) {
        FtpStatus ret = null;
        FTPClient client = null;
        InetAddress destIpAddr = printerInfo.getInetAddress();
        // Port 21 stays in use when the printer's FTP port string is not a valid number.
        int ftpPort = 21;
        try {
            ftpPort = Integer.parseInt(printerInfo.getFtpPort());
        } catch (NumberFormatException e) {
            // 発生しない
        }
        LogUtil.d(TAG, "sendData IP Address:" + destIpAddr.getHostAddress());
        LogUtil.d(TAG, "sendData Port:" + ftpPort);

        // A missing PJL file gives INVALID_FILE_ERROR; any other exception, including connect,
        // login and transfer I/O errors, gives PRINT_FAILER_ERROR.
        try {
            client = new FTPClient();
            ret = sendDataToPrinterFTP(client, destIpAddr, ftpPort, "anonymous", "", pjlFile);
        } catch (FileNotFoundException e) {
            // pjl file not found
            ret = FtpStatus.INVALID_FILE_ERROR;
        } catch (Exception e) {
            // Print Failer
            ret = FtpStatus.PRINT_FAILER_ERROR;
        } finally {
            // disconnect
            if (client != null) {
                // Only a connected client is disconnected, so a failure before connect leaves
                // nothing to close; disconnect errors are swallowed so the status already chosen
                // is returned.
                if (client.isConnected()) {
                    try {
                        client.disconnect();
                    } catch (IOException e) {
                        // 切断失敗してもどうしようもないので無視
                    }

                }
            }
        }
        return ret;
    }

    /**
     * SPSP to Ftp PrintData Transfer
     * <p>
     * @param pjlFile PJL File Object.
     */
    private FtpStatus sendDataToPrinterFTP(FTPClient client, InetAddress destIpAddr ,int ftpPort
            , String userName, String password, File pjlFile) throws IOException {
        // Stays SUCCESS unless the connect reply is not positive, login is refused or the server
        // does not complete the transfer; I/O errors propagate to sendData to be mapped there.
        FtpStatus result = FtpStatus.SUCCESS ;
        // Set before connect so the 20000 ms timeout applies to the control connection from the
        // start.
        client.setDefaultTimeout(20000);
        // Skip remote host verification
        client.setRemoteVerificationEnabled(false);
        // FTP Port
        client.connect(destIpAddr, ftpPort);
        // Check the connection response code
        if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
            result = FtpStatus.CONNECT_ERROR;
        } else {
            // Connect Success
            LogUtil.d(TAG, "sendDataToPrinterFTP:Connect Success");
            // Login is anonymous with an empty password, as passed by sendData.
            if (!client.login(userName, password)) {
                result = FtpStatus.LOGIN_ERROR;
            } else {
                // Login Success
                LogUtil.d(TAG, "sendDataToPrinterFTP:Login Success");
                // Binary Set
                client.setFileType(FTP.BINARY_FILE_TYPE);
                // Transfer Timeout
                client.setDataTimeout(20000);
                // Socket Timeout
                client.setSoTimeout(60000);

                // PJL-data
                FileInputStream pjlData = null;
                // The file is opened only after login, so a missing file is reported after a
                // connection was already made; the stream is closed whether or not the transfer
                // throws.
                try {
                    // Open pjl file
                    pjlData = new FileInputStream(pjlFile);
                    // Transfer Start; a refused or failed transfer fails the print.
                    if (!client.storeFile(pjlFile.getName(), pjlData)) {
                        result = FtpStatus.PRINT_FAILER_ERROR;
                    }
                } finally {
                    // Stream Close
                    if (pjlData != null) {
                        try {
                            pjlData.close();
                        } catch (IOException e) {
                            // 切断失敗してもどうしようもないので無視
                        }
                    }
                }
                LogUtil.d(TAG, "sendDataToPrinterFTP:Transfer Success");
            }
        }
        return result;
    }
}
