/*
 * Writes a print job as a single file for the printer. The file holds a PJL header built from the
 * job's attributes, its advanced options and the stored user settings, then the job's PDF bytes
 * copied as they are, then an end-of-job trailer. createPjlFile drives the write and calls
 * createHeader. createHeader resolves the paper through getValidMediaSize against the discovery
 * session's media list, and chooses the media type from the advanced options or, through
 * isEnvelope and isPostCard, from the paper id. Header and trailer are encoded in a charset chosen
 * from the lang resource, while the PDF bytes are copied raw.
 */
package jp.co.welrirel.printsystem.sharpprintserviceplugin.utils;

import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes;
import android.print.PrintAttributes.MediaSize;
import android.print.PrintJobInfo;
import android.printservice.PrintJob;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import jp.co.welrirel.printsystem.sharpprintserviceplugin.R;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.application.SpspApplication;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.printingframework.SpspPrinterDiscoverySession;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.views.preferences.DefaultJobIdDialogPreference;

/**
 * Builds the print file: a PJL header with the job's and the user's settings, the job's PDF
 * unchanged, and the PJL end of job.
 */
public final class PjlUtil {

    private static final String TAG = "PjlUtil";

    /** Universal Exit Language */
    private static final String UEL = "\u001B%-12345X";

    /** PJLの改行 */
    private static final String CRLF = "\r\n";

    /** 封筒の用紙ID */
    private static final List<String> ENVELOPE_IDS = Arrays.asList(
            "DL", "C5", "COM10", "MONARCH", "CHOKEI3", "YOKEI2", "YOKEI4", "KAKUGATA2");

    /** はがきの用紙ID */
    private static final String POSTCARD_ID = "JPOST";

    private PjlUtil() {
        // ユーティリティクラスのため外部からのインスタンス化を抑制する
    }

    /**
     * Writes the print file of the job into dir. Runs on the main thread, because PrintJob is
     * only read there.
     *
     * @param dir     出力先フォルダ
     * @param printJob 印刷ジョブ
     * @return the new file, or null when it could not be made
     */
    public static File createPjlFile(String dir, PrintJob printJob) {
        // Declared outside the try so the catch can delete a partly written file.
        File pjlFile = null;
        try {
            // createTempFile puts a unique part between prefix and suffix, so jobs written into
            // the same dir get different files. It throws an IOException when dir cannot hold the
            // file.
            pjlFile = File.createTempFile("print", ".pjl", new File(dir));
            // The resources close in reverse order (the input stream, then the descriptor, then
            // the output) before the file is returned.
            try (OutputStream out = new FileOutputStream(pjlFile);
                 ParcelFileDescriptor pdf = printJob.getDocument().getData();
                 InputStream in = new FileInputStream(pdf.getFileDescriptor())) {
                // One charset encodes both the header and the trailer, so non-ASCII user or job
                // names follow the lang resource.
                String charset = StringUtil.getCharsetBylang(SpspApplication.getResourceString(R.string.lang));
                out.write(createHeader(printJob).getBytes(charset));
                byte[] buffer = new byte[8192];
                int len;
                // Copies in 8192-byte chunks until read returns -1.
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                // The UEL before EOJ leaves the PDF language, and the final UEL ends the PJL job.
                out.write((UEL + "@PJL EOJ" + CRLF + UEL).getBytes(charset));
            }
            return pjlFile;
        } catch (IOException | RuntimeException e) {
            LogUtil.outputStackTrace(TAG, e);
            // A failed delete is only logged; the caller gets null either way.
            if (pjlFile != null && !pjlFile.delete()) {
                LogUtil.d(TAG, "createPjlFile: temporary file not deleted");
            }
            return null;
        }
    }

