package jp.co.welrirel.printsystem.sharpprintserviceplugin.logic;

/**
 * Result of PrintingJobAsyncTask: whether the job failed, and the message the job fails with.
 */
public class PrintStatus {

    /**
     * エラーメッセージ
     */
    private String message = null;

    /**
     * エラーフラグ
     */
    private boolean error = false;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }
}
