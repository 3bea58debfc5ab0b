// Stand-in for the MaterialShowcaseView library (uk.co.deanwild, not served): an overlay added to
// the activity's window that darkens everything with the mask colour except a circle around the
// target, and shows the content text and a dismiss text beside it. Tapping the dismiss text (or,
// with dismiss-on-touch, anywhere) removes it. The listener hears when it is shown and dismissed.
package uk.co.deanwild.materialshowcaseview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MaterialShowcaseView extends FrameLayout {

    private final Paint mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mMaskPath = new Path();
    private final LinearLayout mTextContainer;
    private final TextView mContentView;
    private final TextView mDismissView;
    private final int mPadding;

    private View mTarget;
    private int mDelay;
    private boolean mDismissOnTouch;
    private boolean mRenderOverNavigationBar;
    private IShowcaseListener mListener;
    private boolean mDismissed;

    private MaterialShowcaseView(Context context) {
        super(context);
        setWillNotDraw(false);
        setClickable(true);
        mPadding = (int) (16 * getResources().getDisplayMetrics().density);
        mMaskPaint.setColor(0xdd000000);

        mContentView = new TextView(context);
        mContentView.setTextColor(Color.WHITE);
        mDismissView = new TextView(context);
        mDismissView.setTextColor(Color.WHITE);
        mDismissView.setPadding(0, mPadding, 0, mPadding);
        mDismissView.setOnClickListener(v -> hide());

        mTextContainer = new LinearLayout(context);
        mTextContainer.setOrientation(LinearLayout.VERTICAL);
        mTextContainer.setPadding(mPadding, mPadding, mPadding, mPadding);
        mTextContainer.addView(mContentView);
        mTextContainer.addView(mDismissView);
        addView(mTextContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
    }

    /** The target's centre (x, y) and the hole's radius, in this view's coordinates; null without a target. */
    private float[] getHole() {
        if (mTarget == null || getWidth() == 0) {
            return null;
        }
        int[] target = new int[2];
        int[] self = new int[2];
        mTarget.getLocationInWindow(target);
        getLocationInWindow(self);
        return new float[]{
                target[0] - self[0] + mTarget.getWidth() / 2f,
                target[1] - self[1] + mTarget.getHeight() / 2f,
                Math.max(mTarget.getWidth(), mTarget.getHeight()) / 2f + mPadding};
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The text goes below a target in the upper half of the screen and above one in the lower half.
        float[] hole = getHole();
        if (hole == null) {
            mTextContainer.setTranslationY((getHeight() - mTextContainer.getHeight()) / 2f);
        } else if (hole[1] < getHeight() / 2f) {
            mTextContainer.setTranslationY(hole[1] + hole[2]);
        } else {
            mTextContainer.setTranslationY(hole[1] - hole[2] - mTextContainer.getHeight());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mMaskPath.reset();
        mMaskPath.setFillType(Path.FillType.EVEN_ODD);
        mMaskPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        float[] hole = getHole();
        if (hole != null) {
            mMaskPath.addCircle(hole[0], hole[1], hole[2], Path.Direction.CW);
        }
        canvas.drawPath(mMaskPath, mMaskPaint);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mDismissOnTouch && event.getAction() == MotionEvent.ACTION_UP) {
            hide();
        }
        // The overlay takes every touch, so the screen under it is not used while it shows.
        return true;
    }

    private void show(Activity activity) {
        ViewGroup parent = mRenderOverNavigationBar
                ? (ViewGroup) activity.getWindow().getDecorView()
                : (ViewGroup) activity.findViewById(android.R.id.content);
        parent.postDelayed(() -> {
            if (activity.isFinishing()) {
                return;
            }
            // The overlay appears in one step with no fade-in, unlike the library, which by
            // default fades the showcase in.
            parent.addView(this, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            if (mListener != null) {
                mListener.onShowcaseDisplayed(this);
            }
        }, mDelay);
    }

    private void hide() {
        if (mDismissed) {
            return;
        }
        mDismissed = true;
        // The overlay is removed at once with no fade-out, unlike the library, which by default
        // fades the showcase out before taking it off the window.
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        if (mListener != null) {
            mListener.onShowcaseDismissed(this);
        }
    }

    public static class Builder {

        private final Activity mActivity;
        private final MaterialShowcaseView mView;

        public Builder(Activity activity) {
            mActivity = activity;
            mView = new MaterialShowcaseView(activity);
        }

        public Builder setContentText(int resId) {
            mView.mContentView.setText(resId);
            return this;
        }

        public Builder setDismissText(int resId) {
            mView.mDismissView.setText(resId);
            return this;
        }

        public Builder setDismissTextColor(int colour) {
            mView.mDismissView.setTextColor(colour);
            return this;
        }

        public Builder setTarget(View target) {
            mView.mTarget = target;
            return this;
        }

        public Builder setDelay(int delayMillis) {
            mView.mDelay = delayMillis;
            return this;
        }

        public Builder setMaskColour(int colour) {
            mView.mMaskPaint.setColor(colour);
            return this;
        }

        public Builder setListener(IShowcaseListener listener) {
            mView.mListener = listener;
            return this;
        }

        public Builder setDismissOnTouch(boolean dismissOnTouch) {
            mView.mDismissOnTouch = dismissOnTouch;
            return this;
        }

        /** Adds the overlay to the whole window (over the navigation bar) instead of the content area. */
        public Builder renderOverNavigationBar() {
            mView.mRenderOverNavigationBar = true;
            return this;
        }

        public MaterialShowcaseView show() {
            mView.show(mActivity);
            return mView;
        }
    }
}
