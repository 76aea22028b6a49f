/*
 * Moves typed messages over a frame link. Outgoing data is split into numbered frames and sent
 * through a FrameSink, while incoming frames are filtered, reassembled per sender and handed back
 * to the sink. receive only queues a frame; process must be called repeatedly to drain queued data
 * frames and then step the transmit state machine. Sending starts only after setSendEnabled(true),
 * and broadcast-type messages wait for an ack and are resent whole on timeout. The three lists are
 * guarded by synchronized blocks on themselves around adds and removes.
 */
package protocol;

import app.cache2.GlobalLogger;
import app.log.LogListener.LogLevel;
import app.text.CommonUtils;
import message.MessageType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FrameProtocol {

	/**
	 * Maps a frame's type slot to its MessageType; handleFrame drops frames with unknown codes.
	 */
	private static final Map<Integer, MessageType> typesByCode = new TreeMap<>();

	static {
		for (MessageType t : MessageType.values()) {
			typesByCode.put(t.getCode(), t);
		}
	}
	
	private final List<Frame> pendingFrames = new ArrayList<>();
	private final List<Frame> ackFrames = new ArrayList<>();
	private final List<OutgoingMessage> outgoing = new ArrayList<>();
	/**
	 * Holds partial multi-frame messages, one buffer per sender name; a new first chunk replaces
	 * any unfinished buffer.
	 */
	private final Map<String, FrameBuffer> buffersBySender = new TreeMap<>();

	private TransmitState state = TransmitState.REPOS;
	private boolean initRequested = false;
	private boolean sendEnabled = false;
	private OutgoingMessage current = null;
	private long ackDeadline = 0L;
	private short sequence = 0;
	private String localName = null;
	private final int instanceId;
	private final int sourceId;
	private final int targetId;
	private final FrameSink sink;

	public FrameProtocol(int instanceId, int sourceId, int targetId, FrameSink sink) {
		this.instanceId = instanceId;
		this.sourceId = sourceId;
		this.targetId = targetId;
		this.sink = sink;
	}

	private void queueIncoming(Frame frame) {
		// Drops frames too short for their stated length, or whose first slot is not targetId.
		if (!frame.hasHeader() || frame.getTarget() != targetId) {
			return;
		}
		// A data frame needs 1 <= index <= total; for example, index 3 of total 2 is discarded
		// here.
		if (!frame.isAck()
				&& (frame.getTotal() < 1 || frame.getIndex() < 1 || frame.getIndex() > frame.getTotal())) {
			return;
		}
		if (frame.isAck()) {
			synchronized (ackFrames) {
				ackFrames.add(frame);
			}
		} else {
			synchronized (pendingFrames) {
				pendingFrames.add(frame);
			}
		}
	}

	private void processState() {
		TransmitState previous;
		// The loop repeats while the state changes, so one call can go from REPOS through
		// START_SEND_MESSAGE and SEND_MESSAGE into the ack wait. It stops once a pass leaves the
		// state as it was.
		do {
			previous = state;
			switch (state) {
			case REPOS:
				// Acks arriving while idle match nothing and are discarded before anything else is
				// considered. Because the state stays REPOS, sending waits for the next process
				// call.
				if (!ackFrames.isEmpty()) {
					synchronized (ackFrames) {
						ackFrames.clear();
					}
				} else if (initRequested) {
					state = TransmitState.INIT;
				} else if (!outgoing.isEmpty() && sendEnabled) {
					state = TransmitState.START_SEND_MESSAGE;
				}
				break;
			case INIT:
				initRequested = false;
				state = TransmitState.REPOS;
				break;
			case START_SEND_MESSAGE: {
				OutgoingMessage message = null;
				synchronized (outgoing) {
					message = outgoing.remove(0);
				}
				if (message != null) {
					current = message;
					message.rewind();
					state = TransmitState.SEND_MESSAGE;
				}
				break;
			}
			case SEND_MESSAGE:
				if (current != null) {
					// All chunks go out back to back in one pass, with no wait between frames.
					while (current.hasMoreChunks()) {
						sendChunk(current);
					}
					if (current.ackRequired) {
						ackDeadline = CommonUtils.currentTimeMillisPlus(60000L);
						state = TransmitState.ATTENTE_ACK_SEND_MESSAGE;
					} else {
						current = null;
						state = TransmitState.REPOS;
					}
				}
				break;
			case ATTENTE_ACK_SEND_MESSAGE: {
				boolean ackReceived = false;
				if (!ackFrames.isEmpty()) {
					synchronized (ackFrames) {
						while (!ackFrames.isEmpty()) {
							Frame priorityFrame = ackFrames.remove(0);
							// An ack matches when its sender is the message's address, or any
							// sender if the address was null, and its index slot holds the
							// message's type code, which sendAck writes there. Every queued ack is
							// consumed, even after a match.
							ackReceived |= (current.address == null || priorityFrame.getSender().equals(current.address))
									&& priorityFrame.getIndex() == current.target;
						}
					}
				}
				if (ackReceived) {
					current = null;
					state = TransmitState.REPOS;
					GlobalLogger.logWithCode(LogLevel.info, "Ack de la donnée reçu", instanceId);
				} else if (ackDeadline > 0L && CommonUtils.isTimeoutElapsed(ackDeadline)) {
					current.rewind();
					state = TransmitState.SEND_MESSAGE;
					GlobalLogger.logWithCode(LogLevel.info, "Timeout d'attente ack, réémission de la donnée", instanceId);
				}
				break;
			}
			default:
				break;
			}
		} while (previous != state);
	}

	private void handleFrame(Frame frame) {
		if (frame == null) {
			return;
		}
		MessageType type = typesByCode.get(frame.getType());
		if (type == null) {
			return;
		}
		// Single-frame messages skip buffering; ack frames never get here, because queueIncoming
		// routes them to ackFrames.
		if (frame.getTotal() == 1) {
			deliver(frame.getSender(), type, frame.getData());
			return;
		}
		if (frame.getIndex() == 1) {
			FrameBuffer buffer = new FrameBuffer(frame.getTotal());
			buffer.addChunk(frame);
			buffersBySender.put(frame.getSender(), buffer);
			return;
		}
		if (!buffersBySender.containsKey(frame.getSender())) {
			GlobalLogger.logWithCode(LogLevel.info, "Reception d'un paquet non rattachable de type [" + type
					+ "] en provenance de " + frame.getSender(), instanceId);
			return;
		}
		FrameBuffer buffer = buffersBySender.get(frame.getSender());
		buffer.addChunk(frame);
		// Assembly is tried only when the last index arrives; if an earlier chunk is missing, the
		// buffer is kept and the attempt is logged.
		if (frame.getIndex() != frame.getTotal()) {
			return;
		}
		short[] assembled = buffersBySender.get(frame.getSender()).assemble();
		if (assembled != null) {
			buffersBySender.remove(frame.getSender());
			deliver(frame.getSender(), type, assembled);
		} else {
			GlobalLogger.logWithCode(LogLevel.info, "Donnée incomplete de type [" + type + "] en provenance de "
					+ frame.getSender(), instanceId);
		}
	}

	private void sendChunk(OutgoingMessage message) {
		short index = message.nextIndex();
		short[] chunk = message.getChunk(index);
		// header: source, type, 1-based chunk index, chunk count, data length on two bytes
		short[] frame = new short[chunk.length + 6];
		frame[0] = (short) sourceId;
		frame[1] = (short) message.target;
		// The cursor is 0-based while the wire index starts at 1, matching the index checks on
		// receipt.
		frame[2] = (short) (index + 1);
		frame[3] = message.chunkCount();
		// Example: a 100-short chunk gives 0 and 100, which Frame.getLength rebuilds as 100.
		frame[4] = (short) ((chunk.length >> 8) & 0xFF);
		frame[5] = (short) (chunk.length & 0xFF);
		System.arraycopy(chunk, 0, frame, 6, chunk.length);
		String address = message.address;
		// Messages enqueued without an address go to the name set by setLocalName.
		if (address == null) {
			address = getLocalName();
		}
		sink.transmit(address, frame);
	}

	private String getLocalName() {
		return localName;
	}

	private short nextSequence() {
		// Yields 1 to 11, then 0, and repeats.
		if (sequence > 10) {
			sequence = 0;
		} else {
			sequence++;
		}
		return sequence;
	}

	private void sendAck(String address, int code, int sequanceExtra) {
		// Ack layout: source, ACK code, the acknowledged type code in the index slot, then the
		// sequence.
		short[] data = new short[] { (short) sourceId, (short) MessageType.ACK.getCode(), (short) code,
				nextSequence() };
		sink.transmit(address, data);
	}

	private void deliver(String sender, MessageType type, short[] data) {
		// Broadcast types are acked to the sender before the data is handed to the sink.
		if (type.isBroadcast()) {
			sendAck(sender, type.getCode(), 0);
		}
		sink.onFrame(sender, type, data);
	}

	public void receive(Frame frame) {
		queueIncoming(frame);
	}

	public void enqueue(String address, MessageType type, short[] data) {
		// The type code becomes the message target, which is written to each frame's type slot;
		// broadcast types require an ack.
		OutgoingMessage message = new OutgoingMessage(address, type.getCode(), data, type.isBroadcast());
		synchronized (outgoing) {
			outgoing.add(message);
		}
	}

	public void setSendEnabled(boolean sendEnabled) {
		this.sendEnabled = sendEnabled;
	}

	public void setLocalName(String name) {
		this.localName = name;
	}

	public void process() {
		// Queued data frames are all handled before the transmit step, so acks sent by deliver go
		// out ahead of any new outgoing message.
		if (!pendingFrames.isEmpty()) {
			while (!pendingFrames.isEmpty()) {
				Frame f = null;
				synchronized (pendingFrames) {
					f = pendingFrames.remove(0);
				}
				handleFrame(f);
			}
		}
		processState();
	}

	private static final int FRAME_DATA_MAX = 100;

	private class OutgoingMessage {
		int cursor = 0;
		final String address;
		final int target;
		final ArrayList<short[]> chunks;
		final boolean ackRequired;

		public OutgoingMessage(String address, int target, short[] data, boolean ackRequired) {
			this.address = address;
			this.target = target;
			this.chunks = splitIntoChunks(data);
			this.ackRequired = ackRequired;
		}

		/**
		 * Example: 250 shorts become chunks of 100, 100 and 50, and an empty array still yields
		 * one empty chunk.
		 */
		private ArrayList<short[]> splitIntoChunks(short[] data) {
			ArrayList<short[]> split = new ArrayList<>();
			short[] current = data;
			do {
				if (current.length <= FRAME_DATA_MAX) {
					split.add(current);
					current = null;
				} else {
					split.add(Arrays.copyOf(current, FRAME_DATA_MAX));
					current = Arrays.copyOfRange(current, FRAME_DATA_MAX, current.length);
				}
			} while (current != null);
			return split;
		}

		public short chunkCount() {
			return (short) chunks.size();
		}

		public short nextIndex() {
			return (short) cursor++;
		}

		public short[] getChunk(int index) {
			return chunks.get(index);
		}

		public boolean hasMoreChunks() {
			return cursor < chunks.size();
		}

		public void rewind() {
			cursor = 0;
		}

	}

	private enum TransmitState {

		REPOS, INIT, START_SEND_MESSAGE, SEND_MESSAGE, ATTENTE_ACK_SEND_MESSAGE, ATTENTE_INTER_TRAME, MESSAGE_RECEPTION

	}

	/**
	 * Holds chunks by 1-based index for one sender; duplicates overwrite earlier ones and
	 * out-of-range indices are ignored.
	 */
	private class FrameBuffer {

		final Frame[] chunks;

		public FrameBuffer(int total) {
			chunks = new Frame[total];
		}

		public void addChunk(Frame chunk) {
			if (chunk.getIndex() >= 1 && chunk.getIndex() - 1 < chunks.length) {
				chunks[chunk.getIndex() - 1] = chunk;
			}
		}

		public short[] assemble() {
			// Returns null while any slot is empty; otherwise it concatenates the payloads in
			// index order, sized by the sum of their stated lengths.
			boolean complete = true;
			int dataLength = 0;
			for (int i = 0; i < chunks.length; i++) {
				Frame f = chunks[i];
				if (f != null) {
					dataLength += f.getLength();
				} else {
					complete = false;
				}
			}
			if (!complete) {
				return null;
			}
			short[] data = new short[dataLength];
			int offset = 0;
			for (int i = 0; i < chunks.length; i++) {
				Frame f = chunks[i];
				int dataLenght = f.getLength();
				System.arraycopy(f.getData(), 0, data, offset, dataLenght);
				offset += dataLenght;
			}
			return data;
		}

	}

}
