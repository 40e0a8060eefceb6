/*
 * Plain holder of three public int fields with no behavior; each starts at zero.
 */
package unnamed;

public class Coordinates {

	public int channel;
	public int streamType;
	public int blocked;
}
