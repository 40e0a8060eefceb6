package unnamed;

/**
 * Plain holder of three ints, each zero until assigned.
 */
public class Coordinates {

	public int first;
	public int second;
	public int third;
}
