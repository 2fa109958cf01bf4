package com.dalvofen.melody200.bestsongs;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager that, on tablets, adjusts the span count to the actual RecyclerView width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
  protected int columns;
  /**
   * Weak, so the manager does not keep a detached RecyclerView alive. It is cleared on detach.
   */
  protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);

  public ColumnGridLayoutManager(Context context, int manualSpanCount) {
    super(context, manualSpanCount);
  }

  /**
   * Returns prefSpanCount unchanged when unattached, before the first layout, or on non-tablets.
   */
  protected final int computeSpanCount(int prefSpanCount) {
    // change span count based on width
    final RecyclerView recyclerView = recyclerRef.get();
    if (recyclerView == null) {
      return prefSpanCount;
    }
    // A width of 0 means the view is not measured yet. The listener recomputes the span count
    // after the first global layout.
    if (recyclerView.getWidth() == 0) {
      // schedule a layout when view width is determined
      recyclerView.getViewTreeObserver()
          .addOnGlobalLayoutListener(new GlobalLayoutSpanUpdater(recyclerView));
      return prefSpanCount;
    }
    final Context context = recyclerView.getContext();
    if (ScreenUtils.isTablet(context)) {
      final int recyclerWidth = recyclerView.getWidth();
      // The target column width is based on screen width over the preferred count, while
      // candidates divide the view width.
      final int desiredColDipWidth = ScreenUtils.getScreenWidth(context) / prefSpanCount;

      int spanCount = prefSpanCount;

      // scan span counts upwards from the preferred one for the column width
      // closest to the desired one
      int scanCount = 9;
      int smallestError = Integer.MAX_VALUE;
      int spanCountBase = spanCount;

      // The search stops at the first increase in error, because the width/sc error falls and then
      // rises as sc grows. For example, with width 1200, target 300 and base 3: sc=3 gives error
      // 100, sc=4 gives 0, sc=5 gives 60, so the result is 4.
      for (int sc = spanCountBase; sc < spanCountBase + scanCount; sc++) {
        int itemWidth = recyclerWidth / sc;
        int error = Math.abs(itemWidth - desiredColDipWidth);
        if (error < smallestError) {
          smallestError = error;
          spanCount = sc;
        } else if (error > smallestError) {
          // the error is growing again, no need to scan others
          break;
        }
      }
      return spanCount;
    } else {
      return prefSpanCount;
    }
  }

  @Override
  public void onAttachedToWindow(RecyclerView view) {
    super.onAttachedToWindow(view);
    recyclerRef = new WeakReference<RecyclerView>(view);
    // set span count, keeping columns as the preferred count
    super.setSpanCount(computeSpanCount(columns));
  }

  @Override
  public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
    super.onDetachedFromWindow(view, recycler);
    recyclerRef = new WeakReference<RecyclerView>(null);
  }

  @Override
  public void setSpanCount(int value) {
    super.setSpanCount(value);
    // Remembers the count a caller asks for as the preferred one. Computed counts are applied
    // through GridLayoutManager's setter, so recomputations always start from this value.
    columns = value;
  }

  protected final class GlobalLayoutSpanUpdater
      implements ViewTreeObserver.OnGlobalLayoutListener {
    private RecyclerView recyclerView;
    public GlobalLayoutSpanUpdater(RecyclerView recyclerView) {
      this.recyclerView = recyclerView;
    }

    @Override
    public final void onGlobalLayout() {
      // removeOnGlobalLayoutListener is available since 16
      // Removed on the first callback, so the recomputation runs once per scheduling.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
      } else {
        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      }
      ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(columns));
    }
  }
}
