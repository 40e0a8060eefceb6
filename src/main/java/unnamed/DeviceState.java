/*
 * Aggregates preallocated parts: a 32-byte name buffer, a ChannelGroup, three 7-by-8 Channel grids
 * inside StateSet, ChannelBuffer and ChannelSet, and four Port objects, so no field or port entry
 * is null after construction.
 */
package unnamed;

public class DeviceState extends BaseState {

	public byte[] channelName = new byte[32];
	public ChannelGroup channels = new ChannelGroup();
	public StateSet stateSlots = new StateSet();
	public ChannelBuffer buffers = new ChannelBuffer();
	public ChannelSet channelSlots = new ChannelSet();
	public Port[] ports = new Port[4];

	public DeviceState() {
        for (int i=0; i<4; i++) {
            ports[i] = new Port();
        }
	}
}
