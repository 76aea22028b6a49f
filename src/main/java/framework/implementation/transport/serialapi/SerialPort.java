/*
 * Opens a serial device through the native "serial_port" library and exposes it as a pair of
 * streams. If the process can't read or write the device, it first runs a shell chmod 666 on it.
 * The native open then returns a file descriptor, and both streams wrap that same descriptor. The
 * library loads when the class initializes; close is a native call.
 */
package framework.implementation.transport.serialapi;

import app.cache2.GlobalLogger;
import app.log.LogListener;

import app.text.Shell;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Interface d'acces aux ports serie sous Android
 */
public class SerialPort {

	private FileDescriptor mFd;
	private FileInputStream mFileInputStream;
	private FileOutputStream mFileOutputStream;
	
	public SerialPort(File device, int baudrate, int flags) throws IOException {
		
		/* Set read/write permissions on the device */
		if (!device.canRead() || !device.canWrite()) {

			String permissions = "666 "+device.getAbsolutePath();
			Shell.execute("chmod " + permissions);
		}
		
		// A null descriptor from the native open is logged and turned into an IOException, so the
		// constructor never finishes without streams.
		mFd = open(device.getAbsolutePath(), baudrate, flags);
		if (mFd == null) {
			GlobalLogger.log(LogListener.LogLevel.warn, "Erreur a l'ouverture de la liaison serie sur "+device.getPath());
			throw new IOException();
		}
		mFileInputStream = new FileInputStream(mFd);
		mFileOutputStream = new FileOutputStream(mFd);
	}
	
	// Getters
	public InputStream getInputStream() {
		return mFileInputStream;
	}
	
	public OutputStream getOutputStream() {
		return mFileOutputStream;
	}
	
	// JNI
	private native FileDescriptor open(String path, int baudrate, int flags);
	public native void close();
	static {
		System.loadLibrary("serial_port");
	}
}
