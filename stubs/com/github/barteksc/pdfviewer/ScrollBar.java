// Stand-in for AndroidPdfViewer 1.x's ScrollBar (com.github.barteksc.pdfviewer), written from the app's calls.
// A thin bar whose handle marks the current page of the PDFView it is set on.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ScrollBar extends View {
    private final Paint paint = new Paint();
    private int page, pageCount;

    public ScrollBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xff888888);
    }

    void setPage(int page, int pageCount) {
        this.page = page;
        this.pageCount = pageCount;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (pageCount <= 0) return;
        float h = (float) getHeight() / pageCount;
        canvas.drawRect(0, (page - 1) * h, getWidth(), page * h, paint);
    }
}
