/*
 * Reports the wheel's current item to its selection listener, which must be non-null when this
 * runs.
 */
package unnamed;

import com.bigkoo.pickerview.lib.WheelView;

public final class WheelSelectRunnable implements Runnable {
	final WheelView wheelView;

	public WheelSelectRunnable(WheelView wheelView) {
		this.wheelView = wheelView;
	}

	@Override
	public final void run() {
		wheelView.onItemSelectedListener.onItemSelected(wheelView.getCurrentItem());
	}
}
