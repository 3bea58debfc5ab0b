// Stand-in for the MaterialStyledDialogs library's MaterialStyledDialog and its Builder
// (com.github.javiersantos, not served): a material-dialogs MaterialDialog whose custom view is a
// coloured header with an icon, the title, the description (in a scroll view when scrollable) and
// any custom view. The icon and the whole dialog may fade in when it shows.
package com.github.javiersantos.materialstyleddialogs;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.github.javiersantos.materialstyleddialogs.enums.Duration;

/**
 * Wraps a MaterialDialog whose custom view is laid out by build: a 120dp header, tinted only when
 * a colour resource was set; an optional centred 64dp icon; a bold title; the description, in a
 * weighted ScrollView when scrollable; and then the custom view. Buttons and cancelability go
 * straight to MaterialDialog.Builder. When dialog animation is on, the whole content fades in and
 * the icon animation is not used. Otherwise the icon alone may fade in, over FAST's 250 ms.
 */
public class MaterialStyledDialog {

    private final MaterialDialog mDialog;

    private MaterialStyledDialog(MaterialDialog dialog) {
        mDialog = dialog;
    }

    public void show() {
        mDialog.show();
    }

    public boolean isShowing() {
        return mDialog.isShowing();
    }

    public void dismiss() {
        mDialog.dismiss();
    }

    public static class Builder {

        private final Context mContext;
        private final MaterialDialog.Builder mDialogBuilder;
        private int mHeaderColor;
        private Integer mIcon;
        private CharSequence mTitle;
        private CharSequence mDescription;
        private View mCustomView;
        private boolean mScrollable;
        private boolean mIconAnimation;
        private Duration mAnimationDuration;

        public Builder(Context context) {
            mContext = context;
            mDialogBuilder = new MaterialDialog.Builder(context);
        }

        public Builder setHeaderColor(int colorRes) {
            mHeaderColor = colorRes;
            return this;
        }

        public Builder setIcon(Integer drawableRes) {
            mIcon = drawableRes;
            return this;
        }

        public Builder setTitle(CharSequence title) {
            mTitle = title;
            return this;
        }

        public Builder setDescription(CharSequence description) {
            mDescription = description;
            return this;
        }

        public Builder setCustomView(View customView) {
            mCustomView = customView;
            return this;
        }

        public Builder setScrollable(Boolean scrollable) {
            mScrollable = scrollable;
            return this;
        }

        public Builder withIconAnimation(Boolean animate) {
            mIconAnimation = animate;
            return this;
        }

        public Builder withDialogAnimation(Boolean animate, Duration duration) {
            mAnimationDuration = animate ? duration : null;
            return this;
        }

        public Builder setCancelable(Boolean cancelable) {
            mDialogBuilder.cancelable(cancelable);
            return this;
        }

        public Builder setPositiveText(CharSequence text) {
            mDialogBuilder.positiveText(text);
            return this;
        }

        public Builder onPositive(MaterialDialog.SingleButtonCallback callback) {
            mDialogBuilder.onPositive(callback);
            return this;
        }

        public Builder setPositive(String text, MaterialDialog.SingleButtonCallback callback) {
            return setPositiveText(text).onPositive(callback);
        }

        public Builder setNegative(String text, MaterialDialog.SingleButtonCallback callback) {
            mDialogBuilder.negativeText(text).onNegative(callback);
            return this;
        }

        public MaterialStyledDialog build() {
            float density = mContext.getResources().getDisplayMetrics().density;
            int padding = (int) (24 * density);

            LinearLayout content = new LinearLayout(mContext);
            content.setOrientation(LinearLayout.VERTICAL);

            FrameLayout header = new FrameLayout(mContext);
            if (mHeaderColor != 0) {
                header.setBackgroundColor(ContextCompat.getColor(mContext, mHeaderColor));
            }
            ImageView icon = new ImageView(mContext);
            if (mIcon != null) {
                icon.setImageResource(mIcon);
                header.addView(icon, new FrameLayout.LayoutParams((int) (64 * density), (int) (64 * density), Gravity.CENTER));
            }
            content.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (120 * density)));

            if (mTitle != null) {
                TextView title = new TextView(mContext);
                title.setText(mTitle);
                title.setTypeface(Typeface.DEFAULT_BOLD);
                title.setTextSize(20);
                title.setPadding(padding, padding, padding, 0);
                content.addView(title);
            }
            if (mDescription != null) {
                TextView description = new TextView(mContext);
                description.setText(mDescription);
                description.setPadding(padding, padding / 2, padding, padding / 2);
                if (mScrollable) {
                    ScrollView scroll = new ScrollView(mContext);
                    scroll.addView(description);
                    content.addView(scroll, new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
                } else {
                    content.addView(description);
                }
            }
            if (mCustomView != null) {
                content.addView(mCustomView);
            }

            MaterialDialog dialog = mDialogBuilder.customView(content, false).build();
            View animated = mAnimationDuration != null ? content : mIconAnimation ? icon : null;
            if (animated != null) {
                long duration = mAnimationDuration != null ? mAnimationDuration.getMillis() : Duration.FAST.getMillis();
                animated.setAlpha(0f);
                dialog.setOnShowListener(d -> animated.animate().alpha(1f).setDuration(duration));
            }
            return new MaterialStyledDialog(dialog);
        }
    }
}
