/*
 * Pairs a 96-byte block with a 7-by-8 grid of Channel objects, each created in the constructor.
 */
package unnamed;

public class StateSet {

	public ByteBlock buffer = new ByteBlock();
	public Channel[][] slots = new Channel[7][8];

	public StateSet() {
		for (int i=0; i<7; i++) {
			for (int j=0; j<8; j++) {
				slots[i][j] = new Channel();
			}
		}
	}

}
