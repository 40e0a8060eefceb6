package unnamed;

import com.bigkoo.pickerview.lib.WheelView;

import java.util.TimerTask;

public final class WheelScrollTask extends TimerTask {
	final WheelView wheelView;

	final float initialVelocity;

	float velocity;

	public WheelScrollTask(WheelView wheelView, float initialVelocity) {
		this.wheelView = wheelView;
		this.initialVelocity = initialVelocity;
		// Integer.MAX_VALUE marks that run() has not yet executed; the first run replaces it with
		// initialVelocity capped at ±2000.
		velocity = Integer.MAX_VALUE;
	}

	@Override
	public final void run() {
		if (velocity == Integer.MAX_VALUE) {
			// 第一次执行时，记录手指抬起时的速度（每秒移动多少像素）
			if (Math.abs(initialVelocity) > 2000F) { // 限制最大速度为2000
				if (initialVelocity > 0.0F) {
					velocity = 2000F;
				} else {
					velocity = -2000F;
				}
			} else {
				velocity = initialVelocity;
			}
		}
		if (!(Math.abs(velocity) >= 0.0F && Math.abs(velocity) <= 20.0F)) { // 如果惯性滑动速度未衰减到20个像素以内
			// 根据当前速度计算出本次的位移
			int offset = (int) ((velocity * 10F) / 1000F);
			wheelView.totalScrollY -= offset; // 给WheelView设置位移
			// 非循环模式下，限制滚动不超出首尾两项
			if (!wheelView.isLoop) {
				float itemHeight = wheelView.itemHeight;
				float top = (-wheelView.initPosition) * itemHeight;
				float bottom = (wheelView.getItemsCount() - 1 - wheelView.initPosition) * itemHeight;
				// Within 0.3 item height of an end, the limit becomes totalScrollY from before this step, so
				// a further step that way is undone.
				if (wheelView.totalScrollY - itemHeight * 0.3 < top) {
					top = wheelView.totalScrollY + offset;
				} else if (wheelView.totalScrollY + itemHeight * 0.3 > bottom) {
					bottom = wheelView.totalScrollY + offset;
				}

				if (wheelView.totalScrollY <= top) {
					// ±40 becomes ±20 after the decay below, so the next run() stops.
					velocity = 40F;
					wheelView.totalScrollY = (int) top;
				} else if (wheelView.totalScrollY >= bottom) {
					wheelView.totalScrollY = (int) bottom;
					velocity = -40F;
				}
			}
			// 速度逐步衰减
			if (velocity < 0.0F) {
				velocity += 20F;
			} else {
				velocity -= 20F;
			}
			wheelView.handler.sendEmptyMessage(1000); // 通知重绘
		} else {
			wheelView.cancelFuture();
			wheelView.handler.sendEmptyMessage(2000); //归位，判断当前选项居中
		}
	}
}
