/*
 * A RecyclerView that removes its adapter whenever it is detached from its window, so a detached
 * list keeps no adapter attached.
 */
package com.mivorio.dev452380.app449667;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

@SuppressWarnings({"UnusedDeclaration"})
public class DetachingRecyclerView extends RecyclerView {
	public DetachingRecyclerView(Context context) {
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Passing true also recycles the current item views as the null adapter is swapped in.
		swapAdapter(null, true);
	}
}
