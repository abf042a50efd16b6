package jp.co.welrirel.printsystem.sharpprintserviceplugin.models;

/**
 * ステープル・中折オプション情報クラス
 */
public class StapleOptions {

    /**
     * MFPモデルか
     */
    private boolean existsMFP = false;
    /**
     * ステープル（辺１）有無
     */
    private boolean existsStapleSingle = false;
    /**
     * ステープル（辺２）有無
     */
    private boolean existsStapleDual = false;
    /**
     * 中折有無
     */
    private boolean existsSaddleStitch = false;

    /**
     * コンストラクタ
     */
    public StapleOptions() {
    }

    /**
     * MFPモデルか
     * @return MFPモデルか
     */
    public boolean isExistsMFP() {
        // All flags are false until set, and each is set on its own.
        return existsMFP;
    }

    /**
     * MFPモデルの有無を設定
     * @param existsMFP MFPモデルか
     */
    public void setExistsMFP(boolean existsMFP) {
        this.existsMFP = existsMFP;
    }

    /**
     * ステープル（辺１）有無
     * @return ステープル（辺１）有無
     */
    public boolean isExistsStapleSingle() {
        // Single-edge and dual-edge staple are separate flags. Both may be true.
        return existsStapleSingle;
    }

    /**
     * ステープル（辺１）有無を設定
     * @param existsStapleSingle ステープル（辺１）有無
     */
    public void setExistsStapleSingle(boolean existsStapleSingle) {
        this.existsStapleSingle = existsStapleSingle;
    }

    /**
     * ステープル（辺２）有無
     * @return ステープル（辺２）有無
     */
    public boolean isExistsStapleDual() {
        return existsStapleDual;
    }

    /**
     * ステープル（辺２）有無を設定
     * @param existsStapleDual ステープル（辺２）有無
     */
    public void setExistsStapleDual(boolean existsStapleDual) {
        this.existsStapleDual = existsStapleDual;
    }

    /**
     * 中折有無
     * @return 中折有無
     */
    public boolean isExistsSaddleStitch() {
        // Saddle stitch is independent of the staple flags.
        return existsSaddleStitch;
    }

    /**
     * 中折有無を設定
     * @param existsSaddleStitch 中折有無
     */
    public void setExistsSaddleStitch(boolean existsSaddleStitch) {
        this.existsSaddleStitch = existsSaddleStitch;
    }
}
