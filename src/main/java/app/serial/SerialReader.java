/*
 * Reads a Bluetooth socket or any input stream on background threads and hands decoded text
 * frames, each with a status, to a StateCallback. A producer thread copies stream bytes into a
 * ring buffer, and an optional timer thread adds a -1 marker after a quiet period. The
 * SerialReader thread itself drains the ring, passing bytes to the subclass's onByte and markers
 * to onTimeout. Subclasses gather bytes in buffer and count and call emitFrame. connect or attach
 * must run before start so that the ring exists.
 */
package app.serial;

import android.bluetooth.BluetoothSocket;

import app.cache2.GlobalLogger;
import app.cache2.ResultStatusCodec.ResultStatus;
import app.callback.StateCallback;
import app.log.LogListener.LogLevel;
import app.text.CommonUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public abstract class SerialReader extends Thread {

	/**
	 * Raw bytes of the frame being built, kept as 0–255 ints; count is how many are filled and is
	 * reset to 0 after each emitted frame.
	 */
	protected int[] buffer = new int[1024];
	protected int count = 0;
	private volatile boolean running = true;
	StateCallback listener;
	private String name = "";
	private String codeCaractere = "UTF8";
	protected BluetoothSocket socket;
	SerialNonBlockingReader reader;
	protected byte[] byteBufferSerie = new byte[1024];

	/**
	 * Converts the int bytes from index rang up to taille into signed bytes so they can be decoded
	 * as a String.
	 */
	private void convertitBufferSerie(int rang, int taille) {
		for (int i = rang; i < taille; i++) {
			byteBufferSerie[i] = CommonUtils.toSignedByte(buffer[i]);
		}
	}

	public void requestStop() {
		running = false;
	}

	abstract protected void onStart();

	public void connect(BluetoothSocket socket, StateCallback listener, String name) {
		this.socket = socket;
		this.name = name;
		setName("Thread SerialReader " + name);
		try {
			// If getting the stream fails, reader stays null and run ends at once with the
			// listener disabled.
			reader = new SerialNonBlockingReader(socket.getInputStream());
		} catch (IOException e) {
			GlobalLogger.logError(LogLevel.erreur, getClass().getName(), e, "SerialReader.initialize()");
		}
		this.listener = listener;
		onStart();
	}

	public void attach(InputStream stream, StateCallback listener, String name) {
		this.name = name;
		setName("Thread SerialReader " + name);
		reader = new SerialNonBlockingReader(stream);
		this.listener = listener;
		onStart();
	}

	public boolean isRunning() {
		return running;
	}

	abstract protected void onByte(int b);

	abstract protected void onTimeout();

	protected void emitFrame(int start, int end, ResultStatus status) {
		try {
			convertitBufferSerie(start, end);
			// The third String argument is a length, which equals end while start is 0; an unknown
			// charset name is only logged and the frame is dropped.
			listener.onStateChanged(new String(byteBufferSerie, start, end, codeCaractere), status);
		} catch (UnsupportedEncodingException e) {
			GlobalLogger.logError(LogLevel.erreur, getClass().getName(), e, "SerialReader.remonteTrame()");
		}
	}

	public void setCharset(String charset) {
		this.codeCaractere = charset;
	}

	/**
	 * Needs reader, so connect or attach must have run; any earlier timer is cancelled, and a
	 * tempo of zero or less leaves no timer at all.
	 */
	protected void startTimeout(int tempo) {
		reader.armTimeout(tempo);
	}

	public void run() {
		if (reader == null) {
			running = false;
			listener.setEnabled(false);
			return;
		}
		listener.setEnabled(true);
		new Thread(reader, "Thread SerialReaderNonBlocking "+name).start();
		int data;
		// The outer loop ends on requestStop or when the producer closes its stream; the inner
		// loop drains the ring until it reports empty, then the thread sleeps 20 ms before polling
		// again.
		while (running && reader.running) {
			while (running) {
				data = reader.read();

				if (data <= -10) {
					break; // empty buffer
				} else {
					// A -1 marker only matters while a frame is partly built; silence with count
					// at 0 is dropped.
					if (data == -1) {
						// timeout
						if (count > 0) {
							onTimeout();
						}
					} else {
						onByte(data);
					}
					// Checked after every byte, so a frame reaching 1024 bytes is pushed out as
					// bufferOverflow before onByte can write past the array.
					if (count >= buffer.length) {
						// overflow
						emitFrame(0, count, ResultStatus.bufferOverflow);
						count = 0;
					}
				}
			}
			try {
				sleep(20);
			} catch (InterruptedException e) {
				GlobalLogger.logError(LogLevel.erreur, getClass().getName(), e, "SerialReader.run()");
			}
		}
		// close is skipped when the producer thread already closed the stream itself.
		if(reader.running) reader.close();
		listener.setEnabled(false);
	}

	/**
	 * Ring buffer between the stream thread and the run loop; one slot always stays empty so that
	 * head == tail means empty, leaving room for 1023 values.
	 */
	private class SerialNonBlockingReader implements Runnable, ByteListener {
		private volatile boolean running = true;
		private final int[] buffer = new int[1024];
		private volatile int head = 0;
		private int tail = 0;
		private SerialTimeoutThread timer = null;
		final Object lock = new Object();
		private final InputStream stream;

		public SerialNonBlockingReader(InputStream stream) {
			this.stream = stream;
		}

		/**
		 * Returns -10 when empty, a value no byte or marker can take; notify wakes a writer
		 * waiting in accept for space.
		 */
		private int take() {
			synchronized (lock) {
				int m;
				if (head != tail) {
					m = buffer[head];
					head = (head + 1) % buffer.length;
					lock.notify();
				} else {
					// buffer empty
					m = -10;
				}
				return m;
			}
		}

		public void accept(int b) {
			// Waits while writing would make tail catch up with head, which is the full state; the
			// timer thread also calls this, with -1.
			int next = (tail + 1) % buffer.length;
			while (next == head && running)
				try {
					synchronized (lock) {
						lock.wait();
					}
				} catch (InterruptedException e) {
				}
			synchronized (lock) {
				buffer[tail] = b;
				tail = (tail + 1) % buffer.length;
			}
		}

		public void close() {
			running = false;
			if (timer != null)
				timer.cancel();
			try {
				stream.close();
			} catch (IOException e) {
				GlobalLogger.logError(LogLevel.erreur, getClass().getName(), e, "SerialReaderNonBlocking.fin()");
			}
		}

		public int read() {
			return take();
		}

		public void armTimeout(int tempo) {
			if (timer != null)
				timer.cancel();
			if (tempo > 0) {
				timer = new SerialTimeoutThread(this, tempo);
				timer.start();
			}
		}

		public void run() {
			int data;
			try {
				while (running) {
					data = stream.read();
					// End of stream becomes an IOException so that it leaves the loop the same way
					// as a read error.
					if (data == -1) {
						throw new IOException("Socket closed");
					}
					accept(data);
					// Each byte pushes the timer's deadline forward, so the -1 marker comes only
					// after a whole delay with no bytes.
					if (timer != null)
						timer.arm();
				}
			} catch (IOException e) {
				GlobalLogger.logError(LogLevel.erreur, getClass().getName(), e,
						"SerialReaderNonBlocking.run()");
			}
			if (running)
				close();
		}
	}

	private interface ByteListener {
		public void accept(int b);
	}

	/**
	 * Polls its deadline every 5 ms; timeOut of 0 means not armed, so the timer stays quiet until
	 * the first byte arrives.
	 */
	private class SerialTimeoutThread extends Thread {
		private int delay = 0;
		private long timeOut = 0;
		private volatile boolean running = true;
		private final ByteListener listener;

		public SerialTimeoutThread(ByteListener listener, int delay) {
			super();
			this.setName("Thread ThreadTimeOut");
			this.listener = listener;
			this.delay = delay;
		}

		public void arm() {
			timeOut = CommonUtils.currentTimeMillisPlus(delay);
		}

		public void cancel() {
			running = false;
		}

		public void run() {
			while (running) {
				// Clearing timeOut before sending -1 gives one marker per quiet period, until the
				// next byte arms the timer again.
				if (timeOut > 0 && CommonUtils.isTimeoutElapsed(timeOut)) {
					timeOut = 0;
					listener.accept(-1);
				}
				try {
					sleep(5);
				} catch (InterruptedException e) {
				}
			}
		}
	}
}
