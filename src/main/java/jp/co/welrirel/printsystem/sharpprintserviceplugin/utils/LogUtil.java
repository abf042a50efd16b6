/*
 * Writes diagnostic text and raw print data as files in a "log" folder under the app's external
 * files directory, but only while the SpecialMode setting is on. Error level is the exception,
 * because it always goes to Android logcat as well. Each level method checks the flag and passes a
 * level letter to outputLog, which appends one tab-separated line to a file named after the
 * current day. outputStackTrace splits a throwable's trace into lines and sends each one through
 * e. The writeFile overloads copy a stream into a new timestamped .pdf or .pjl file. A newly
 * created file is handed to the media scanner, and every I/O failure is silently dropped.
 */
package jp.co.welrirel.printsystem.sharpprintserviceplugin.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.co.welrirel.printsystem.sharpprintserviceplugin.application.SpspApplication;

/**
 * ログのユーティリティクラス.
 */
public final class LogUtil {

    /** ログフォルダ名. */
    private static final String C_LOGFOLDERNAME = "log";

    /** データ種別. */
    public enum FILETYPE {
        /** PDF. */
        PDF,
        /** WITHPJL. */
        WITHPJL;
    }

    /**
     * コンストラクタ.
     */
    private LogUtil() {
    }

    /**
     * デバッグレベルのログ出力.
     *
     * @param tag
     *            ログのタグ
     * @param msg
     *            出力するログ文字列
     */
    public static void d(String tag, String msg) {
        // The SpecialMode check reads SharedPreferences each time, and the four other level
        // methods follow this same pattern.
        if (DefaultSharedPreferenceUtil.isSpecialMode()) {
            outputLog('D', tag, msg);
        }
    }

    /**
     * 情報レベルのログ出力.
     *
     * @param tag
     *            ログのタグ
     * @param msg
     *            出力するログ文字列
     */
    public static void i(String tag, String msg) {
        if (DefaultSharedPreferenceUtil.isSpecialMode()) {
            outputLog('I', tag, msg);
        }
    }

    /**
     * 警告レベルのログ出力.
     *
     * @param tag
     *            ログのタグ
     * @param msg
     *            出力するログ文字列
     */
    public static void w(String tag, String msg) {
        if (DefaultSharedPreferenceUtil.isSpecialMode()) {
            outputLog('W', tag, msg);
        }
    }

    /**
     * エラーレベルのログ出力.
     *
     * @param tag
     *            ログのタグ
     * @param msg
     *            出力するログ文字列
     */
    public static void e(String tag, String msg) {
        // Only error level reaches logcat, and it does so whatever the mode is. The other levels
        // write to the file only.
        Log.e(tag, msg);
        if (DefaultSharedPreferenceUtil.isSpecialMode()) {
            outputLog('E', tag, msg);
        }
    }

    /**
     * 冗長レベルのログ出力.
     *
     * @param tag
     *            ログのタグ
     * @param msg
     *            出力するログ文字列
     */
    public static void v(String tag, String msg) {
        if (DefaultSharedPreferenceUtil.isSpecialMode()) {
            outputLog('V', tag, msg);
        }
    }

    /**
     * スタックトレースをログ出力する。
     *
     * @param tag
     *            ログのタグ
     * @param t
     *            発生した例外
     */
    public static void outputStackTrace(String tag, Throwable t) {
        // The trace is first collected into a string so that it can be split into lines.
        StringWriter s = new StringWriter();
        PrintWriter pw = new PrintWriter(s);
        t.printStackTrace(pw);
        // The -1 limit keeps any trailing empty piece, and that piece is logged as an empty entry.
        String[] wk = s.toString().split("\n", -1);

        for (String str : wk) {
            // Each trace line is a separate e call, so it appears in logcat and, in SpecialMode,
            // as its own file line with the same tag.
            LogUtil.e(tag, str);
        }

        pw.close();
    }

    /**
     * FileDecriptorの内容をファイルへ保存する。
     *
     * @param fd
     *            ファイルデスクリプタ
     * @param type 保存する形式
     */
    public static void writeFile(FileDescriptor fd, FILETYPE type) {
        // The method returns before any stream is created. The stream below wraps the caller's
        // descriptor and is closed by the private overload once the copy ends.
        if (!DefaultSharedPreferenceUtil.isSpecialMode()) {
            return;
        }
        FileInputStream fis = new FileInputStream(fd);
        writeFile(fis, type);
    }

