package unnamed;

/**
 * Told the new page (1-based) and the page count when the shown page changes.
 */
public interface PdfPageChangeListener {
    void onPageChanged(int page, int pageCount);
}
