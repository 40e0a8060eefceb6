/*
 * Timer task for a WheelView fling. Each run shifts totalScrollY by a tenth of the remaining
 * velocity and sends message 1000 to the wheel's handler. When velocity is spent, or a non-looping
 * wheel would pass an end, it cancels the future and sends 3000.
 */
package unnamed;

import com.bigkoo.pickerview.lib.WheelView;

import java.util.TimerTask;

public final class FlingTask extends TimerTask {
	final WheelView wheelView;
	int initialVelocity;
	int velocity;
	int step;

	public FlingTask(WheelView wheelView, int initialVelocity) {
		super();
		this.wheelView = wheelView;
		this.initialVelocity = initialVelocity;
		this.velocity = Integer.MAX_VALUE;
		this.step = 0;
	}

	@Override
	public final void run() {
		if (velocity == Integer.MAX_VALUE) {
			velocity = initialVelocity;
		}
		// For example, velocity 100 moves 10 and leaves 90, then moves 9 and leaves 81; below 10
		// the step rounds to 0 and is forced to ±1.
		step = (int) (((float) velocity) * 0.1F);
		if (step == 0) {
			if (velocity < 0) {
				step = -1;
			} else {
				step = 1;
			}
		}
		if (Math.abs(velocity) <= 1) {
			wheelView.cancelFuture();
			wheelView.handler.sendEmptyMessage(3000);
		} else {
			wheelView.totalScrollY += step;
			if (!wheelView.isLoop) {
				float itemHeight = wheelView.itemHeight;
				float top = (-wheelView.initPosition) * itemHeight;
				float bottom = itemHeight * (wheelView.getItemsCount() - 1 - wheelView.initPosition);
				if (wheelView.totalScrollY <= top || wheelView.totalScrollY >= bottom) {
					wheelView.totalScrollY -= step;
					wheelView.cancelFuture();
					wheelView.handler
							.sendEmptyMessage(3000);
					return;
				}
			}
			wheelView.handler.sendEmptyMessage(1000);
			velocity -= step;
		}
	}
}
