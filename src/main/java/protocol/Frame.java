/*
 * Wraps one received frame of shorts and reads its header by position: target, type, index, total
 * and a two-part data length, with the payload from slot 6 on. A frame whose type slot holds the
 * ACK code is flagged as an ack, which has no payload or total.
 */
package protocol;

import java.util.Arrays;
import message.MessageType;

public class Frame {
		private final String sender;
		private final short[] data;
		private final boolean ack;

		public Frame(String sender, short[] data) {
			this.sender = sender;
			this.data = data;
			this.ack = data.length > 1 && MessageType.ACK.getCode() == data[1];			
		}
		
		public String getSender(){
			return sender;
		}
		
		public short[] getData() {
			if (!ack) {
				return Arrays.copyOfRange(data, 6, getLength() + 6);
			} else {
				return null;
			}
		}

		public int getLength() {
			// The high part is shifted by 8 and added to the low part: data[4]=1 and data[5]=44
			// give 300.
			return (data[4] << 8) + data[5];
		}

		public int getTotal() {
			if (!ack) {
				return data[3];
			} else {
				return 0;
			}
		}


		public int getIndex() {
			return data[2];
		}

		public int getType() {
			return data[1];
		}

		public int getTarget() {
			return data[0];
		}

		public boolean isAck() {
			return ack;
		}
		
		public boolean hasHeader() {
			if (ack) {
				return data.length > 2;
			}
			if (data.length < 6) {
				return false;
			}
			int length = getLength();
			return length >= 0 && length <= data.length - 6;
		}

	}
