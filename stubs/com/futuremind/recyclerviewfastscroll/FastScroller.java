// Stand-in for the recyclerviewfastscroll library's FastScroller (com.futuremind, not served): a
// vertical strip beside a RecyclerView with a handle. Dragging the handle scrolls the RecyclerView
// to the same share of its items and shows, in a bubble beside the handle, the section title that
// the adapter (a SectionTitleProvider) gives for that item. The handle follows the list's scrolling.
package com.futuremind.recyclerviewfastscroll;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class FastScroller extends FrameLayout {

    private final View mHandle;
    private final TextView mBubble;
    private RecyclerView mRecyclerView;
    private boolean mDragging;

    public FastScroller(Context context) {
        this(context, null);
    }

    /**
     * The attrs go only to FrameLayout, so the library's own style attributes for handle and
     * bubble colours are ignored here: the handle is always grey and the bubble always dark grey.
     */
    public FastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        setClipChildren(false);

        mHandle = new View(context);
        mHandle.setBackgroundColor(Color.GRAY);
        addView(mHandle, new LayoutParams((int) (8 * density), (int) (48 * density), Gravity.TOP | Gravity.END));

        mBubble = new TextView(context);
        mBubble.setTextColor(Color.WHITE);
        mBubble.setBackgroundColor(Color.DKGRAY);
        mBubble.setGravity(Gravity.CENTER);
        mBubble.setMinWidth((int) (48 * density));
        mBubble.setMinHeight((int) (48 * density));
        mBubble.setVisibility(INVISIBLE);
        LayoutParams bubbleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
        bubbleParams.setMarginEnd((int) (8 * density));
        addView(mBubble, bubbleParams);
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                if (!mDragging) {
                    int range = rv.computeVerticalScrollRange() - rv.computeVerticalScrollExtent();
                    setHandlePosition(range <= 0 ? 0f : (float) rv.computeVerticalScrollOffset() / range);
                }
            }
        });
    }

    private void setHandlePosition(float share) {
        float y = share * (getHeight() - mHandle.getHeight());
        mHandle.setY(y);
        mBubble.setY(Math.max(0f, y + mHandle.getHeight() - mBubble.getHeight()));
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        // Only vertical dragging is handled, while the library also offers a horizontal
        // orientation.
        if (action == MotionEvent.ACTION_DOWN) {
            // A drag starts on the handle only.
            if (event.getX() < mHandle.getX() || event.getY() < mHandle.getY()
                    || event.getY() > mHandle.getY() + mHandle.getHeight()) {
                return false;
            }
            mDragging = true;
            mBubble.setVisibility(VISIBLE);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mDragging = false;
            mBubble.setVisibility(INVISIBLE);
            return true;
        }
        if (!mDragging) {
            return false;
        }
        int height = getHeight() - mHandle.getHeight();
        float share = height <= 0 ? 0f : Math.min(1f, Math.max(0f, (event.getY() - mHandle.getHeight() / 2f) / height));
        setHandlePosition(share);
        scrollTo(share);
        return true;
    }

    private void scrollTo(float share) {
        RecyclerView.Adapter<?> adapter = mRecyclerView == null ? null : mRecyclerView.getAdapter();
        if (adapter == null || adapter.getItemCount() == 0) {
            return;
        }
        int position = Math.round(share * (adapter.getItemCount() - 1));
        RecyclerView.LayoutManager layoutManager = mRecyclerView.getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(position, 0);
        } else {
            mRecyclerView.scrollToPosition(position);
        }
        if (adapter instanceof SectionTitleProvider) {
            mBubble.setText(((SectionTitleProvider) adapter).getSectionTitle(position));
        }
    }
}
