// Stand-in for AndroidPdfViewer 1.x's PDFView (com.github.barteksc.pdfviewer), written from the app's calls.
// Not a renderer: it opens the file, counts its pages
// (PdfRenderer, else the "/Type /Page" objects in the bytes), shows "page / count", turns pages on a swipe and
// calls the load-complete and page-change listeners. Pages are 1-based.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.PdfLoadCompleteListener;
import unnamed.PdfPageChangeListener;

/**
 * This stub is a TextView that only shows a page counter, while the library's PDFView is a
 * SurfaceView that renders the pages.
 */
public class PDFView extends TextView {
    private ScrollBar scrollBar;
    private PdfPageChangeListener pageListener;
    private boolean swipe, vertical;
    private int page, pageCount;
    private float downX, downY;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    public void setScrollBar(ScrollBar scrollBar) {
        this.scrollBar = scrollBar;
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public class Configurator {
        private final File file;
        private int defaultPage = 1;
        private boolean swipe = true, vertical;
        private PdfLoadCompleteListener loadListener;
        private PdfPageChangeListener pageListener;

        Configurator(File file) {
            this.file = file;
        }

        /** Page shown first. */
        public Configurator defaultPage(int defaultPage) {
            this.defaultPage = defaultPage;
            return this;
        }

        /** Swipe turns pages. */
        public Configurator enableSwipe(boolean swipe) {
            this.swipe = swipe;
            return this;
        }

        /** Swipe is vertical. */
        public Configurator swipeVertical(boolean vertical) {
            this.vertical = vertical;
            return this;
        }

        /** Minimap: nothing is rendered, so nothing to show. */
        public Configurator showMinimap(boolean minimap) {
            // The argument is ignored in this stub, whereas the library draws a minimap when it is
            // enabled.
            return this;
        }

        public Configurator onLoad(PdfLoadCompleteListener listener) {
            loadListener = listener;
            return this;
        }

        public Configurator onPageChange(PdfPageChangeListener listener) {
            pageListener = listener;
            return this;
        }

        /** Loads the file. */
        public void load() {
            // Loads synchronously on the calling thread and throws IllegalStateException on a read
            // error, while the library decodes in a background task and calls onLoad later.
            PDFView.this.swipe = swipe;
            PDFView.this.vertical = vertical;
            PDFView.this.pageListener = pageListener;
            try {
                pageCount = countPages(file);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            if (loadListener != null) loadListener.onLoadComplete(pageCount);
            showPage(defaultPage);
        }
    }

    private static int countPages(File file) throws IOException {
        try {
            ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            PdfRenderer renderer = new PdfRenderer(fd);
            int n = renderer.getPageCount();
            renderer.close();
            fd.close();
            if (n > 0) return n;
        } catch (Throwable e) {
            // native renderer unavailable (e.g. on a JVM): count the page objects instead
        }
        String text = new String(Files.readAllBytes(file.toPath()), "ISO-8859-1");
        Matcher m = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])").matcher(text);
        int n = 0;
        while (m.find()) n++;
        return n;
    }

    private void showPage(int p) {
        page = Math.max(1, Math.min(pageCount, p));
        setText(page + " / " + pageCount);
        if (scrollBar != null) scrollBar.setPage(page, pageCount);
        if (pageListener != null) pageListener.onPageChanged(page, pageCount);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP && swipe && pageCount > 0) {
            float d = vertical ? downY - event.getY() : downX - event.getX();
            if (Math.abs(d) > getResources().getDisplayMetrics().density * 40) {
                int next = page + (d > 0 ? 1 : -1);
                if (next >= 1 && next <= pageCount) showPage(next);
            }
        }
        return true;
    }
}
