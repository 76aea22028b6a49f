/*
 * Keeps a serial port open through a background retry task and turns the port's state and incoming
 * data into listener notifications. connect schedules a ReconnectTask on a Timer, which calls
 * openPort until the connected flag is set or the task is aborted. openPort builds the port, its
 * output stream and a SerialReader created from the class name given to configure. The reader
 * calls back through StateCallback: setEnabled(false) closes the port and, unless disconnect set
 * stopRequested, schedules another attempt. configure must run before connect, because the port
 * name, speed and reader class come from it.
 */
package app.bluetooth;

import android.content.ContextWrapper;

import app.cache2.ResultStatusCodec;
import app.cache2.GlobalLogger;
import app.log.LogListener.LogLevel;
import app.callback.ObjectListener;
import app.callback.StateCallback;
import app.serial.SerialReader;
import app.text.CommonUtils;
import framework.implementation.transport.serialapi.SerialPort;
import app.connection.AbstractConnection;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class SerialConnection extends AbstractConnection implements StateCallback
{
	private ContextWrapper context;
	private String portName;
	private SerialReader reader;
	private String serialReaderClassName=null;
	/**
	 * setEnabled(false) only reschedules while reconnectDelay is above zero; configure changes
	 * speed but never reconnectDelay, so it stays 2000.
	 */
	private int speed=9600, reconnectDelay=2000; // delai between retries of reconnection, 0 to not reconnecte

	/**
	 * Set by disconnect and cleared by configure; while it is true, a disconnect report does not
	 * schedule another attempt.
	 */
	private boolean stopRequested=false;
	private ReconnectTask reconnectTask = null;
	protected OutputStream out;
	protected SerialPort port;
	private boolean connected = false;
	private String charset;
	private Timer timer=null;
	
	//----------------------------------------------------------------------------------------------------
	private class ReconnectTask extends TimerTask
	{
		private int delay;
		private boolean cancelled=false, immediate;
		
		public ReconnectTask(int delay, boolean immediate) {
			this.delay = delay;
			this.immediate = immediate;
		}
		
		public boolean isCancelled()
		{
			return cancelled;
		}
		
		public void abort() 
		{
			cancelled = true;
		}
		
		@Override
		public void run() 
		{
			// Without immediate, the first attempt waits delay. With immediate, startTime is now,
			// so the first pass of the loop opens the port at once. After each attempt the
			// deadline moves delay ahead while the loop polls every 200 ms, so with delay 2000 the
			// attempts are about ten polls apart.
			long startTime = CommonUtils.nanoTimePlus(this.immediate ? 0 : delay);
			
			// The loop ends only when openPort sets connected or abort sets cancelled; a failed
			// openPort leaves connected false, and the next attempt follows after delay.
			while (!connected && !cancelled)
			{
				if (CommonUtils.isTimeoutElapsedNanos(startTime))
				{
				  openPort();
				  startTime = CommonUtils.nanoTimePlus(delay);
				}
  			    try
			    {
					Thread.sleep(200);
				} 
			    catch (InterruptedException e)
				{
				   // An interrupt is only logged, and the loop keeps polling.
				   GlobalLogger.logErrorWithCode(LogLevel.erreur,getClass().getName(), e, "", logCode);
				}			
			}
		}
	}
	
	//----------------------------------------------------------------------------------------------------	
	public SerialConnection(int logCode) {
		super(logCode);
		this.charset = "UTF8";
	}
	
	//----------------------------------------------------------------------------------------------------
	private boolean scheduleConnect(boolean immediate) 
	{
	    // Any earlier task is aborted first so that its loop stops before a new one starts. The
	    // method returns false without scheduling when the port name is null, empty or NC, and
	    // connect then reports failure.
	    cancelReconnectTask();	  
		if (this.portName != null && !"".equals(this.portName) && !"NC".equals(this.portName))
		{
 		    timer = new Timer(); 
 		    reconnectTask = new ReconnectTask(this.reconnectDelay, immediate);
 		    timer.schedule(reconnectTask, 0);
 		    return true;
		}
		return false;
	}

	private void notifyState(String state) {
		for (ObjectListener listener: getListeners())
		{
			Map<String, Object> params = new HashMap<String,Object>();
			params.put("param_action","action_connexion");
			params.put("etat_connexion",state);
			listener.onObjectCreated(this,params);
		}
	}

	private void cancelReconnectTask()
	{
		if (reconnectTask != null && !reconnectTask.isCancelled())
			reconnectTask.abort();
	}

	//--------------------------------------------------------------------------------
	// StateCallback

	@Override
	public void setEnabled(boolean enabled) 
	{    
		// When disabled, the port is closed first if it is still open, then listeners are
		// notified, then a delayed (not immediate) retry may be scheduled.
		if (enabled)
		   notifyState("etat_connected");
		else 
		{
		   if (this.connected)
		      this.closePort();
		   notifyState("etat_disconnected");
		   if (this.reconnectDelay > 0 && !stopRequested)				
		      scheduleConnect(false);
		}
	}

	@Override
	public void onStateChanged(String data, ResultStatusCodec.ResultStatus code) {		 
		for (ObjectListener listener: getListeners())
		{
			Map<String, Object> params0 = new HashMap<String,Object>();
			params0.put("data",data);
			params0.put("code_etat",ResultStatusCodec.toText(code));
			listener.onObjectUpdated(this,params0);
		}
	}

	public void onIdle() {
				  
	}

	//--------------------------------------------------------------------------------
	// connection/configuration
	
	@Override
	public boolean connect() {
	    // The result only says whether an attempt was scheduled; the port opens later on the timer
	    // thread, so isConnected may still be false right after this returns.
	    return scheduleConnect(true);
	}
	
	@Override
	public void disconnect()
	{
		// no reconnect
		stopRequested = true;
		// stopRequested is set first, so any later setEnabled(false) skips the retry.
		closePort();
	}	
	
	@Override
	public void configure(Map<String, Object> params) {
		try {
			    stopRequested = false;
			    // A missing key leaves the field null. A value of the wrong type throws
			    // ClassCastException, which the catch rethrows as IllegalArgumentException.
			    context = (ContextWrapper)params.get("CONTEXT");
			    portName = (String)params.get("PORT_NAME");
				speed = AbstractConnection.intParam(params, "SPEED", 9600);
				serialReaderClassName = (String)params.get("SERIAL_CLASS_NAME");
				charset = params.containsKey("charset") ? (String) params.get("charset") : this.charset;
	    } 
	    catch(Exception ex) {throw new IllegalArgumentException(ex.getMessage()); }
	}

	@Override
	public boolean isConnected() {
		// A port opened without a reader class never counts as connected, because the reader must
		// exist and be running.
		return this.connected && this.reader != null && this.reader.isRunning();
	}
	
	@Override
	public void handleEvent(String evenement, Map<String, Object> params) {
	}
	
	@Override
	public boolean send(Map<String, Object> params) 
	{
		// Returns false before any port was opened; write errors are logged and also return false.
		if (this.out != null)
		{
		    try
		    {
			   this.out.write((((String)params.get("data")).getBytes(charset)));
			   this.out.flush();
			   return true;
		    }
		    catch(IOException ex) 
		    { 
		    	GlobalLogger.logErrorWithCode(LogLevel.erreur,getClass().getName(), ex, "", logCode); 
	   		}
	    }
		return false;
	}
	
	//--------------------------------------------------------------------------------

	public void setReconnecting(boolean on) {
	}
	
	/**
	 * ouvre un port 
	 */
	public boolean openPort()
	{
		try
		{
			// An IOException here skips everything below and returns false, leaving connected
			// unchanged.
			port = new SerialPort(new File(portName),speed,0);
			// Set before the reader starts: its thread reports the port connected, and a command
			// sent on that report must find the output and the port connected.
			this.out = port.getOutputStream();
			connected = true;
			
			// Without a reader class the port stays open and writable, but nothing is read.
			if (this.serialReaderClassName == null)
				GlobalLogger.logWithCode(LogLevel.warn,"Aucun reader defini",logCode);		
			else
			{
				try
				{			
				  // A failure to create or start the reader is only logged. openPort still returns
				  // true with connected set, so the reconnect loop stops.
				  reader = (SerialReader)Class.forName(serialReaderClassName).newInstance();
				  reader.attach(port.getInputStream(),this,this.getClass().getName()+"/"+portName);
				  reader.setCharset(charset);
				  reader.start();
				}
				catch(Exception ex1) 
				{
					GlobalLogger.logErrorWithCode(LogLevel.erreur,getClass().getName(), ex1, "", logCode);
				}
			}
			return true;
 		}
		catch(IOException ex) 
		{
			GlobalLogger.logErrorWithCode(LogLevel.erreur,getClass().getName(), ex, "", logCode);  
		}
		return false;
	}
	
	/**
	 * ferme un port serie
	 */
	protected void closePort()
	{
		// connected is cleared first, then the reconnect task is aborted so that its loop does not
		// reopen the port.
		this.connected = false;
		try
		{
			if (this.reader != null)
				this.reader.requestStop();
		    this.cancelReconnectTask();
		}
		catch(Exception ex) {}
		// reader is dropped even if requestStop threw, and the port is closed only after the
		// reader was asked to stop.
		reader = null;
		if (this.port != null)
		    port.close();
	}	
}
