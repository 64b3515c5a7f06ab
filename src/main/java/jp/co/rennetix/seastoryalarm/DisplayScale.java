package jp.co.rennetix.seastoryalarm;

/**
 * 画面共通変数クラス。
 */
public class DisplayScale {

    public static float density;
    public static float halfWidth;
    public static float screenWidth;
    public static float screenHeight;
    public static float degreeScale;

    public static final float getDegreeScale() {
        return degreeScale;
    }

    public static final float multiply(float param1, float param2) {
        return param1 * param2;
    }

    /**
     * 幅360を基準とした倍率を設定します。
     *
     * @param param1 画面幅
     */
    public static final void setDegreeScale(float param1) {
        // A width of 360 gives 1.0, and 720 gives 2.0.
        degreeScale = param1 / 360f;
    }

    public static final float getDensity() {
        return density;
    }

    /**
     * 積を四捨五入した整数を返します。
     */
    public static final int multiplyRounded(float param1, float param2) {
        // Adding 0.5 before the cast rounds positive values to nearest, so 280 * 1.0 * 3.0 becomes
        // 840.
        return (int) (param1 * param2 + 0.5f);
    }

    public static final void setDensity(float param1) {
        density = param1;
    }

    /**
     * 商に0.5を加えた値を返します。
     */
    public static final float divideRounded(float param1, float param2) {
        // This adds 0.5 without truncating, so the result stays a float.
        return param1 / param2 + 0.5f;
    }

    public static final void setHalfWidth(float param1) {
        // Despite the name, callers pass the density, not a width.
        halfWidth = param1 / 2f;
    }

    public static final void setScreenWidth(float param1) {
        screenWidth = param1;
    }

    public static final void setScreenHeight(float param1) {
        screenHeight = param1;
    }
}
