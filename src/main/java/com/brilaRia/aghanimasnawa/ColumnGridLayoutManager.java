/*
 * Widens a requested grid column count so each column comes close to a reference item width,
 * measured against the attached RecyclerView's actual width. setSpanCount keeps the caller's
 * request in spanCount, and attaching applies an adjusted count computed from that request. If the
 * view has no width yet, a one-shot global-layout listener recomputes once layout finishes. The
 * view is held weakly and cleared on detach, so the requested count is used unchanged whenever no
 * view is attached.
 */
package com.brilaRia.aghanimasnawa;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    protected int spanCount;
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Example: reference width 1200 with 3 requested gives an ideal of 400; on a 2000-wide view, 3
     * gives a difference of 266, 4 gives 100 and 5 gives 0, then 6 gives 67 and returns 5. On a
     * 1000-wide view, 3 gives 67 and 4 gives 150, so it returns 3.
     */
    protected final int computeSpanCount(int requested) {
        RecyclerView recyclerView = this.recyclerView.get();

        if (recyclerView == null) {
            return requested;
        }
        // A zero width returns the requested count for now and registers a listener that applies
        // the adjusted count after layout.
        if (recyclerView.getWidth() == 0) {
            // Not laid out yet; recompute once the layout pass is done
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanCountListener(recyclerView));
        } else {
            Context context = recyclerView.getContext();

            if (ScreenUtils.shouldFitColumns(context)) {
                // Pick the span count whose item width is closest to the reference item width

                int width = recyclerView.getWidth();
                // Up to nine counts are tried, from the requested count through requested plus
                // eight.
                int broadeningIncrement = 9;
                int idealItemWidth = ScreenUtils.getReferenceWidth(context) / requested;
                int spanCount = requested;
                // Despite its name, this holds the smallest difference from the ideal width found
                // so far.
                int currentSpanWidth = Integer.MAX_VALUE;
                int currentDiff = Integer.MAX_VALUE;
                int lastDiff = 0;
                for (int i = 0; i < broadeningIncrement; ++i) {
                    int prospectiveSpanCount = requested + i;
                    int prospectiveSpanWidth = width / prospectiveSpanCount;
                    currentDiff = Math.abs(prospectiveSpanWidth - idealItemWidth);
                    if (currentDiff < currentSpanWidth) {
                        spanCount = prospectiveSpanCount;
                        currentSpanWidth = currentDiff;
                        lastDiff = currentDiff;
                    } else {
                        // The loop stops at the first count whose difference grows again, keeping
                        // the best count seen.
                        if (currentDiff > lastDiff) {
                            return spanCount;
                        }
                        lastDiff = currentDiff;
                    }
                }
                return spanCount;
            }
            return requested;
        }
        return requested;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerView = new WeakReference<>(view);
        // The stored span count is the requested one from the last setSpanCount call; the adjusted
        // count is set on the grid alone, so each attach starts again from the request.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Clearing the reference makes computeSpanCount return the request unchanged until the
        // next attach.
        recyclerView = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Stores the caller's request so later recomputations start from it and not from an
        // adjusted count.
        this.spanCount = spanCount;
    }

    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first so it runs after only one layout pass; the older
            // method name is needed before Jelly Bean.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Calls the superclass setter directly so the adjusted count does not overwrite the
            // stored request.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
