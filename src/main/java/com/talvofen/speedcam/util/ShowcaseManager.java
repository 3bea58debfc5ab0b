/*
 * Runs a guided tour as a single-instance sequence of highlight overlays on a LandingActivity,
 * showing one item at a time. startFullShowCase stores the activity and items and shows the first
 * one. Each dismissal runs that item's end action on the activity and then shows the next item,
 * until the array is used up. Colours come from configure, so it has to be called before the tour
 * starts; otherwise both colours stay 0.
 */
package com.talvofen.speedcam.util;

import android.view.View;

import com.talvofen.speedcam.LandingActivity;

import uk.co.deanwild.materialshowcaseview.IShowcaseListener;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

public enum ShowcaseManager {

    /**
     * The only instance, so the index, items and activity are shared by every caller.
     */
    INSTANCE;

    public enum ShowcaseEndAction {
        OPEN_DRAWER_LEFT,
        HIDE_DRAWER_RIGHT,
        OPEN_DRAWER_RIGHT,
        ON_SHOWCASE_FINISHED
    }

    /**
     * Index of the next item to show, not of the one currently on screen.
     */
    private int mCurrent;
    private ShowcaseItem[] mItems;
    private int mMaskColour;
    private int mDismissTextColour;

    private LandingActivity mActivity;
    private ShowcaseItem mCurrentShowingItem;

    public static class ShowcaseItem {

        public ShowcaseItem(View target, int textRes, int dismissText, ShowcaseEndAction endAction) {
            this.target = target;
            this.textRes = textRes;
            this.dismissText = dismissText;
            this.endAction = endAction;
            // Items built without a delay are shown at once.
            this.delayMs = 0;
        }

        public ShowcaseItem(View target, int textRes, int dismissText, int delayMs, ShowcaseEndAction endAction) {
            this(target, textRes, dismissText, endAction);
            this.delayMs = delayMs;
        }

        public View target;
        public int textRes;
        public int delayMs;
        public int dismissText;
        public ShowcaseEndAction endAction;
    }

    private IShowcaseListener mListener = new IShowcaseListener() {
        @Override
        public void onShowcaseDisplayed(MaterialShowcaseView showcaseView) {

        }

        @Override
        public void onShowcaseDismissed(MaterialShowcaseView showcaseView) {
            // mCurrentShowingItem is still the dismissed item here, because next() replaces it
            // only after the action has run.
            if (mCurrentShowingItem.endAction != null) {
                mActivity.doShowCaseAction(mCurrentShowingItem.endAction);
            }

            next();
        }
    };

    private void next() {
        // After the last item, nothing is shown and no further callback happens; a null or empty
        // array would fail or stop here.
        if(mItems.length <= mCurrent)
            return;

        mCurrentShowingItem = mItems[mCurrent];
        new MaterialShowcaseView.Builder(mActivity)
                .setContentText(mCurrentShowingItem.textRes).setDismissText(mCurrentShowingItem.dismissText)
                .setTarget(mCurrentShowingItem.target)
                .setDelay(mCurrentShowingItem.delayMs)
                .setMaskColour(mMaskColour)
                .setDismissTextColor(mDismissTextColour)
                .setListener(mListener)
                .setDismissOnTouch(true)
                .renderOverNavigationBar()
                .show();
        // Advanced after show() so the dismissal callback, which calls next(), picks the following
        // item.
        mCurrent++;
    }

    public void configure(int maskColour, int dismissColour) {
        mMaskColour = maskColour;
        mDismissTextColour = dismissColour;

    }

    public void startFullShowCase(LandingActivity activity, ShowcaseItem[] items) {

        // Calling this again replaces the activity and items and restarts from index 0.
        mActivity = activity;
        mItems = items;
        mCurrent = 0;

        next();
    }

}
