package jp.co.welrirel.printsystem.sharpprintserviceplugin.models;

/**
 * End flag shared by all SNMP queries for one printer (one query per community string). The first
 * query that completes sets it, and the others stop at their next check. The queries run on pool
 * threads, so the flag is volatile.
 */
public class GetMibEndInfo {

    /**
     * 取得終了フラグ
     */
    private volatile boolean end = false;

    /**
     * 取得終了フラグ
     * @return 取得終了フラグ
     */
    public boolean isEnd() {
        return end;
    }

    /**
     * 取得終了フラグを設定
     * @param end 取得終了フラグ
     */
    public void setEnd(boolean end) {
        this.end = end;
    }
}
