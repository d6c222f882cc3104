package pw.com.miralia.custom;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Puts space below each row of a list, and above the first row too when asked.
 */
public class SpaceItemDecoration extends RecyclerView.ItemDecoration {

    private final int space;
    private final boolean spaceAboveFirst;

    public SpaceItemDecoration(int space, boolean spaceAboveFirst) {
        this.space = space;
        this.spaceAboveFirst = spaceAboveFirst;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.bottom = space;
        if (spaceAboveFirst && parent.getChildAdapterPosition(view) == 0) {
            outRect.top = space;
        }
    }
}
