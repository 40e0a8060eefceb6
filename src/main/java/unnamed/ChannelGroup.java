/*
 * Holds eight Sensor and eight Channel objects; the constructor fills both arrays so no entry is
 * null.
 */
package unnamed;

public class ChannelGroup {
	
	public Sensor[] sensors = new Sensor[8];
	public Channel[] channels = new Channel[8];

	public ChannelGroup() {
		for (int i=0; i<8; i++) {
            sensors[i] = new Sensor();
            channels[i] = new Channel();
		}
	}
}
