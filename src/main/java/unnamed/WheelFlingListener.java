/*
 * Gesture listener that forwards a fling's vertical velocity to its WheelView through scrollBy.
 */
package unnamed;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.bigkoo.pickerview.lib.WheelView;

/**
 * 滑轮滚动监听器
 */
public final class WheelFlingListener extends GestureDetector.SimpleOnGestureListener {
    final WheelView wheelView;

    public WheelFlingListener(WheelView wheelView) {
        this.wheelView = wheelView;
    }

    @Override
    public final boolean onFling(MotionEvent e1,
                                 MotionEvent e2, float velocityX,
                                 float velocityY) {
        // Only velocityY is used, so horizontal flings do not move the wheel.
        this.wheelView.scrollBy(velocityY);
        // Returning true tells GestureDetector the fling was handled.
        return true;
    }
}
