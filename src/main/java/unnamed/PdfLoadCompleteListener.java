package unnamed;

/**
 * Told the page count once a PDF has been loaded.
 */
public interface PdfLoadCompleteListener {
    void onLoadComplete(int nbPages);
}
