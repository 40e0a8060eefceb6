/*
 * Preallocates a 64-byte header, a 96-byte block, a 64-by-96 byte matrix and a 7-by-8 grid of
 * Channel objects, with every grid slot filled in the constructor.
 */
package unnamed;

public class ChannelBuffer {

	public byte[] header = new byte[64];
	public ByteBlock buffer = new ByteBlock();
	public Channel[][] slots = new Channel[7][8];

	public byte[][] matrix = new byte[64][96];

	public ChannelBuffer() {
		for (int i=0; i<7; i++) {
			for (int j=0; j<8; j++) {
				slots[i][j] = new Channel();
			}
		}
	}
}
