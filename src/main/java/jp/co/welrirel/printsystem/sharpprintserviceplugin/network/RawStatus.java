package jp.co.welrirel.printsystem.sharpprintserviceplugin.network;

/**
 * Result of a raw send; TIMEOUT_ERROR and ILLEGALSTATE_ERROR come from the selector loop.
 */
public enum RawStatus {
    /**
     * RAW Print Status
     */
    /**
     * Print Success
     */
    SUCCESS,
    /**
     * Timeout Error
     */
    TIMEOUT_ERROR,
    /**
     * ILLEGALSTATE Error
     */
    ILLEGALSTATE_ERROR,
    /**
     * Print Failure Error
     */
    PRINT_FAILER_ERROR,
    /**
     * PJL File Failure Error
     */
    INVALID_FILE_ERROR,
}
