/*
 * Wraps one TCP socket, either opened by connect from the host and port given to configure, or
 * handed over through attach for a socket a server accepted. In both cases a TcpReader reads the
 * socket on its own thread; it is loaded by class name, or is a FrameReader by default. The reader
 * calls back through StateCallback, and this class turns those calls into listener events. send
 * writes strings straight to the socket's output stream in the configured charset, and
 * remoteAddress, built from the socket, names the peer in logs and to listeners.
 */
package app.bluetooth;

import app.cache2.ResultStatusCodec;
import app.cache2.GlobalLogger;
import app.log.LogListener.LogLevel;
import app.callback.ObjectListener;
import app.callback.StateCallback;
import app.serial.TcpReader;
import app.text.CommonUtils;
import app.connection.AbstractConnection;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public class TcpClient extends AbstractConnection implements StateCallback
{
	private String host="", charset, readerClassName;
	/**
	 * timeout is the connect timeout in milliseconds given to Socket.connect. configure sets it to
	 * 10000 unless so_timeout holds another number; before configure it is 0, which Socket treats
	 * as no limit.
	 */
	private int port=-1, timeout;
	private Socket socket;
	private TcpReader reader = null;
	private String remoteAddress = "";                  // "localPort/remoteHost:remotePort"

	//----------------------------------------------------------------------------------------------------	
    public TcpClient(int logCode) {
        super(logCode);
        this.charset = "UTF8";
        this.readerClassName = null;
    }

    /**
     * Used by TcpServer for accepted sockets; no log code is passed to the superclass.
     */
    public TcpClient() {
        super();
        this.charset = "UTF8";
        this.readerClassName = null;
    }

	//----------------------------------------------------------------------------------------------------
	// privates

	private String describe(Socket s) {
		// Built from the local port, the peer's IP and the peer's port, so two connections from
		// one host differ by port. TcpServer uses this string as the client key.
		return s.getLocalPort() + "/" + s.getInetAddress().getHostAddress() + ":" + s.getPort();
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

	//----------------------------------------------------------------------------------------------------
	// StateCallback

	@Override
	public void setEnabled(boolean enabled) {
		// Only relays the state to listeners; no socket is closed or reopened here.
		notifyState(enabled ? "etat_connected" : "etat_disconnected");
	}

	@Override
	public void onStateChanged(String data, ResultStatusCodec.ResultStatus code) {
		// Every received frame is logged at debug level, then forwarded in a new map for each
		// listener.
		GlobalLogger.logWithCode(LogLevel.debug,"TCP RCV: " + data + " from " + remoteAddress + " -> " + ResultStatusCodec.toText(code), logCode);
		 
		for (ObjectListener listener: getListeners())
		{
			Map<String, Object> params0 = new HashMap<String,Object>();
			params0.put("data",data);
			params0.put("code_etat",ResultStatusCodec.toText(code));
			listener.onObjectUpdated(this,params0);
		}
	}

	//----------------------------------------------------------------------------------------------------
	// connection / configuration / sending

	@Override
	public boolean connect() 
	{
		// Port -1 means configure found no valid port, so connect returns false without trying.
		// Any failure, such as a connect timeout, an unknown host or a reader class that cannot be
		// loaded, is logged and reported to listeners as disconnected.
		if (port != -1)
		   try
		   {
			  InetSocketAddress addr = new InetSocketAddress(host, port);

			  socket = new Socket();                       // create an unconnected socket
			  socket.connect(addr, timeout);               // then if too long " java.net.SocketTimeoutException: Connect timed out "

			  remoteAddress = describe(socket);

			  // reader
			  reader = (readerClassName != null) ? (TcpReader) Class.forName(readerClassName).newInstance() : new FrameReader();
			  // The reader gets the socket and this object as its callback; charset is set before
			  // start so that the first frame is decoded with it.
			  reader.connect(socket, this, remoteAddress);
			  reader.setCharset(charset);
			  reader.start();

		      GlobalLogger.logWithCode(LogLevel.info,"Connexion TCP etablie avec " + host + ":" + port, logCode);

			  return true;
		   }
		   catch(Exception e)
		   {
			  GlobalLogger.logErrorWithCode(LogLevel.erreur,getClass().getName(), e, "", logCode);
			  setEnabled(false); 
		   }
		return false;
	}

	@Override
	public void disconnect() 
	{
	   try
	   {
		   // Closing the socket before stopping the reader makes a read blocked in the reader's
		   // thread throw.
		   socket.close();
		   socket = null;
		   if (reader != null)
		      reader.requestStop();
		   GlobalLogger.logWithCode(LogLevel.info,"Connexion TCP fermée avec " + host + ":" + port, logCode);
	   }
	   catch(Exception e)
	   {
		   GlobalLogger.logErrorWithCode(LogLevel.erreur,getClass().getName(), e, "", logCode);
	   }
	}

	@Override
	public void configure(Map<String, Object> params) 
	{
		try
		{
		   host = (String)params.get("ip_adresse");  // IP or Dns
		   // A missing or non-numeric port becomes -1, and connect then refuses.
		   port = CommonUtils.parseIntOrDefault((String) params.get("ip_port"), -1);
		   charset = params.containsKey("charset") ? (String) params.get("charset") : this.charset;
		   readerClassName = (String) params.get("reader_class_name");
		   // so_timeout falls back to 10000 when it is absent or not a number.
		   timeout = params.containsKey("so_timeout") ? CommonUtils.parseIntOrDefault((String) params.get("so_timeout"), 10000) : 10000; 
		}
		catch(Exception ex) {throw new IllegalArgumentException(ex.getMessage()); }
	}

	@Override
	public boolean isConnected() {
		// True from a successful connect until disconnect sets socket to null; Socket.isConnected
		// stays true after the peer closes its side.
		return socket != null && socket.isConnected();
	}

	@Override
	public void handleEvent(String evenement, Map<String, Object> params) { /* no-op for TCP client */ }

	@Override
	public boolean send(Map<String, Object> params) 
	{
		// Returns false before connect or attach and after disconnect. Write errors are logged and
		// return false; an unsupported charset throws UnsupportedEncodingException, an
		// IOException, so it returns false as well.
		if (socket != null) 
		{
			try 
			{
				String data = (String)params.get("data");
				socket.getOutputStream().write(data.getBytes(charset));   // charset must be supported
				socket.getOutputStream().flush();
				GlobalLogger.logWithCode(LogLevel.debug,"TCP SEND: " + data + (!remoteAddress.equals("") ? " to " + remoteAddress : ""), logCode);
				return true;
			}
			catch(IOException e)
			{ 
				GlobalLogger.logErrorWithCode(LogLevel.erreur,getClass().getName(), e, "", logCode); 
			}
		}
		return false;
	}
	
	//-------------------------------------------------------------------------------

	/**
    * Attaches to an existing socket, used by TcpServer to attach new clients
    * @param socket the already connected socket
	 */
	protected void attach(Socket socket) {
		try 
		{
			// The reader is set up as in connect, but no socket is opened; any failure is only
			// logged, and nothing is reported to the caller.
			this.socket = socket;
			this.remoteAddress = describe(socket);

			// reader
			reader = (readerClassName != null) ? (TcpReader) Class.forName(readerClassName).newInstance() : new FrameReader();
			reader.connect(socket, this, remoteAddress);
			reader.setCharset(charset);
			reader.start();
		} 
		catch (Exception e) { 
			GlobalLogger.logErrorWithCode(LogLevel.erreur,getClass().getName(), e, "", logCode); 
		}
	}

	public String getRemoteAddress() {
		// Null while no socket is known, so callers can tell a missing address from a real one.
		return !remoteAddress.equals("") ? remoteAddress : null;		
	}
}
