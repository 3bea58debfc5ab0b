/*
 * Formats speeds for display in the unit chosen in the app preferences and draws speed-limit sign
 * bitmaps. Text helpers take km/h or m/s, convert to miles for the imperial unit, and optionally
 * round to the nearest five. getIconForSpeedLimitValue sizes a bitmap through IconDimensions and
 * draws a US-style template or a metric ring. It then centres the limit text with one shared Paint
 * whose size depends on the icon height and the text length. Any unit other than METRIC is handled
 * as imperial, except in takeSpeedAsKmH, where the default is METRIC.
 */
package com.talvofen.speedcam.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.LayerDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import com.talvofen.speedcam.entity.SpeedUnit;
import com.talvofen.speedcam.light.R;

import java.util.Locale;

public class SpeedDisplayUtils {

    private static final String TAG = "SpeedDisplayUtils";

    public static class IconDimensions {

        /**
         * Icon sizes in dp; the metric ring is square, the imperial sign is taller than wide.
         */
        static int METRIC_WIDTH_DP = 32;
        static int METRIC_HEIGHT_DP = 32;

        static int IMPERIAL_WIDTH_DP = 34;
        static int IMPERIAL_HEIGHT_DP = 41;

        private static int BOTTOM_MARGIN_FOR_MILES_DP = 4;


        /**
         * Converts the 4 dp gap under imperial text to pixels for the current screen density.
         */
        public static int getBottomMarginTextForImperial(Context ctx) {
            DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, BOTTOM_MARGIN_FOR_MILES_DP, metrics);
        }

