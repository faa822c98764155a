package com.Torlarel;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Chooses the span count from the view's width once the RecyclerView is attached and laid out.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

	/**
	 * Weak, so the manager does not keep a detached RecyclerView alive.
	 */
	protected WeakReference<RecyclerView> recyclerViewRef;

	/**
	 * The span count that was last set
	 */
	protected int columnSpan;

	/**
	 * The span count given to the constructor, from which every recalculation starts
	 */
	protected final int minColumnSpan;

	public ColumnGridLayoutManager(final Context context, final int columnSpan) {
		super(context, columnSpan);
		this.minColumnSpan = columnSpan;

		recyclerViewRef = new WeakReference<RecyclerView>(null);
	}

	/**
	 * @see RecyclerView.LayoutManager#onAttachedToWindow(RecyclerView)
	 */
	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
		this.recyclerViewRef = new WeakReference<>(view);
		// Each recalculation starts from the constructor's count, so reattaching at the same width
		// gives the same count. The count never drops below it.
		this.setSpanCount(this.computeSpanCount(this.minColumnSpan));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		this.recyclerViewRef = new WeakReference<RecyclerView>(null);
	}

	/**
	 * Remembers the span count that was last set.
	 *
	 * @see android.support.v7.widget.GridLayoutManager#setSpanCount(int)
	 */
	@Override
	public void setSpanCount(int value) {
		super.setSpanCount(value);
		this.columnSpan = value;
	}

	/**
	 * Picks the span count, from minSpanCount up to minSpanCount + 8, whose column width comes
	 * closest to the screen width divided by minSpanCount.
	 */
	protected final int computeSpanCount(int minSpanCount) {
		final RecyclerView recyclerView = this.recyclerViewRef.get();

		if (recyclerView == null) return minSpanCount;

		// A view not yet laid out has width 0; the listener recalculates once a width exists.
		if (recyclerView.getWidth() == 0) {
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new WidthReadyListener(recyclerView));
			return minSpanCount;
		}

		final int recyclerViewWidth, itemWidth, newSpanCount;

		final Context context = recyclerView.getContext();

		if (ScreenUtils.shouldFitColumns(context)) {
			recyclerViewWidth = recyclerView.getWidth();
			itemWidth         = ScreenUtils.getScreenWidth(context) / minSpanCount;

			int  smallestError = Integer.MAX_VALUE, previousError = Integer.MAX_VALUE, newError;
			int  bestSpanCount = minSpanCount;

			for (int i = 0; i < 9; i++) {
				// With screen width 1000 and minSpanCount 2, itemWidth is 500. At width 1600, i=0
				// gives error 300, i=1 gives 33 and i=2 gives 100. The loop stops there and picks
				// 3.
				newError = Math.abs(recyclerViewWidth / (minSpanCount + i)
									- itemWidth);
				if (newError < smallestError) {
					smallestError = newError;
					bestSpanCount     = minSpanCount + i;
				} else if (newError > previousError) {
					// Stops once the error rises, since larger counts only shrink columns further.
					break;
				}
				previousError = newError;
			}
			newSpanCount = bestSpanCount;

		} else {
			recyclerViewWidth = recyclerView.getWidth();
			newSpanCount = minSpanCount;
		}

		return newSpanCount;
	}

	/**
	 * Recalculates the span count once the RecyclerView has been laid out and has a width.
	 */
	protected final class WidthReadyListener
		implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;

		public WidthReadyListener(RecyclerView view) {
			this.recyclerView = view;
		}

		@Override
		public final void onGlobalLayout() {
			// Below API 16 only the older removeGlobalOnLayoutListener exists. Removing the
			// listener here makes it run once.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			((GridLayoutManager) this.recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(minColumnSpan));
		}
	}
}
