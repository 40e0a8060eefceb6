/*
 * Returns a slide-in or slide-out resource only when gravity equals BOTTOM exactly; any other
 * value, including combined flags, yields -1.
 */
package unnamed;

import android.view.Gravity;

import com.zenritor.bigdata.android.R;

/**
 * @ClassName: AnimationResolver
 * @DescripTion: 动画决议器
 */
public class AnimationResolver {

	public static int resolve(int gravity, boolean isInAnim) {
		int anim = -1;

		switch (gravity) {
		case Gravity.BOTTOM:
			anim = isInAnim ? R.anim.slide_in_bottom
					: R.anim.slide_out_bottom;
		}
		return anim;
	}
}
