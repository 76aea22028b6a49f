/*
 * Listens on a TCP port and keeps one TcpClient per accepted connection, keyed by the client's
 * remote address string. connect opens a ServerSocket and a ListenThread. Its accept loop hands
 * each socket to a handler, which configures a TcpClient with this server's charset and reader
 * class, registers the server as its listener and stores it. Client events come back through
 * ObjectListener and are passed on to this server's listeners with an id_client entry added; send
 * and handleEvent pick a client by that same key. Every access to the clients map synchronizes on
 * it.
 */
package app.bluetooth;

import app.cache2.GlobalLogger;
import app.log.LogListener.LogLevel;
import app.callback.ObjectListener;
import app.text.CommonUtils;
import app.connection.AbstractConnection;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

public class TcpServer extends AbstractConnection implements ObjectListener
{
	/**
	 * Stays -1 until configure finds a number in ip_port, and connect refuses to start while it is
	 * -1.
	 */
	private int port=-1;
	private String charset;
	private String readerClassName;
	ServerSocket serverSocket = null;
	ListenThread listener = null;
	/**
	 * Keys have the form localPort/host:port, as TcpClient.getRemoteAddress gives them. The listen
	 * thread adds entries while other threads send or disconnect, hence the lock on the map.
	 */
	private final Map<String, TcpClient> clients = new HashMap<String, TcpClient>();

	//---------------------------------------------------------------------------------------------------
 	public TcpServer(int logCode) 
 	{
 		super(logCode);
 		charset = "UTF8";
 		readerClassName = null;
	}

 	//---------------------------------------------------------------------------------------------------
 	protected interface ConnectionHandler
 	{
 		public void onAccept (Socket socket);
 		public void onError (Exception ex);
 	}

 	protected class ListenThread extends Thread
 	{
 	   /**
 	    * volatile, so a flag set by disconnect is seen by this thread. It is only checked between
 	    * accepts; a blocked accept ends when disconnect closes the socket, which throws into the
 	    * outer catch.
 	    */
 	   public volatile boolean stopped;
	   ServerSocket serverSocket;
	   ConnectionHandler handler;
	
	   public ListenThread(ServerSocket serverSocket, ConnectionHandler handler) 
	   {
		  this.serverSocket = serverSocket;
		  this.handler = handler;
		  setName("ServerSocketListenThread " + serverSocket.getLocalPort());		  
	   }

	   //-----------------------------------------------
	   @Override
	   public void run() 
	   {
    	  try {
		     while (!stopped)
		     {
		         try {
		        	// blocks until a client connects
		        	final Socket dataSocket = serverSocket.accept();

		        	// The handler runs on this thread, so a slow onAccept delays the next accept.
		        	if (handler != null)
		        	   handler.onAccept(dataSocket);
		         }
		         catch (SocketTimeoutException ex) 
		         {
			        // only happen when accept is blocking and have a timeout
		        	GlobalLogger.logErrorWithCode(LogLevel.erreur,getClass().getName(), ex, "", logCode); 
		         }
		     }
		     // end of while loop
		     try {
		        // Reached only if the loop sees stopped between accepts; an error on close is also
		        // passed to the handler.
		        serverSocket.close();
		     }
		     catch (IOException ex1) 
		     {
		        GlobalLogger.logErrorWithCode(LogLevel.erreur,getClass().getName(), ex1, "serverSocket.close()", logCode);
		        if (handler != null)
		           handler.onError(ex1);
		     }
    	  }
    	  catch (Exception ex2) 
    	  {
    	      GlobalLogger.logErrorWithCode(LogLevel.erreur,getClass().getName(), ex2, "ServerSocketListen.run()", logCode);
    	      if (handler != null)
     	         handler.onError(ex2);
    	  }
	   }
 	}

	//----------------------------------------------------------------------------------------------------	
	// privates

	private void disconnectClient(String address)
	{
		// The client is disconnected and removed under the lock, so send cannot pick it in
		// between. An unknown address does nothing.
		synchronized(clients) {
			if (clients.containsKey(address)) {
				clients.get(address).disconnect();
				clients.remove(address);
			}
		}
	}

	private void forwardToOthers(String fromAddress, Map<String,Object> params) {
		// The caller's map is changed in place by adding id_client, and that same map goes to
		// every listener.
		params.put("id_client", fromAddress);
		for (ObjectListener listener: this.getListeners())
			listener.onObjectUpdated(this, params);
	}