        /**
         * Returns {width, height} in pixels; at density 2 a metric icon is 64×64 and an imperial
         * one 68×82, with fractions truncated by the int cast.
         */
        public static int[] getIconSize(Context context, SpeedUnit unit) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            int[] dimensions = new int[2];
            dimensions[0] = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, unit == SpeedUnit.METRIC ? METRIC_WIDTH_DP : IMPERIAL_WIDTH_DP, metrics);
            dimensions[1] = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, unit == SpeedUnit.METRIC ? METRIC_HEIGHT_DP : IMPERIAL_HEIGHT_DP, metrics);
            return dimensions;
        }
    }

    private static final String SPEED_NOT_DEFINED_SYMBOL = "?";

    private static final float RATIO_FOR_3_SYMBOL_SPEED = 0.8f;


    /**
     * Shared by all icon calls; each call sets the text size before measuring, so a size left from
     * an earlier icon does not carry over.
     */
    private static Paint sTextPaint = new Paint() {{
        setColor(Color.BLACK);
        setTextAlign(Paint.Align.LEFT);
        setAntiAlias(true);
        setTypeface(Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD));
    }};

    /**
     * Examples : {"120", "km/h"}
     * {"80", "km/h"}
     * @param speedMs - in meters per second
     * @return Array with 2 elements: First is value, second is measure unit(km/h, mi/h)
     */
    public static String[] createSpeedAndUnit(float speedMs, Context context) {
        // Converts to km/h first; the imperial branch then divides by the miles ratio, and "%.0f"
        // rounds to a whole number without rounding to five.
        float speedKmh = PoiUtils.convertMSecToKmH(speedMs);
        SpeedUnit speedUnit = AppPreferences.getSpeedUnit(context);
        String unit = context.getString(speedUnit.getResIdUnit());
        String[] out;
        switch (speedUnit) {
            case IMPERIAL:
            default:
                out = new String[]{String.format("%.0f", speedKmh / LocationUtils.MILES_TO_KM_RATIO), unit};
                break;
            case METRIC:
                out = new String[]{String.format("%.0f", speedKmh), unit};
                break;
        }
        return out;

    }

    /**
     * In the imperial branch, isKmh true means the speed is used as given with no conversion or
     * rounding; in the metric branch it is ignored.
     */
    public static Bitmap getIconForSpeedLimitValue(Context ctx, float speed, boolean isKmh) {
        SpeedUnit unit = AppPreferences.getSpeedUnit(ctx);

        int[] dimensions = IconDimensions.getIconSize(ctx, unit);
        Rect bitmapBounds = new Rect();
        bitmapBounds.set(0, 0, dimensions[0], dimensions[1]);
        Bitmap icon = Bitmap.createBitmap(dimensions[0],
                dimensions[1],
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(icon);

        switch(unit) {
            case IMPERIAL:
            default:
                canvas.drawBitmap(BitmapFactory.decodeResource(ctx.getResources(),
                        R.drawable.speed_limit_us_template), 0, 0, null);
                break;
            case METRIC:
                // The metric ring drawable must be a LayerDrawable for this cast; it is scaled to
                // the full bitmap bounds.
                LayerDrawable iconBackground = (LayerDrawable) ctx.getResources().getDrawable(R.drawable.speed_limit_metric_ring);
                iconBackground.setBounds(bitmapBounds);
                iconBackground.draw(canvas);
                break;
        }

        // Stays "?" for zero or negative speeds, so an unknown limit still renders a sign.
        String speedText = SPEED_NOT_DEFINED_SYMBOL;
        boolean needTo3Symbols;
        switch (unit) {
            case IMPERIAL:
            default:
                if (speed > 0) {
                    // Without isKmh the km/h value is converted to miles and rounded to five
                    // before formatting.
                    float speedMiles = isKmh ? speed : roundToFive(speed / LocationUtils.MILES_TO_KM_RATIO);
                    speedText = String.format("%.0f", speedMiles);
                }

                needTo3Symbols = speedText.length() > 2;
                // Text is 45% of the icon height, and 80% of that for three characters: an 82 px
                // sign gives 36.9 px, or 29.5 px for "100".
                double textSize = (needTo3Symbols ? RATIO_FOR_3_SYMBOL_SPEED : 1f) * (dimensions[1] * 0.45f);
                sTextPaint.setTextSize((float) textSize);

                final float textWidth = sTextPaint.measureText(speedText);
                // The text is centred horizontally, and its baseline sits 4 dp above the bottom
                // edge, inside the template's lower area.
                canvas.drawText(speedText, bitmapBounds.width() / 2 - textWidth / 2, bitmapBounds.bottom - IconDimensions.getBottomMarginTextForImperial(ctx), sTextPaint);
                break;

            case METRIC:
                if (speed > 0) {
                    // For example, 93 becomes 95 and prints as "95", two characters, so full size
                    // is used.
                    speedText = String.format("%.0f", roundToFive(speed));
                }

                needTo3Symbols = speedText.length() > 2;
                // Metric text is half the icon height: 32 px for a 64 px ring, or 25.6 px for
                // "120".
                textSize = (needTo3Symbols ? RATIO_FOR_3_SYMBOL_SPEED : 1f) * (dimensions[1] * 0.5f);
                sTextPaint.setTextSize((float) textSize);

                Rect bounds = new Rect();
                sTextPaint.getTextBounds(speedText, 0, speedText.length(), bounds);
                // The baseline is half the icon height plus half the measured text height, which
                // centres the glyphs vertically in the ring.
                canvas.drawText(speedText, bitmapBounds.width() / 2 - (sTextPaint.measureText(speedText) / 2), (bitmapBounds.bottom / 2 + (bounds.height() / 2)), sTextPaint);
                break;
        }
        return icon;
    }

    public static String getSpeed4Unit(float speed, boolean addUnit, Context ctx) {
        return getSpeed4Unit(speed, addUnit, false, ctx);
    }

    /**
     * Turns a value typed in the user's unit into km/h; under imperial, 50 is multiplied by the
     * miles ratio and rounded to an int.
     */
    public static int takeSpeedAsKmH(Context ctx, int speedValue) {
        SpeedUnit unit = AppPreferences.getSpeedUnit(ctx);
        int speedKmh;
        Log.d(TAG, "takeSpeedAsKmH speedUnit:" + unit);
        switch (unit) {
            case IMPERIAL:
                speedKmh = Math.round(speedValue * LocationUtils.MILES_TO_KM_RATIO);
                break;
            case METRIC:
            default:
                speedKmh = speedValue;
                break;
        }
        Log.d(TAG, "speedKmh : " + speedKmh);
        return speedKmh;
    }

    public static String getSpeed4Unit(float speed, boolean addUnit, boolean defIsSpeed, Context ctx) {
        // Rounding to five is on by default.
        return getSpeed4Unit(speed, addUnit, defIsSpeed, true, ctx);
    }

    /**
     * @param speed - speed in km/h, or already in the display unit when defIsSpeed is set
     */
    public static String getSpeed4Unit(float speed, boolean addUnit, boolean defIsSpeed, boolean roundToFive, Context ctx) {
        // defIsSpeed only matters for imperial; the metric branch always takes the speed as km/h.
        // Locale.ENGLISH keeps the digits ASCII in every locale.
        SpeedUnit unit = AppPreferences.getSpeedUnit(ctx);
        String unitStr = addUnit ? " " + ctx.getString(unit.getResIdUnit()) : "";
        switch (unit) {
            case IMPERIAL:
            default:
                float speedInUnit = defIsSpeed ? speed : speed / LocationUtils.MILES_TO_KM_RATIO;
                return String.format(Locale.ENGLISH, "%.0f", roundToFive ? roundToFive(speedInUnit) : speedInUnit) + unitStr;
            case METRIC:
                return String.format(Locale.ENGLISH, "%.0f", roundToFive ? roundToFive(speed) : speed) + unitStr;
        }
    }

    /**
     * 	1.Divide your number by five.
     2.Round that answer to the closest whole number.
     3.Multiply that whole number by 5.
     */
    public static float roundToFive(float speed) {
        // Math.round on a float returns an int that rounds halves up, so 62.4 becomes 60 and 62.5
        // becomes 65 (12.5 rounds to 13).
        return 5 * Math.round(speed / 5);
    }
}
