/*
 * Draws a car-centred radar on an Android canvas: distance rings labelled in metres or yards, a
 * detection cone, the car icon, nearby POIs with direction wedges, a north arrow, a watermark and
 * a short-lived zoom label. setPois and updateMyLocation store the latest GPS reading and POI list
 * and post a redraw. Each draw recomputes the cone, turns the POIs into screen points through
 * RadarGeometry rotated by the last known bearing, and caches those points for tap hit-testing.
 * The hazard set by setHazard is drawn last, enlarged and pulsing. Pinching, zoomIn and zoomOut
 * change how many metres the screen spans, and dragging the car moves it vertically; zoom and car
 * position are saved in AppPreferences.
 */
package com.talvofen.speedcam.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.shapes.PathShape;
import android.graphics.drawable.shapes.Shape;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.talvofen.speedcam.entity.GpsReading;
import com.talvofen.speedcam.entity.PoiWithDistance;
import com.talvofen.speedcam.entity.SpeedUnit;
import com.talvofen.speedcam.light.R;
import com.talvofen.speedcam.util.LocationUtils;
import com.talvofen.speedcam.util.RadarGeometry;
import com.talvofen.speedcam.util.AppPreferences;
import com.talvofen.speedcam.util.SpeedDisplayUtils;
import com.talvofen.speedcam.util.PoiUtils;
import app.model.Poi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import util.Pair;

public class RadarView extends View {

    /**
     * Multipliers on mScaleFactor for the zoom buttons. The screen spans
     * BASE_METERS_IN_SCREEN_HEIGHT times the factor, so 0.85 shows fewer metres (zoom in). From
     * the minimum 1.0, zoomIn gives 0.85, which postOnScaleEvent clamps back to 1.0.
     */
    private static final float ZOOM_BY_CONTROLS_IN_FACTOR = 0.85f;
    private static final float ZOOM_BY_CONTROLS_OUT_FACTOR = 1.15f;
    /**
     * Metres spanned by the screen height in portrait, or the width in landscape, at scale factor
     * 1.
     */
    private static final float BASE_METERS_IN_SCREEN_HEIGHT = 1200.0f;
    /**
     * Clamp range for mScaleFactor, so mMetersInHeight stays between 1200 and 3600 metres.
     */
    private static final float MIN_SCALE_RATIO = 1.0f;
    private static final float MAX_SCALE_RATIO = 3.0f;
    /**
     * Car's vertical centre as a fraction of canvas height. The field is static, so every
     * RadarView instance shares it. Dragging keeps it between the MIN and MAX ratios, and init
     * loads it from preferences.
     */
    private static float MAX_VERTICAL_SHIFT_RATIO = 0.85f;
    private static float MIN_VERTICAL_SHIFT_RATIO = 0.15f;
    private static float vertical_shift_ratio = 0.85f;
    private static final String TAG = "RadarView";

    /**
     * Half-width in pixels of the cone's top edge. doInternalMeasuring sets it and
     * drawTriangleOfDetection reads it.
     */
    private double aCathetusPx;

    float addNewPoiCirceX;
    float addNewPoiCirceY;
    /**
     * Tap radius used by isTouchInCircleArea for both the car and the POI icons.
     */
    float addNewPoiCircleRadius = 60; // in pixels

    /**
     * Gap between the north arrow and the top and right edges.
     */
    private final int AZIMUTH_PADDING_PX = 32;
    private Context ctx;
    private Bitmap mCarBitmap;
    private Bitmap mAzimuthBitmap;
    private RectF mCarBounds;
    private float mTextPaintInCircleZoomedSize;
    private Bitmap mPoiBitmap;
    /**
     * Full cone angle in degrees that LocationUtils returns for the cone's vertical reach in
     * metres.
     */
    private double allowedAngle;
    private Paint mLinePaint;
    private float mSpeedCircleRadius, mSpeedCircleX, mSpeedCircleY;
    private Paint mHazardCirclePaint;
    private Paint mAngleLinePaint;
    private Paint mTrianglePaint;
    private Paint mRatioPaint;
    private Paint mSpeedTextPaint;
    private Paint mSpeedUnitPaint;
    private Paint mTextPaintInCircle;
    private Paint mAddNewPoiCirclePaint;
    private Paint mSpeedCircleShadowPaint;
    private Paint mAddNewPoiLinesPaint;
    private Paint mTextLicencePaint;
    private RectF mPoiBounds;
    private float licencePadding;

    /**
     * animatedRatio scales the highlighted hazard icon. The pulse animator sweeps it between 0.7
     * and 1.0.
     */
    boolean animationStarted;
    private ValueAnimator mPulseAnimator;
    float animatedRatio = 1.0f;
    private PoiListener mListener;

    // contains poi with list
    private List<Pair<RadarGeometry.ScreenPoint, Poi>> poisCoordinates =
            Collections.synchronizedList(new ArrayList<Pair<RadarGeometry.ScreenPoint, Poi>>());

