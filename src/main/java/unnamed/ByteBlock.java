/*
 * Holds one 96-byte array, allocated with each instance and public for direct access.
 */
package unnamed;

public class ByteBlock {
	
	public byte[] data = new byte[96];
}
