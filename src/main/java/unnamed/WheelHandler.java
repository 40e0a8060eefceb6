/*
 * Runs WheelView updates on the handler's thread: message 1000 redraws, 2000 starts a fling smooth
 * scroll, and 3000 reports the selected item; other codes are ignored.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

import com.bigkoo.pickerview.lib.WheelView;

public final class WheelHandler extends Handler {
	final WheelView wheelView;

	public WheelHandler(WheelView wheelView) {
		super();
		this.wheelView = wheelView;
	}

	@Override
	public final void handleMessage(Message msg) {
		switch (msg.what) {
		case 1000:
			wheelView.invalidate();
			break;
		case 2000:
			wheelView.smoothScroll(WheelView.ACTION.FLING);
			break;
		case 3000:
			wheelView.onItemSelected();
			break;
		}
	}
}