    /**
     * PJLヘッダーを作成する
     */
    private static String createHeader(PrintJob printJob) {
        PrintJobInfo info = printJob.getInfo();
        PrintAttributes attributes = info.getAttributes();
        MediaSize jobMediaSize = attributes.getMediaSize();
        // paper is the id of the printer's list entry, which can differ from the job's id when
        // only the dimensions match. An empty list gives null here, and getId then throws, which
        // createPjlFile turns into a null result.
        String paper = getValidMediaSize(info, SpspPrinterDiscoverySession.getMediaSizeList()).getId();

        // The header opens with a UEL and a bare @PJL line, and every line ends in CRLF.
        StringBuilder pjl = new StringBuilder(UEL).append("@PJL").append(CRLF);
        setLine(pjl, "QTY", String.valueOf(info.getCopies()));
        // Any mode other than the two duplex modes, simplex included, gives DUPLEX=OFF with no
        // BINDING line.
        switch (attributes.getDuplexMode()) {
            case PrintAttributes.DUPLEX_MODE_LONG_EDGE:
                setLine(pjl, "DUPLEX", "ON");
                setLine(pjl, "BINDING", "LONGEDGE");
                break;
            case PrintAttributes.DUPLEX_MODE_SHORT_EDGE:
                setLine(pjl, "DUPLEX", "ON");
                setLine(pjl, "BINDING", "SHORTEDGE");
                break;
            default:
                setLine(pjl, "DUPLEX", "OFF");
                break;
        }
        // BINDINGEDGE comes only from the advanced option and is written even when DUPLEX is OFF.
        String binding = getAdvancedOption(printJob, "BINDING");
        if (binding != null) {
            setLine(pjl, "BINDINGEDGE", binding);
        }
        setLine(pjl, "PAPER", paper);
        // Orientation is taken from the job's own media size, not from the resolved list entry.
        setLine(pjl, "ORIENTATION", jobMediaSize.isPortrait() ? "PORTRAIT" : "LANDSCAPE");
        // Any color mode other than COLOR, for example monochrome, gives GRAYSCALE.
        setLine(pjl, "RENDERMODE",
                attributes.getColorMode() == PrintAttributes.COLOR_MODE_COLOR ? "COLOR" : "GRAYSCALE");
        if (attributes.getResolution() != null) {
            // Only the horizontal dpi is sent. For example, a 600x600 resolution gives
            // RESOLUTION=600.
            setLine(pjl, "RESOLUTION", String.valueOf(attributes.getResolution().getHorizontalDpi()));
        }
        String mediaType = null;
        // SETMEDIATYPE only has to be present; its value is never read. When it is present,
        // MEDIATYPE is used as stored, and a missing one writes no line. Without it, paper DL
        // gives ENVELOPE and JPOST gives POSTCARD.
        if (getAdvancedOption(printJob, "SETMEDIATYPE") != null) {
            mediaType = getAdvancedOption(printJob, "MEDIATYPE");
        } else if (isEnvelope(paper)) {
            mediaType = "ENVELOPE";
        } else if (isPostCard(paper)) {
            mediaType = "POSTCARD";
        }
        // DEFAULTMEDIATYPE leaves the choice to the printer.
        if (mediaType != null && !"DEFAULTMEDIATYPE".equals(mediaType)) {
            setLine(pjl, "MEDIATYPE", mediaType);
        }
        String staple = getAdvancedOption(printJob, "STAPLE");
        if (staple != null) {
            setLine(pjl, "STAPLE", staple);
        }
        // Print quality and the name lines below come from the stored settings, not from the job.
        setLine(pjl, "PRINTQUALITY", DefaultSharedPreferenceUtil.isPrintHighQuality() ? "HIGH" : "NORMAL");

        // When the login-name option is on, the stored login name is also sent as USERNAME.
        String userName = DefaultSharedPreferenceUtil.isLoginNameToUserName()
                ? DefaultSharedPreferenceUtil.getLoginName() : DefaultSharedPreferenceUtil.getUserName();
        if (userName.length() > 0) {
            // Passed through StringUtil.subStringCount with USERNAME_MAXLEN; the quotes are added
            // afterwards.
            setQuoted(pjl, "USERNAME", StringUtil.subStringCount(DefaultJobIdDialogPreference.USERNAME_MAXLEN, userName));
        }
        String jobName = DefaultSharedPreferenceUtil.getJobName();
        // An empty stored job name falls back to the job's label, which can be null, hence the
        // null check that follows.
        if (jobName.length() == 0) {
            jobName = info.getLabel();
        }
        if (jobName != null && jobName.length() > 0) {
            setQuoted(pjl, "JOBNAME", StringUtil.subStringCount(DefaultJobIdDialogPreference.JOBNAME_MAXLEN, jobName));
        }
        String loginName = DefaultSharedPreferenceUtil.getLoginName();
        if (loginName.length() > 0) {
            // Login name, password and user number are quoted but not passed through
            // subStringCount, unlike USERNAME and JOBNAME.
            setQuoted(pjl, "LOGINNAME", loginName);
        }
        String password = DefaultSharedPreferenceUtil.getLoginPassword();
        if (password.length() > 0) {
            setQuoted(pjl, "LOGINPASSWORD", password);
        }
        String userNumber = DefaultSharedPreferenceUtil.getUserNumber();
        if (userNumber.length() > 0) {
            setQuoted(pjl, "USERNUMBER", userNumber);
        }
        // The last header line switches the printer to PDF, so the PDF bytes have to follow
        // directly after it.
        pjl.append("@PJL ENTER LANGUAGE=PDF").append(CRLF);
        return pjl.toString();
    }