	@Override
	public void onObjectCreated(Object obj, Map<String, Object> params) {
		// obj is cast to TcpClient; only clients built in onAccept register this server. id_client
		// lets listeners tell apart the connection events of different clients.
		TcpClient o = (TcpClient)obj;
		params.put("id_client", o.getRemoteAddress());
		for (ObjectListener listener: this.getListeners())
			listener.onObjectCreated(this, params);
	}	

	@Override
	public synchronized void onObjectUpdated(Object obj, Map<String, Object> params) {
		TcpClient o = (TcpClient)obj;
		forwardToOthers(o.getRemoteAddress(),params);
	}

	//----------------------------------------------------------------------------------------------------	
	// connection/configuration

	@Override
	public boolean connect() throws IOException 
	{
		if (port != -1)
		{
		    // ServerSocket start
		    this.serverSocket = new ServerSocket(port);
		    this.listener = new ListenThread(this.serverSocket,
		    	new ConnectionHandler() 
		        {
	                @Override
		            public void onAccept(Socket socket) 
		            {
		               // The client is configured from the accepted socket's peer, with ip_port as
		               // text. connect is never called on it, because attach supplies the socket.
		               TcpClient c = new TcpClient();
		               Map<String,Object> params = new HashMap<String,Object>();
		               params.put("ip_adresse", socket.getInetAddress().getHostAddress());
		               params.put("ip_port",""+socket.getPort());
		               params.put("charset",charset);
		               params.put("reader_class_name",readerClassName);
		               c.configure(params);
		               // The listener is added before attach, so events from the reader's first
		               // frames already reach this server.
		               c.addListener(TcpServer.this);
		               // attach and put share the lock, so a concurrent disconnect cannot clear
		               // the map between the two.
		               synchronized (clients) {
					      c.attach(socket);
						  clients.put(c.getRemoteAddress(), c);
		               }
		            }
	
    	            // Errors in the listen thread are already logged there, and nothing more is
    	            // done here.
    	            @Override
	                public void onError(Exception ex) {
	  	            }
		        }
		    );
		    this.listener.start();
		    GlobalLogger.logWithCode(LogLevel.info,"Serveur TCP en ecoute sur le port " + port, logCode);
		    return true;
		}
		else
		    return false;
	}

	@Override
	public void disconnect()
	{
		// disconnect all clients
		synchronized (clients) {	
			// Each client is closed before the map is cleared. The listen thread is then flagged
			// and the server socket closed, which ends a blocked accept with an exception.
			for(TcpClient c: clients.values())
				c.disconnect();		
			clients.clear();
		}
		// close listen thread
		this.listener.stopped = true;
		this.listener = null;
		try {
			this.serverSocket.close();
		}
		catch (IOException ex) {
			GlobalLogger.logErrorWithCode(LogLevel.erreur,getClass().getName(), ex, "serverSocket.close()", logCode);
		}
	}

	@Override
	public void configure(Map<String, Object> params) 
	{
		try
		{
		   // A missing or non-numeric port gives -1. The charset keeps its previous value when the
		   // key is absent.
		   port = CommonUtils.parseIntOrDefault((String)params.get("ip_port"), -1);
		   charset = params.containsKey("charset") ? (String) params.get("charset") : this.charset;
		   readerClassName = (String) params.get("reader_class_name");
		}
		catch(Exception ex) {throw new IllegalArgumentException(ex.getMessage()); }

	}

	@Override
	public boolean isConnected() {
		// True from connect until the server socket is closed; it says nothing about attached
		// clients.
		return this.serverSocket != null && !this.serverSocket.isClosed();
	}

	@Override
	public void handleEvent(String evenement, Map<String, Object> params) {
		// DECONNECTE_CLIENT with a client key in IDCLIENT drops that one client; every other event
		// is ignored.
		if (evenement.equals("DECONNECTE_CLIENT")) {			
			String clientHandle = (String)params.get("IDCLIENT");			
			if (clientHandle != null)
				disconnectClient(clientHandle);
		}
	}

	@Override
	public boolean send(Map<String, Object> params) 
	{
		// The result is true whenever the client exists, even if its own send failed, and false
		// for an unknown or missing key.
		String clientHandle = (String)params.get("id_client");
		synchronized(clients) {
			if (clients.containsKey(clientHandle)) {
		       clients.get(clientHandle).send(params); 
			   return true;
			}
		}
		return false;
	}
}
