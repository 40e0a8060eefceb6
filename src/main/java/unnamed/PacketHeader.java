/*
 * Plain holder of three byte fields, an int timestamp and a 48-byte payload array.
 */
package unnamed;

public class PacketHeader {
	public byte mode;
	public byte status;
	public byte level;
	public int timestamp;
	public byte[] payload = new byte[48];
}
