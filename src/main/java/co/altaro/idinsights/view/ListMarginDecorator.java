package co.altaro.idinsights.view;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Puts the given margin (in pixels) above and below every item of a list.
 */
public class ListMarginDecorator extends RecyclerView.ItemDecoration {

    private final int px;

    public ListMarginDecorator(int px) {
        this.px = px;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.top = px;
        outRect.bottom = px;
    }
}
