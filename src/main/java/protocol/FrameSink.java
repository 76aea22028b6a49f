/*
 * Outlet for raw frames to send and for reassembled incoming messages.
 */
package protocol;

import message.MessageType;

public interface FrameSink {
	
	void transmit(String address, short[] frame);
	void onFrame(String sender, MessageType type, short[] data);

}
