/*
 * Reads a TCP socket on background threads and hands decoded text frames, each with a status, to a
 * StateCallback. A producer thread fills an int ring buffer from the socket stream, and the
 * TcpReader thread drains it into the subclass's onByte. Quiet periods come from the socket read
 * timeout: each expiry puts a -1 marker in the ring, which reaches onTimeout when a frame is
 * partly built. Subclasses collect bytes into the byte array buffer and call emitFrame.
 */
package app.serial;

import app.cache2.GlobalLogger;
import app.cache2.ResultStatusCodec.ResultStatus;
import app.callback.StateCallback;
import app.log.LogListener.LogLevel;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public abstract class TcpReader extends Thread {

	protected byte[] buffer = new byte[1024];
	protected int count = 0;
	private volatile boolean running = true;
	StateCallback listener;
	private String name = "";
	private String codeCaractere = "UTF8";
	protected Socket socket;
	protected TcpNonBlockingReader reader;

	public void requestStop() {
		running = false;
	}

	abstract protected void onStart();

	public void connect(Socket connection, StateCallback listener, String name) {
		socket = connection;
		this.name = name;
		setName("Thread TcpReader " + name);
		// Starts with reads that block without limit, so no timeout markers arrive until a
		// subclass calls setSocketTimeout with a positive delay.
		setSocketTimeout(0);
		try {
			reader = new TcpNonBlockingReader(socket.getInputStream());
		} catch (IOException e) {
			GlobalLogger.logError(LogLevel.erreur, getClass().getName(), e, "TcpReader.initialize()");
		}
		this.listener = listener;
		onStart();
	}

	abstract protected void onByte(int b);

	abstract protected void onTimeout();

	/**
	 * buffer already holds bytes, so it is decoded directly; the third String argument is a
	 * length, which equals end while start is 0.
	 */
	protected void emitFrame(int start, int end ,ResultStatus status) {
		try {
			listener.onStateChanged(new String(buffer, start, end, codeCaractere), status);
		} catch (UnsupportedEncodingException e) {
			GlobalLogger.logError(LogLevel.erreur, getClass().getName(), e, "TcpReader.remonteTrame()");
		}
	}

	public void setCharset(String charset) {
		this.codeCaractere = charset;
	}

	/**
	 * Zero and negative delays both set no limit on socket reads.
	 */
	protected void setSocketTimeout(int delay) {
		try {
			if (delay > 0) {
				socket.setSoTimeout(delay);
			} else {
				socket.setSoTimeout(0);
			}
		} catch (SocketException e) {
			GlobalLogger.logError(LogLevel.erreur, getClass().getName(), e, "TcpReader.setTempoTimeOutTrame()");
		}
	}

	public void run() {
		if (reader == null) {
			running = false;
			listener.setEnabled(false);
			return;
		}
		listener.setEnabled(true);
		new Thread(reader, "Thread TcpReaderNonBlocking "+name).start();
		int data;
		// Drains the ring until it reports -10, then sleeps 20 ms; the loop ends on requestStop or
		// when the producer stops.
		while (running && reader.running) {
			while (running) {
				data = reader.read();

				if (data <= -10) {
					break; // empty buffer
				} else {
					if (data == -1) {
						// timeout
						if (count > 0) {
							onTimeout();
						}
					} else {
						onByte(data);
					}
					// Checked after every byte, so a frame reaching 1024 bytes is flushed as
					// bufferOverflow before the array overflows.
					if (count >= buffer.length) {
						// overflow
						emitFrame(0, count ,ResultStatus.bufferOverflow);
						count = 0;
					}
				}
			}
			try {
				sleep(20);
			} catch (InterruptedException e) {
				GlobalLogger.logError(LogLevel.erreur, getClass().getName(), e, "TcpReader.run()");
			}
		}
		// close is skipped when the producer thread already closed the stream.
		if(reader.running) reader.close();
		listener.setEnabled(false);
	}

	public class TcpNonBlockingReader implements Runnable {
		private volatile boolean running = true;
		private int[] buffer = new int[1024];
		private int head = 0, tail = 0;
		private InputStream stream;

		public TcpNonBlockingReader(InputStream stream) {
			this.stream = stream;
		}

		private int take() {
			int m;
			if (head != tail) {
				m = buffer[head];
				head = (head + 1) % buffer.length;
			} else {
				// buffer empty
				m = -10;
			}
			return m;
		}

		/**
		 * The value is stored first, then the producer waits, polling every 20 ms, while the ring
		 * holds 1023 values and is full; take frees a slot.
		 */
		private void put(int b) {
			buffer[tail] = b;
			tail = (tail + 1) % buffer.length;
			int next = (tail + 1) % buffer.length;
			while (next == head && running) {
				// buffer filled
				try {
					sleep(20);
				} catch (InterruptedException e) {
				}
			}
		}

		public void close() {
			running = false;
			try {
				stream.close();
			} catch (IOException e) {
				GlobalLogger.logError(LogLevel.erreur, getClass().getName(), e, "TcpReaderNonBlocking.fin()");
			}
		}

		/**
		 * Only read is synchronized; it returns -10 when the ring is empty.
		 */
		synchronized public int read() {
			return take();
		}

		public void run() {
			int data;
			try {
				while (running) {
					try {
						data = stream.read();
						// End of stream is turned into an IOException so the loop ends and the
						// stream gets closed.
						if (data == -1) {
							throw new IOException("Socket closed");
						}
						put(data);
					} catch (SocketTimeoutException e) {
						// no data received
						put(-1);
					}
				}
			} catch (IOException e) {
				GlobalLogger.logError(LogLevel.erreur, getClass().getName(), e, "TcpReaderNonBlocking.run()");
			}
			if (running)
				close();
		}
	}

}
