package jp.co.welrirel.printsystem.sharpprintserviceplugin.models;

/**
 * Post Scriptオプション
 */
public class PsOptions {

    /**
     * MFPオプションの有無
     */
    private boolean existsMFP = false;

    /**
     * PSオプション
     */
    private boolean existsPS = false;

    /**
     * MFPモデルか
     */
    public boolean isExistsMFP() {
        // Both flags are false until set, and neither one changes the other.
        return existsMFP;
    }

    /**
     * MFPオプションの有無を設定
     * @param existsMFP MFPオプションの有無を設定
     */
    public void setExistsMFP(boolean existsMFP) {
        this.existsMFP = existsMFP;
    }

    /**
     * PSオプション
     * @return PSオプション
     */
    public boolean isExistsPS() {
        return existsPS;
    }

    /**
     * PSオプションを設定
     * @param existsPS PSオプション
     */
    public void setExistsPS(boolean existsPS) {
        this.existsPS = existsPS;
    }
}
