package unnamed;

public class MathUtils {

	/**
	 * 取值范围,[evalMaxValue, salMaxValue]
	 * @param val value to clamp
	 * @param evalMaxValue lower bound
	 * @param salMaxValue upper bound
	 */
	public static int clamp(int val, int evalMaxValue, final int salMaxValue) {
		// A value at or below the lower bound returns the lower bound; e.g. clamp(5, 0, 3) gives
		// 3.
		if (val > evalMaxValue) {
			val = val < salMaxValue ? val : salMaxValue;
		} else {
			val = evalMaxValue;
		}
		return val;
	}
}
