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
		// Integer.MAX_VALUE means not yet started. The first run loads initialVelocity.
		this.velocity = Integer.MAX_VALUE;
		this.step = 0;
	}

	@Override
	public final void run() {
		if (velocity == Integer.MAX_VALUE) {
			velocity = initialVelocity;
		}
		// Each step is a tenth of the remaining velocity, and at least 1 in size. For example, 250
		// gives 25 and leaves 225, while 5 gives 1. The loop stops once the velocity is 1 or less.
		step = (int) (((float) velocity) * 0.1F);
		if (step == 0) {
			if (velocity < 0) {
				step = -1;
			} else {
				step = 1;
			}
		}
		if (Math.abs(velocity) <= 1) {
			wheelView.a();
			wheelView.b_3.sendEmptyMessage(3000);
		} else {
			wheelView.u += step;
			if (!wheelView.q) {
				float f = wheelView.m;
				float f1 = (-wheelView.v) * f;
				float f2 = f * (wheelView.getItemsCount() - 1 - wheelView.v);
				if (wheelView.u <= f1 || wheelView.u >= f2) {
					// The step is undone before the fling stops at the bound.
					wheelView.u -= step;
					wheelView.a();
					wheelView.b_3
							.sendEmptyMessage(3000);
					return;
				}
			}
			wheelView.b_3.sendEmptyMessage(1000);
			velocity -= step;
		}
	}
}