    /**
     * Besides holding the POIs, this list is the lock object that setPois and drawPois share.
     */
    private List<Poi> npois = Collections.synchronizedList(new ArrayList<Poi>()); // the POIs
    private GpsReading mLastGpsData = GpsReading.from(null);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); // the paint (e.g. style, color) to draw with
    /**
     * Replaced by the real view size in onSizeChanged. The ring, cone and POI placement all read
     * these two fields.
     */
    private int canvasWidth = 200; // the width of the canvas
    private int canvasHeight = 400; // the height of the canvas

    // the four circle ratios
    private float[] mCircleGridRatios = new float[]{0.3F, 0.6F, 1.0F, 1.5F};

    /**
     * Created in init, so it runs on the looper of the thread that constructed the view.
     * invalidateView and the zoom-label timer post through it.
     */
    private Handler mHandler;

    private boolean mIsPortraitScreenOrientation = true;
    private SpeedUnit mSpeedUnit = SpeedUnit.METRIC;

    /**
     * Larger values show more metres on screen, so they zoom out.
     */
    private float mScaleFactor = 1.0f;
    /**
     * Updated only from readings that carry a bearing, so a reading without one keeps the radar
     * facing its previous direction.
     */
    private float mLastValidBearing;
    /**
     * True from a down touch on the car until the finger lifts. While true, moving the finger
     * drags the car and setDimens draws the car 1.5 times larger.
     */
    private boolean onDownOnMyCar;
    private ScaleGestureDetector mScaleDetector;
    /**
     * Unit suffixes for the ring labels. init replaces them with localised strings, and being
     * static they are shared by all instances.
     */
    private static String METERS_APPENDIX = "m";
    private static String YARDS_APPENDIX = "yd";
    /**
     * Must be recomputed every time mScaleFactor changes; at factor 1.0 it is 1200.
     */
    private double mMetersInHeight = BASE_METERS_IN_SCREEN_HEIGHT * mScaleFactor;
    /**
     * Set by every scale event and cleared by mRatioDrawingSkipperRunnable one second after the
     * last one.
     */
    private boolean mNeedDrawRatio;
    /**
     * Screen point and POI of the highlighted hazard, rebuilt on each drawPois.
     */
    private Pair<RadarGeometry.ScreenPoint, Poi> mDetectedHazardPair;
    private PoiWithDistance mLastHazard;

    /**
     * Hides the zoom label and restores the normal ring-label colour that handleOnScaleEvent
     * switched.
     */
    private Runnable mRatioDrawingSkipperRunnable = new Runnable() {
        @Override
        public void run() {
            mNeedDrawRatio = false;
            mTextPaintInCircle.setColor(ContextCompat.getColor(getContext(), R.color.radar_view_text_in_circle_color));
            invalidateView();
        }
    };

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Example: at factor 2.0, a pinch step with detector factor 1.25 gives 1.6, and
            // postOnScaleEvent then sets mMetersInHeight to 1920.
            mScaleFactor /= detector.getScaleFactor(); // spreading the fingers shows fewer metres
            Log.d(TAG, "mScaleFactor: " + mScaleFactor);

            // The clamp runs on every step, so the factor never leaves the 1 to 3 range, even
            // mid-gesture.
            postOnScaleEvent();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            Log.d(TAG, "onScaleEnd: " + mScaleFactor);
            // Zoom is saved only here, at the end of a pinch. zoomIn and zoomOut do not save it.
            AppPreferences.saveRadarViewZoomFactor(getContext(), mScaleFactor);
            super.onScaleEnd(detector);
        }
    }

    /**
     * Defers invalidate() to mHandler's thread, so setPois, updateMyLocation and scale handling
     * can request a redraw without calling invalidate directly.
     */
    private void invalidateView() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                invalidate();
            }
        });
    }

    private void drawRatio(Canvas canvas) {
        // Locale.US keeps a dot as the decimal separator; a factor of 2.0 shows as "2.0x".
        String mapScaleRatioText = String.format(Locale.US, "%.1f", mScaleFactor) + "x";

        Rect textBounds = new Rect();

        mRatioPaint.getTextBounds(mapScaleRatioText, 0, mapScaleRatioText.length(), textBounds);
        // Centred horizontally, with the baseline 1.6 text-heights below the top edge.
        canvas.drawText(mapScaleRatioText, canvasWidth / 2 - textBounds.width() / 2, 1.6f * textBounds.height(), mRatioPaint);
    }

    private void drawCar(Canvas canvas) {
        canvas.drawBitmap(mCarBitmap, null, mCarBounds, new Paint(Paint.ANTI_ALIAS_FLAG));
    }

    /**
     * meters is a ring diameter, so the label shows half of it. The pixel radius uses the same
     * scale as the POIs. Example: portrait height 2000 px, factor 1 (1200 m), ring ratio 0.6 →
     * meters 720 → radiusAtRatio = 2000 × 720 / 1200 / 2 = 600 px, labelled "360 m". Scale check:
     * 1200 m over 2000 px is 0.6 m per px, and 600 px × 0.6 = 360 m.
     */
    private void drawCircleWithTextInPath(Canvas canvas, double meters) {
        Path circlePath = new Path();
        double radius = mIsPortraitScreenOrientation ? canvasHeight : canvasWidth;

        float radiusAtRatio = (float) (radius * meters / mMetersInHeight / 2);
        // Centred on the car's position. The path direction flips with orientation, which changes
        // where drawTextOnPath places and orients the label.
        circlePath.addCircle(canvasWidth / 2,
                ((float) canvasHeight) * vertical_shift_ratio,
                radiusAtRatio,
                mIsPortraitScreenOrientation ? Path.Direction.CW : Path.Direction.CCW);

        // A 1×1 standard size resized to 1×1 gives a scale of one, so the path is stroked at its
        // own pixel coordinates.
        Shape circleShape = new PathShape(circlePath, 1, 1);
        circleShape.resize(1, 1);
        circleShape.draw(canvas, mLinePaint);

        // Portrait puts the label a quarter of the circumference along the path from its start;
        // landscape puts it at the start. Example: radius 600 px → circumference ≈ 3770 → offset ≈
        // 942 px.
        float hOffset = (float) (radiusAtRatio * 2.0 * Math.PI * (mIsPortraitScreenOrientation ? 0.25 : 0.0));

        Rect textBounds = new Rect();
        // The height of "1" serves as the unit for the label's offset from the ring.
        mTextPaintInCircle.getTextBounds("1", 0, 1, textBounds);

        String text;
        switch (mSpeedUnit) {
            case IMPERIAL:
                text = String.format(Locale.US, "%.0f", meters / 2 / LocationUtils.YARD_TO_METERS_RATIO) + " " + YARDS_APPENDIX;
                break;
            default:
                text = String.format(Locale.US, "%.0f", meters / 2) + " " + METERS_APPENDIX;
        }

        // The vertical offset is 1.5 text-heights in portrait and −1.1 in landscape. Together with
        // the reversed path direction, this sets which side of the ring the text sits on.
        canvas.drawTextOnPath(
                text,
                circlePath,
                hOffset,
                (float) ((mIsPortraitScreenOrientation ? 1.5 : -1.1) * textBounds.height()),
                mTextPaintInCircle);
    }

    /**
     * Rotates about the bitmap centre by the negative angle. Rotating through createBitmap can
     * return a bitmap larger than the source, so callers size their bounds from the result, not
     * the source.
     */
    private Bitmap createRotatedBitmap(Bitmap src, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(-angle, (float) src.getWidth() / 2, (float) src.getHeight() / 2);
        return Bitmap.createBitmap(
                src, 0, 0, src.getWidth(), src.getHeight(),
                matrix, true);
    }

    /**
     * Draws a 16° wedge (±8°) from the POI, 200 px long or 300 px when highlighted, fading outward
     * through a radial gradient. Subtracting 90° turns compass degrees into screen angles, where
     * 0° points right. Subtracting the car bearing matches the heading-up rotation. both adds 180°
     * for the opposite direction. Example: heading 90, bearing 90 → −90° → the wedge points
     * straight up.
     */
    private void drawDirectionalWaveForPOI(Canvas canvas, int heading, RadarGeometry.ScreenPoint screenPoint, boolean both, boolean zoom) {
        float radiusInPx = 200;

        if (zoom) {
            radiusInPx += +100;
        }

        double radius = radiusInPx;
        float poiX = (float) screenPoint.x;
        float poiY = (float) screenPoint.y;
        // Java's % keeps the sign, so the result can be negative; cos and sin handle that
        // unchanged.
        float resultAngle = ((both ? 180.0f : 0.0f) - 90.0f + heading - mLastValidBearing) % 360.0f;


        float x1 = (float) (screenPoint.x + (radius * Math.cos(Math.toRadians(resultAngle - 8))));
        float y1 = (float) (screenPoint.y + (radius * Math.sin(Math.toRadians(resultAngle - 8))));

        float x2 = (float) (screenPoint.x + (radius * Math.cos(Math.toRadians(resultAngle + 8))));
        float y2 = (float) (screenPoint.y + (radius * Math.sin(Math.toRadians(resultAngle + 8))));

        RadialGradient shader = new RadialGradient(poiX, poiY, radiusInPx,
                Color.argb(255, 32, 177, 217), Color.argb(0, 32, 177, 217), Shader.TileMode.CLAMP);
        mTrianglePaint.setShader(shader);

        Path path = new Path();
        path.moveTo(poiX, poiY);
        path.lineTo(x1, y1);
        path.lineTo(x2, y2);
        path.lineTo(poiX, poiY);
        canvas.drawPath(path, mTrianglePaint);
    }

    private void drawPOIsDirections(Canvas canvas, Poi poi, RadarGeometry.ScreenPoint screenPoint, boolean zoom) {
        // Direction type 1 draws one wedge along the POI direction, 2 draws it in both directions,
        // and any other value draws none.
        switch (poi.mDirType) {
            case 1:
                drawDirectionalWaveForPOI(canvas, poi.mDirection, screenPoint, false, zoom);
                break;
            case 2:

                drawDirectionalWaveForPOI(canvas, poi.mDirection, screenPoint, true, zoom);
                drawDirectionalWaveForPOI(canvas, poi.mDirection, screenPoint, false, zoom);
                break;
            case 0:
            default:
                break;
        }
    }

    /**
     * Picks a speed-limit icon or a type icon, decoding it each time this runs. The highlighted
     * hazard is drawn at 1.7× times animatedRatio, others at 0.9×. Example: a 100 px bitmap
     * highlighted is 170 px, shrinking to 119 px when animatedRatio is 0.7.
     */
    private void drawHazardIcon(Canvas canvas, Poi poi, RadarGeometry.ScreenPoint screenPoint, boolean zoom) {
        if (PoiUtils.isSpeedLimitType(poi.mType)) {
            mPoiBitmap = SpeedDisplayUtils.getIconForSpeedLimitValue(ctx, poi.mSpeedLimit, false);
        } else {
            mPoiBitmap = BitmapFactory.decodeResource(getResources(), PoiUtils.getIconForPoiTypeValue(poi.mType, false));
        }

        float scaleFactor = zoom ? 1.7f : 0.9f;

        double dwidth = mPoiBitmap.getWidth() * scaleFactor;
        double dheight = mPoiBitmap.getHeight() * scaleFactor;

        // animationStarted stays true until the view is detached, so one animator runs at a time;
        // it repeats indefinitely and drives animatedRatio for every later highlighted hazard.
        if (zoom && !animationStarted) {
            // Starts at the animator's first value, so the icon does not jump when the pulse
            // begins.
            animatedRatio = 0.7f;
            animationStarted = true;
            startPulseAnimation();
        }

        mPoiBounds = new RectF(
                (float) (screenPoint.x - (zoom ? animatedRatio : 1.0f) * dwidth / 2),
                (float) (screenPoint.y - (zoom ? animatedRatio : 1.0f) * dheight / 2),
                (float) (screenPoint.x + (zoom ? animatedRatio : 1.0f) * dwidth / 2),
                (float) (screenPoint.y + (zoom ? animatedRatio : 1.0f) * dheight / 2));

        canvas.drawBitmap(mPoiBitmap, null, mPoiBounds, new Paint(Paint.ANTI_ALIAS_FLAG));
    }

    /**
     * Draws the wedges before the icon, so the icon covers the wedges' common apex.
     */
    private void drawPoi(final Pair<RadarGeometry.ScreenPoint, Poi> pair, Canvas canvas, boolean zoom) {
        RadarGeometry.ScreenPoint screenPoint = pair.first;
        Poi poi = pair.second;

        drawPOIsDirections(canvas, poi, screenPoint, zoom);
        drawHazardIcon(canvas, poi, screenPoint, zoom);
    }

    /**
     * Pipeline: POIs in polar form around the current location → Cartesian metres → rotated by the
     * negative bearing so travel points up → scaled to pixels with the car as origin.
     */
    private void drawPois(Canvas canvas) {
        // Cleared first, so a hazard no longer in the list is not drawn highlighted.
        mDetectedHazardPair = null;

        // No location (the initial reading has none) or no POIs draws nothing and leaves
        // poisCoordinates as before. The list is read under the lock setPois refills it under.
        List<Pair<RadarGeometry.ScreenPoint, Poi>> poiCoordinatesPairList;
        synchronized (npois) {
            if (npois == null || npois.isEmpty() || mLastGpsData.location == null) {
                return;
            }

            poiCoordinatesPairList = RadarGeometry.getCartesianFromPolarCoordinates(
                    mLastGpsData.location,
                    npois);
        }
        // Negating the bearing turns the map so the car's heading faces the top of the screen.
        List<Pair<RadarGeometry.ScreenPoint, Poi>> adjusted = RadarGeometry.adjustBearing(poiCoordinatesPairList, -mLastValidBearing);

        // Uses the same mMetersInHeight, orientation and car shift as the rings and cone, so POIs
        // line up with the ring distances.
        List<Pair<RadarGeometry.ScreenPoint, Poi>> adjustedScale = RadarGeometry.adjustPointsToScreen(adjusted, canvasWidth, canvasHeight,
                mMetersInHeight, mIsPortraitScreenOrientation, vertical_shift_ratio);

        // Replaces the tap cache with this frame's points, so isPoiClicked hits what was just
        // drawn.
        poisCoordinates.clear();
        poisCoordinates.addAll(adjustedScale);

        for (final Pair<RadarGeometry.ScreenPoint, Poi> pair : adjustedScale) {
            // Matches by POI id. The match is skipped here and drawn after the loop, so it sits on
            // top of every other POI. If several entries share the id, the last one wins.
            if (mLastHazard != null && mLastHazard.poi.mId == pair.second.mId) {
                mDetectedHazardPair = pair;

                continue;
            }

            drawPoi(pair, canvas, false);
        }

        if (mDetectedHazardPair != null) {
            drawPoi(mDetectedHazardPair, canvas, true);
        }
    }

    private void drawLicence(Canvas canvas, String licence) {
        // Left edge and baseline both sit licencePadding (14 dp) from the top-left corner.
        canvas.drawText(licence, licencePadding, licencePadding, mTextLicencePaint);
    }

    /**
     * A filled triangle from the car up to the top edge, 2 × aCathetusPx wide there, shaded by the
     * gradient from init and onSizeChanged.
     */
    private void drawTriangleOfDetection(Canvas canvas) {
        Path path = new Path();
        path.moveTo(canvasWidth / 2, ((float) canvasHeight) * vertical_shift_ratio);
        path.lineTo((float) (canvasWidth / 2 - aCathetusPx), 0);
        path.lineTo((float) (canvasWidth / 2 + aCathetusPx), 0);
        path.lineTo(canvasWidth / 2, ((float) canvasHeight) * vertical_shift_ratio);
        canvas.drawPath(path, mAngleLinePaint);
    }

    private void drawAzimuth(Canvas canvas) {
        // Without a location, or with a bearing of 0 or less, the arrow is drawn unrotated.
        if (mLastGpsData.location == null || mLastValidBearing <= 0) {
            canvas.drawBitmap(mAzimuthBitmap, null, calculateAzimuthBounds(mAzimuthBitmap), new Paint(Paint.ANTI_ALIAS_FLAG));

            return;
        }

        // Turned by the negative bearing, so in the heading-up view the arrow keeps pointing to
        // north.
        Bitmap rotated = createRotatedBitmap(mAzimuthBitmap, mLastValidBearing);

        canvas.drawBitmap(rotated, null, calculateAzimuthBounds(rotated), new Paint(Paint.ANTI_ALIAS_FLAG));
    }

    /**
     * Pins the bitmap to the top-right corner. Its size comes from the bitmap passed in, so a
     * rotated, larger bitmap still fits inside the padding.
     */
    private RectF calculateAzimuthBounds(Bitmap rotated) {
        return new RectF(
                canvasWidth - rotated.getWidth() - AZIMUTH_PADDING_PX,
                AZIMUTH_PADDING_PX,
                canvasWidth - AZIMUTH_PADDING_PX,
                AZIMUTH_PADDING_PX + rotated.getHeight()
        );
    }

    /**
     * Restores the saved car shift and zoom, creates the gesture detector and handler, builds the
     * paints and decodes the car and arrow bitmaps. mHandler and mCarBitmap must exist before
     * invalidateView and setDimens run.
     */
    private void init(Context context) {
        Log.d(TAG, "init");
        vertical_shift_ratio = AppPreferences.getRadarShift(getContext());
        Log.d(TAG, "init vertical_shift_ratio is :" + vertical_shift_ratio);

        invalidateSpeedUnit();

        METERS_APPENDIX = context.getString(R.string.unit_meters_short);
        YARDS_APPENDIX = context.getString(R.string.unit_yards_short);

        mScaleFactor = AppPreferences.getRadarViewZoomFactor(getContext());

        // Kept in step with the restored factor, because drawing reads only mMetersInHeight.
        mMetersInHeight = BASE_METERS_IN_SCREEN_HEIGHT * mScaleFactor;

        // Create our ScaleGestureDetector
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        setFocusable(true);

        this.ctx = context;

        mHandler = new Handler();

        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.FILL);

        mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        mLinePaint.setColor(0x55D9D9D9);
        mLinePaint.setStrokeWidth(3);
        mLinePaint.setStyle(Paint.Style.STROKE);

        mHazardCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        mHazardCirclePaint.setColor(0x40FFFFFF);
        mHazardCirclePaint.setStyle(Paint.Style.FILL);

        mAngleLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mAngleLinePaint.setStrokeWidth(5);
        mAngleLinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // Built from the canvas fields as they are now; onSizeChanged rebuilds it for the actual
        // view size.
        mAngleLinePaint.setShader(new LinearGradient(canvasWidth / 2, -canvasHeight / 2, canvasWidth / 2, canvasHeight / 2, Color.argb(0, 192, 192, 192), Color.argb(35, 255, 255, 255), Shader.TileMode.CLAMP));

        mTrianglePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTrianglePaint.setStrokeWidth(3);
        mTrianglePaint.setStyle(Paint.Style.FILL_AND_STROKE);

        mRatioPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mRatioPaint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.radar_view_ratio_text_size));
        mRatioPaint.setColor(ContextCompat.getColor(getContext(), R.color.radar_view_ratio_text));
        mRatioPaint.setTextAlign(Paint.Align.LEFT);

        mSpeedTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mSpeedTextPaint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.radar_view_speed_text_size));
        mSpeedTextPaint.setFakeBoldText(true);
        mSpeedTextPaint.setColor(ContextCompat.getColor(getContext(), R.color.speed_radar_text));
        mSpeedTextPaint.setTextAlign(Paint.Align.CENTER);

        mSpeedUnitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mSpeedUnitPaint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.radar_view_speed_unit_text_size));
        mSpeedUnitPaint.setColor(ContextCompat.getColor(getContext(), R.color.speed_radar_text));
        mSpeedUnitPaint.setTextAlign(Paint.Align.CENTER);

        mTextPaintInCircleZoomedSize = context.getResources().getDimensionPixelSize(R.dimen.radar_view_text_in_circle_size) * 1.55f;
        mTextPaintInCircle = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaintInCircle.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.radar_view_text_in_circle_size));
        mTextPaintInCircle.setColor(ContextCompat.getColor(getContext(), R.color.radar_view_text_in_circle_color));
        mTextPaintInCircle.setTextAlign(Paint.Align.CENTER);

        mAddNewPoiCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mAddNewPoiCirclePaint.setColor(Color.parseColor("#7f688952"));
        mAddNewPoiCirclePaint.setStyle(Paint.Style.FILL);

        mAddNewPoiLinesPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mAddNewPoiLinesPaint.setColor(Color.BLACK);
        mAddNewPoiLinesPaint.setStyle(Paint.Style.FILL);

        mAddNewPoiLinesPaint.setStrokeWidth(6);

        licencePadding = PoiUtils.convertDpToPixel(14, getContext());
        mTextLicencePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        mTextLicencePaint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.radar_view_licence_text_size));
        mTextLicencePaint.setARGB(127, 255, 255, 255);
        mTextLicencePaint.setTextAlign(Paint.Align.LEFT);
        mTextLicencePaint.setTypeface(Typeface.SANS_SERIF);

        // Decoded once here. setDimens reads mCarBitmap, so it has to be loaded before the first
        // onSizeChanged.
        mCarBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.car);
        mAzimuthBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.north_arrow2);
    }

    /**
     * Returns the POI whose circle area contains the touch point (x, y), or null.
     */
    private Poi isPoiClicked(float x, float y) {
        // Hit-tests against the points cached by the last drawPois.
        if (poisCoordinates == null || poisCoordinates.isEmpty()) return null;

        // user could click on whatever not only on POI, but this function should find POI
        // so iterate all icons
        synchronized (poisCoordinates) {
            for (Pair<RadarGeometry.ScreenPoint, Poi> pair : poisCoordinates) {
                if (isTouchInCircleArea(x, y, pair.first.x, pair.first.y)) {
                    return pair.second;
                }
            }
        }

        return null;
    }

    /**
     * Uses the same 60 px radius around the car's bounds centre, whatever size the car is drawn.
     */
    private boolean isCarClicked(float x, float y) {
        if (isTouchInCircleArea(x, y, mCarBounds.centerX(), mCarBounds.centerY())) {
            return true;
        }

        return false;
    }

    /**
     * Return TRUE if (x, y) is in circle area where center is (cx, cy)
     */
    private boolean isTouchInCircleArea(float x, float y, double cx, double cy) {
        // Compares squared distances with a strict less-than. Example: a touch 36 px across and 48
        // px down gives 1296 + 2304 = 3600, which is not below 3600, so it misses.
        return (Math.pow(x - cx, 2) + Math.pow(y - cy, 2) < Math.pow(addNewPoiCircleRadius, 2));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        handleOnDraw(canvas);
    }

    private void handleOnDraw(Canvas canvas) {
        // Clears the canvas. Everything is then drawn in order, so each later item covers earlier
        // ones: rings, cone, car, POIs, arrow, watermark, zoom label.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        // Recomputed each frame, because zoom, size or orientation may have changed since the last
        // one.
        doInternalMeasuring();

        // draw circles with distances
        drawCircleWithTextInPath(canvas, (double) mCircleGridRatios[0] * mMetersInHeight);
        drawCircleWithTextInPath(canvas, (double) mCircleGridRatios[1] * mMetersInHeight);
        drawCircleWithTextInPath(canvas, (double) mCircleGridRatios[2] * mMetersInHeight);
        drawCircleWithTextInPath(canvas, (double) mCircleGridRatios[3] * mMetersInHeight);

        // draw cone
        drawTriangleOfDetection(canvas);

        // car
        drawCar(canvas);

        // real POIs data
        drawPois(canvas);

        drawAzimuth(canvas);

        drawLicence(canvas, getContext().getString(R.string.licence_watermark));

        // draw zoom label
        if (mNeedDrawRatio) {
            drawRatio(canvas);
        }
    }

    /**
     * Function is responsible for all internal measuring.
     */
    private void doInternalMeasuring() {
        boolean isPortraitLocal = mIsPortraitScreenOrientation;
        boolean isLandscapeLocal = !mIsPortraitScreenOrientation;

        double widthMetersLocal = mMetersInHeight;

        // check here if mMetersInHeight should be scaled to width
        if (isLandscapeLocal) {
            widthMetersLocal *= ((float) canvasHeight / (float) canvasWidth);
        }

        // get cathetus of triangle
        double oCathetusMeters = widthMetersLocal / 2.0D;

        // get allowed angle
        allowedAngle = LocationUtils.getAllowedAngleForDistance((float) oCathetusMeters);

        // angle needed for calculation is half of allowed angle
        double angleHalved = allowedAngle / 2.0D;

        double aCathetusMeters = oCathetusMeters * Math.tan(Math.toRadians(angleHalved));
        // Converts metres to pixels with the same scale the rings use: the portrait height or
        // landscape width per mMetersInHeight.
        aCathetusPx = aCathetusMeters * ((isPortraitLocal ? canvasHeight : canvasWidth) / mMetersInHeight);
    }

    private void postOnScaleEvent() {
        // Example: zoomOut from 2.9 gives 3.335, clamped to 3.0, so the screen spans 3600 m.
        mScaleFactor = Math.max(MIN_SCALE_RATIO, Math.min(mScaleFactor, MAX_SCALE_RATIO));

        mMetersInHeight = BASE_METERS_IN_SCREEN_HEIGHT * mScaleFactor;

        handleOnScaleEvent();
    }

    /**
     * Shows the zoom label and recolours the ring labels. Removing the pending runnable before
     * reposting restarts the one-second timer, so the label stays until scaling has paused for a
     * full second.
     */
    private void handleOnScaleEvent() {
        mNeedDrawRatio = true;
        mTextPaintInCircle.setColor(ContextCompat.getColor(getContext(), R.color.radar_view_ratio_text));

        // Remove any pending runnable
        mHandler.removeCallbacks(mRatioDrawingSkipperRunnable);

        // and send new runnable with delay of 1 sec.
        mHandler.postDelayed(mRatioDrawingSkipperRunnable, 1000);
        invalidateView();
    }

    // Called when the size of the view changes and when the view is first
    // assigned a size
    @Override
    protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
        super.onSizeChanged(xNew, yNew, xOld, yOld);

        // setDimens and doInternalMeasuring both depend on the new size, so they run after these
        // assignments.
        canvasWidth = xNew;
        canvasHeight = yNew;
        // the cone's fade is sized to the real canvas, not to the defaults init built it with
        mAngleLinePaint.setShader(new LinearGradient(canvasWidth / 2, -canvasHeight / 2, canvasWidth / 2, canvasHeight / 2, Color.argb(0, 192, 192, 192), Color.argb(35, 255, 255, 255), Shader.TileMode.CLAMP));

        Log.d(TAG, "onSizeChanged " + xNew + ", " + yNew);
        setDimens();

        doInternalMeasuring();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Let the ScaleGestureDetector inspect all events.
        mScaleDetector.onTouchEvent(event);

        if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
            Log.d(TAG, "ACTION_POINTER_DOWN count: " + event.getPointerCount());
        }

        // The scale detector has already seen the event. The raw action is compared here, so a
        // second finger's pointer-down never matches ACTION_DOWN.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (isCarClicked(event.getX(), event.getY())) {
                    onDownOnMyCar = true;
                    Log.d(TAG, "onMyCar Clicked");
                }

                // notify the listener that poi details should be closed, and opened for a tapped POI
                if (mListener != null) {
                    mListener.onPoiDetailClosed();
                    Poi clickedPoi = isPoiClicked(event.getX(), event.getY());
                    if (clickedPoi != null) {
                        mListener.onPoiDetailClicked(clickedPoi);
                    }

                    return true;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                Log.d(TAG, "event action is ACTION_MOVE");
                if (onDownOnMyCar) {
                    // Finger height as a fraction of the canvas height. Example: y = 300 on a 2000
                    // px view gives 0.15; y = 1900 gives 0.95, clamped to 0.85.
                    float r = event.getY() / ((float) canvasHeight * 1.0f);
                    Log.d(TAG, "event action is ACTION_MOVE dy: " + event.getY() + " r: " + (r));

                    vertical_shift_ratio = Math.max(Math.min(MAX_VERTICAL_SHIFT_RATIO, r), MIN_VERTICAL_SHIFT_RATIO);
                    setDimens();
                    invalidate();
                }
                break;

            case MotionEvent.ACTION_UP:
                Log.d(TAG, "event action is ACTION_UP");

                // if event was moving car we should save new value here
                onDownOnMyCar = false;
                setDimens();
                invalidate();
                AppPreferences.saveRadarShift(getContext(),
                        vertical_shift_ratio);
                break;
        }

        return super.onTouchEvent(event);
    }

    /**
     * All three constructors end in init, so the paints, handler and bitmaps exist however the
     * view is inflated.
     */
    public RadarView(Context context) {
        super(context);

        Log.d(TAG, "constructor 1");
        init(context);
    }

    public RadarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Log.d(TAG, "constructor 2");
        init(context);
    }

    public RadarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Log.d(TAG, "constructor 3");
        init(context);
    }

    /**
     * Register listener to be notified about poi detail events.
     */
    public void registerListener(PoiListener listener) {
        Log.d(TAG, "registerListener");
        mListener = listener;
    }


    /**
     * Stores the reading and posts a redraw. The POI list is left as it is.
     */
    public void updateMyLocation(GpsReading gpsData) {
        setLastGpsData(gpsData);
        invalidateView();
    }

    /**
     * gpsData must not be null, because its location field is read straight away. A reading
     * without a bearing keeps the previous mLastValidBearing.
     */
    private void setLastGpsData(GpsReading gpsData) {
        mLastGpsData = gpsData;

        // store last valid bearing
        if ((mLastGpsData.location != null) && (mLastGpsData.location.hasBearing())) {
            mLastValidBearing = mLastGpsData.location.getBearing();
        }
    }

    /**
     * Call every time you would like to refresh pois and car position in view
     */
    public void setPois(List<Poi> carPoiList, GpsReading gpsReading) {
        // synchronize list from which paint(onDraw) is called
        synchronized (npois) {
            setLastGpsData(gpsReading);

            npois.clear();
            npois.addAll(carPoiList);

            invalidateView();
        }
    }

    /**
     * Centres the car box on the car position. It is half the bitmap's size normally and 0.75 of
     * it while dragging. Example: a 200 px bitmap gives a 100 px box, or 150 px while dragged.
     */
    private void setDimens() {
        Log.d(TAG, "setDimens");

        float zoom = onDownOnMyCar ? 1.5f : 1.0f;

        mCarBounds = new RectF(
                canvasWidth / 2 - ((float) mCarBitmap.getWidth()) * zoom / 4,
                ((float) canvasHeight) * vertical_shift_ratio - ((float) mCarBitmap.getHeight()) * zoom / 4,
                canvasWidth / 2 + ((float) mCarBitmap.getWidth()) * zoom / 4,
                ((float) canvasHeight) * vertical_shift_ratio + ((float) mCarBitmap.getHeight()) * zoom / 4);
    }

    /**
     * Receives tap results from onTouchEvent: onPoiDetailClosed on every down touch, then
     * onPoiDetailClicked for a tapped POI.
     */
    public interface PoiListener {
        void onPoiDetailClicked(final Poi poi);

        void onPoiDetailClosed();
    }

    /**
     * Function allows to zoom out view.
     */
    public void zoomOut() {
        Log.d(TAG, "zoomOut");
        mScaleFactor *= ZOOM_BY_CONTROLS_OUT_FACTOR;
        postOnScaleEvent();
    }

    /**
     * Function allows to zoom in view.
     */
    public void zoomIn() {
        Log.d(TAG, "zoomIn");
        mScaleFactor *= ZOOM_BY_CONTROLS_IN_FACTOR;
        postOnScaleEvent();
    }

    /**
     * Function switches between Landscape mode / Portrait mode.
     *
     * @param mode screen orientation, portrait when it is {@link Configuration#ORIENTATION_PORTRAIT}
     */
    public void setScreenMode(int mode) {
        // Only the cone is recomputed here. The rings and POIs pick up the orientation on the next
        // draw.
        mIsPortraitScreenOrientation = (mode == Configuration.ORIENTATION_PORTRAIT);

        Log.d(TAG, "setScreenMode mIsPortraitScreenOrientation: " + mIsPortraitScreenOrientation);

        doInternalMeasuring();

        invalidate();
    }

    /**
     * Rereads the unit preference. It posts no redraw, so the labels change on the next draw.
     */
    public void invalidateSpeedUnit() {
        Log.d(TAG, "invalidateSpeedUnit");
        mSpeedUnit = AppPreferences.getSpeedUnit(getContext());
    }

    @Override
    protected void onDetachedFromWindow() {
        Log.d(TAG, "onDetachedFromWindow");

        // Stops the pending label-hide so it cannot run after detachment.
        mHandler.removeCallbacks(mRatioDrawingSkipperRunnable);
        // Ends the pulse; the next highlighted hazard starts it again.
        if (mPulseAnimator != null) {
            mPulseAnimator.cancel();
            animationStarted = false;
        }

        super.onDetachedFromWindow();
    }

    /**
     * Sweeps animatedRatio from 0.7 to 1.0 in 1200 ms and back, forever, so one full pulse takes
     * 2.4 s. Each update triggers a redraw. The added lifecycle listener does nothing.
     */
    private void startPulseAnimation() {
        Log.d(TAG, "startPulseAnimation");

        ValueAnimator animator = ValueAnimator.ofFloat(0.7f, 1.0f);
        mPulseAnimator = animator;

        animator.setDuration(1200);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.setRepeatCount(ValueAnimator.INFINITE);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                animatedRatio = (float) animation.getAnimatedValue();
                invalidate();
            }
        });

        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });

        animator.start();
    }

    /**
     * Sets the hazard whose POI is highlighted on the radar.
     */
    public void setHazard(PoiWithDistance hazard) {
        mLastHazard = hazard;
    }

    /**
     * Clears the cached highlighted pair; drawPois sets it again from mLastHazard on the next
     * draw.
     */
    public void reset() {
        mDetectedHazardPair = null;
    }
}