    private static void setLine(StringBuilder pjl, String name, String value) {
        pjl.append("@PJL SET ").append(name).append('=').append(value).append(CRLF);
    }

    private static void setQuoted(StringBuilder pjl, String name, String value) {
        // The value is wrapped in double quotes as it is given.
        setLine(pjl, name, '"' + value + '"');
    }

    /**
     * Advanced option of the job, or null when the job has none under this name.
     */
    private static String getAdvancedOption(PrintJob printJob, String name) {
        // Checks for presence first, so an absent option reliably gives null.
        return printJob.hasAdvancedOption(name) ? printJob.getAdvancedStringOption(name) : null;
    }

    /**
     * The entry of the list that is the job's media size: the same id, else the same size in
     * either orientation, else the first entry.
     *
     * @param printJobInfo 印刷ジョブの情報
     * @param mediaSizes   プリンターの用紙サイズ一覧
     * @return 用紙サイズ
     */
    public static MediaSize getValidMediaSize(PrintJobInfo printJobInfo, List<MediaSize> mediaSizes) {
        MediaSize jobSize = printJobInfo.getAttributes().getMediaSize();
        if (jobSize != null) {
            for (MediaSize mediaSize : mediaSizes) {
                // First pass matches by id. For example, an A4 job returns the list's own A4
                // entry.
                if (mediaSize.getId().equals(jobSize.getId())) {
                    return mediaSize;
                }
            }
            // Second pass compares portrait width and height in mils, so a landscape job size
            // matches an entry with the same dimensions in either orientation.
            MediaSize portrait = jobSize.asPortrait();
            for (MediaSize mediaSize : mediaSizes) {
                MediaSize candidate = mediaSize.asPortrait();
                if (candidate.getWidthMils() == portrait.getWidthMils()
                        && candidate.getHeightMils() == portrait.getHeightMils()) {
                    return mediaSize;
                }
            }
        }
        // With no job size or no match, the first entry is used; an empty list gives null.
        return mediaSizes.isEmpty() ? null : mediaSizes.get(0);
    }

    /**
     * 封筒の用紙IDかどうか
     */
    public static boolean isEnvelope(String id) {
        // Exact, case-sensitive match against the fixed id list; a null id gives false.
        return ENVELOPE_IDS.contains(id);
    }

    /**
     * はがきの用紙IDかどうか
     */
    public static boolean isPostCard(String id) {
        // Called on the constant, so a null id gives false instead of throwing.
        return POSTCARD_ID.equals(id);
    }
}
