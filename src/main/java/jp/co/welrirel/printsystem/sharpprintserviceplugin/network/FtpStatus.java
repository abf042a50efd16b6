package jp.co.welrirel.printsystem.sharpprintserviceplugin.network;

/**
 * Result of an FTP send; CONNECT_ERROR and LOGIN_ERROR come from server replies.
 */
public enum FtpStatus {
    /**
     * FTP Print Status
     */
    /**
     * Print Success
     */
    SUCCESS,
    /**
     * Login Error
     */
    LOGIN_ERROR,
    /**
     * Connect Error
     */
    CONNECT_ERROR,
    /**
     * Print Failure Error
     */
    PRINT_FAILER_ERROR,
    /**
     * PJL File Failure Error
     */
    INVALID_FILE_ERROR,
}