    /**
     * Fileの内容をファイルへ保存する。
     *
     * @param f
     *            保存元のファイル
     * @param type 保存する形式
     */
    public static void writeFile(File f, FILETYPE type) {
        if (DefaultSharedPreferenceUtil.isSpecialMode()) {
            FileInputStream fis;
            try {
                // A missing or unreadable source file silently skips the copy.
                fis = new FileInputStream(f);
            } catch (FileNotFoundException e) {
                return;
            }
            writeFile(fis, type);
        }
    }

    /**
     * InputStreamの内容をファイルへ保存する。
     *
     * @param fis
     *            ストリーム
     * @param type 保存する形式
     */
    private static void writeFile(FileInputStream fis, FILETYPE type) {
        // The data is copied in 256-byte chunks until read returns -1.
        FileOutputStream fos = null;
        byte[] buff = new byte[256];
        int readSize;
        String dateTime = null;
        Context context = SpspApplication.getContext();

        Date date = new Date();
        // The name has one-second resolution: year, then month and day together, then hours,
        // minutes and seconds. A second copy in the same second reopens the same name without
        // append and replaces the earlier content.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MMdd-HHmmss", Locale.getDefault());
        dateTime = dateFormat.format(date);
        String extension = ".pjl";
        // Every type other than PDF, which is WITHPJL, gets the .pjl extension.
        if (type == FILETYPE.PDF) {
            extension = ".pdf";
        }
        String filename = dateTime + extension;

        File dir = context.getExternalFilesDir(C_LOGFOLDERNAME);

        File scanFile = new File(dir, filename);
        try {
            fos = new FileOutputStream(scanFile);
            while ((readSize = fis.read(buff)) != -1) {
                fos.write(buff, 0, readSize);
            }
            fos.flush();
        } catch (IOException e) {
            // 書き込みできない場合は何もしない
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    // Nothing
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    // Nothing
                }
            }
            // The scan runs whenever the file exists, including after a copy that failed partway.
            if (scanFile != null && scanFile.exists()) {
                MediaScannerConnection.scanFile(context, new String[] {
                                scanFile.getAbsolutePath()
                        }, null, null
                );
            }
        }
    }

    /**
     * ログを出力する。
     *
     * @param level
     *            出力する文字 V D I W E
     * @param tag
     *            ログのタグ
     * @param msg
     *            出力するログ文字列
     */
    @SuppressLint("SimpleDateFormat")
    private static void outputLog(char level, String tag, String msg) {

        String filename = null;
        String logTime = null;
        String logDate = null;
        Date date = null;
        Context context = SpspApplication.getContext();

        date = new Date();
        // ※日付が変更されたら新しいログファイルに書き換え
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MMdd", Locale.getDefault());
        // One file per day, named after the date, so all lines from the same day go to the same
        // file.
        logDate = dateFormat.format(date);
        filename = logDate + ".log";

        DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault());
        logTime = timeFormat.format(date);
        // Example line: "12:00:01.234\tD\tMyTag\thello\r\n". The time has millisecond precision,
        // and the lines end with CRLF.
        StringBuilder logData = new StringBuilder().append(logTime).append('\t').append(level).append('\t').append(tag)
                .append('\t').append(msg).append("\r\n");
        File dir = context.getExternalFilesDir(C_LOGFOLDERNAME);
        File file = new File(dir, filename);
        // Existence is checked before opening, because opening in append mode creates the file.
        // This lets the finally block scan only a file created by this call, which is the first
        // line of each day.
        boolean existFile = file.exists();
        FileOutputStream outStream = null;
        BufferedWriter bw = null;
        try {
            // Append mode keeps the earlier lines. The file is opened and closed again on every
            // log call.
            outStream = new FileOutputStream(file, true);
            bw = new BufferedWriter(new OutputStreamWriter(outStream, "UTF-8"));
            bw.append(logData.toString());
        } catch (FileNotFoundException e) {
            // 書き込みできない場合は何もしない
        } catch (UnsupportedEncodingException e) {
            // 書き込みできない場合は何もしない
        } catch (IOException e) {
            // 書き込みできない場合は何もしない
        } finally {
            // Closing the writer flushes the buffered line and also closes outStream, so the close
            // below has nothing left to write.
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException e) {
                    // Nothing
                }
            }
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    // Nothing
                }
            }
            if (!existFile && file.exists()) {
                MediaScannerConnection.scanFile(context, new String[] {
                                file.getAbsolutePath()
                        }, null, null
                );
            }
        }

    }
}
