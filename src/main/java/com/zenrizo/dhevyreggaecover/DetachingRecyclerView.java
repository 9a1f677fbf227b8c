package com.zenrizo.dhevyreggaecover;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

  // Drop the adapter when the view leaves its window, so the adapter and
  // whatever it references (such as the activity) can be garbage collected.
  @Override
  public void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // Passing true also removes and recycles the current item views, so none of them keep the old
    // adapter's data attached.
    swapAdapter(null, true);
  }

  public DetachingRecyclerView(Context context) {
    super(context);
  }

  public DetachingRecyclerView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }
}
