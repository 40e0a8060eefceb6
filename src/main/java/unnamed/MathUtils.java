package unnamed;

public class MathUtils {

	/**
	 * 取值范围,[min, max]
	 * @param val value to clamp
	 * @param min lower bound
	 * @param max upper bound
	 */
	public static int clamp(int val, int min, final int max) {
		// A value at or below the lower bound returns the lower bound; e.g. clamp(5, 0, 3) gives
		// 3.
		if (val > min) {
			val = val < max ? val : max;
		} else {
			val = min;
		}
		return val;
	}
}
