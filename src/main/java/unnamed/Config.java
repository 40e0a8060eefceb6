/*
 * Holds shared constants; LIMIT evaluates to 100, computed once as a double power and cast to int.
 */
package unnamed;

public interface Config {

	public interface Constants {
		int LIMIT =  (int) Math.pow(10, 2);
	}

}
