/*
 * Holds screen metrics in static fields shared across the process, plus small float helpers.
 * TitleLogoActivity fills the fields in onCreate and later sizing code reads them, so any read
 * before that returns 0.
 */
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

    public static final float multiply(float value, float factor) {
        return value * factor;
    }

    /**
     * 幅360を基準とした倍率を設定します。
     *
     * @param width 画面幅
     */
    public static final void setDegreeScale(float width) {
        // Example: a width of 720 gives 2.0, and 360 gives 1.0.
        degreeScale = width / 360f;
    }

    public static final float getDensity() {
        return density;
    }

    /**
     * 積を四捨五入した整数を返します。
     */
    public static final int multiplyRounded(float value, float factor) {
        // Adding 0.5 before the int cast rounds half up when the product is not negative. Example:
        // 2.5 becomes 3 and 2.4 becomes 2.
        return (int) (value * factor + 0.5f);
    }

    public static final void setDensity(float value) {
        density = value;
    }

    /**
     * 商に0.5を加えた値を返します。
     */
    public static final float divideRounded(float dividend, float divisor) {
        // No cast follows, so the result keeps its fraction. Example: 1080 / 3 gives 360.5.
        return dividend / divisor + 0.5f;
    }

    public static final void setHalfWidth(float value) {
        // Stores half of its argument.
        halfWidth = value / 2f;
    }

    public static final void setScreenWidth(float width) {
        screenWidth = width;
    }

    public static final void setScreenHeight(float height) {
        screenHeight = height;
    }
}
