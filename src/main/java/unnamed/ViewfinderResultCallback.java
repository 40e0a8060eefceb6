/*
 * Connects decoding to drawing: each point the decoder reports while it is still working is handed
 * straight to the ViewfinderView given at construction, with no filtering.
 */
package unnamed;

import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.zenritor.bigdata.android.core.zxing.view.ViewfinderView;

/**
 * Passes possible result points on to the viewfinder view.
 */
public final class ViewfinderResultCallback implements ResultPointCallback {

	private final ViewfinderView viewfinderView;

	public ViewfinderResultCallback(ViewfinderView viewfinderView) {
		this.viewfinderView = viewfinderView;
	}

	@Override
	public void foundPossibleResultPoint(ResultPoint point) {
		viewfinderView.addPossibleResultPoint(point);
	}
}
