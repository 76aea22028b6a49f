/*
 * Sends and receives UDP datagrams as strings on one DatagramSocket, either as a server bound to a
 * port or as a client on any free port. A ReaderThread receives each datagram and passes it to
 * listeners. In server mode each sender becomes a Peer, keyed by localPort/ip:port and announced
 * as connected when first seen, and a timer removes peers that stay silent past the timeout. In
 * client mode data is forwarded with the sender's address. send picks the target from an explicit
 * address and port, the configured server, or a peer key; configure must come first because it
 * chooses the mode and the port.
 */
package app.bluetooth;

import app.cache2.ResultStatusCodec;
import app.cache2.GlobalLogger;
import app.log.LogListener.LogLevel;
import app.callback.ObjectListener;
import app.text.CommonUtils;
import app.connection.AbstractConnection;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/** 
 * UDP implementation
 * supports 2 modes :
 * server mode needs only local port (configured with ip_port)
 * client mode points to a server, needs ip + port, local port is chosen by the OS
 * 
 * when server, a timer scans clients and sees if they need to be disconnected 
 */
public class UdpConnection extends AbstractConnection
{
	/**
	 * Created only in server mode by startTimeoutChecker; disconnect cancels it when present.
	 */
	Timer timer;

	/**
	 * How long a server peer may stay silent before the checker removes it: 300000 ms, which is
	 * five minutes.
	 */
	private final int clientTimeoutMs = 300000;
	private ReaderThread reader = null;
	private boolean clientMode;
	private String remoteAddress = "";
	private int remotePort = -1;
	private final int bufferSize = 1024;
	/**
	 * This buffer and packet are used only by send. The reader thread has its own pair, so a send
	 * does not overwrite a datagram being received.
	 */
	private byte[] buffer = new byte[bufferSize];
	private DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
	private DatagramSocket socket;
	/**
	 * Locked by synchronizing on it; the reader thread adds and touches peers while the timer
	 * removes them.
	 */
	private final Map<String, Peer> peers = new HashMap<String, Peer>();
	private String charset = "UTF8";

	//----------------------------------------------------------------------------------------------------
	private class Peer
	{
        String address;
        int port;
        /**
         * lastSeen holds a deadline, not the time of the last datagram: touch sets it to now plus
         * clientTimeoutMs.
         */
        long lastSeen = 0;
        
        public Peer(String address, int port)
        {
        	this.address = address;
        	this.port = port;
        	touch();
        }
        
        void touch() {
        	lastSeen = CommonUtils.currentTimeMillisPlus(clientTimeoutMs);
        }
	}

	//----------------------------------------------------------------------------------------------------	
	// privates

	private void removePeer(String sock) {
		// Listeners hear about the disconnect before the entry is removed. The timer calls this
		// while already holding the peers lock; Java monitors are reentrant, so the nested lock
		// does not block.
		synchronized(peers)
		{
		    if (peers.containsKey(sock)) { 
		    	notifyPeerState(sock, "etat_disconnected");
		    	peers.remove(sock);
		    }
		}
	}

	private String describeLocalPort() {
		return "" + socket.getLocalPort();
	}

	private void startTimeoutChecker()
	{
		// The timer's thread is named after the bound local port, so the socket must exist before
		// this call, as connect ensures.
		timer = new Timer("Timer Verification Connexion "+describeLocalPort());
	    final TimerTask task = new TimerTask()
	    {
	        @Override
	        public void run()
	        {
	    		synchronized(peers)
	    		{
	    		// The loop walks a copy of the keys because removePeer deletes from the map during
	    		// it. The task runs every 1000 ms starting now, so a peer is dropped at most about
	    		// a second after its deadline.
	    		for (String sock: new LinkedList<String>(peers.keySet())) {
	    		    if (CommonUtils.isTimeoutElapsed(peers.get(sock).lastSeen))
	    		       removePeer(sock);
	    		}
	    		}
	        }
	    };	    
	    timer.schedule(task, 0, 1000);
	}

	private void notifyPeerState(String sock, String state) {
		for (ObjectListener listener: getListeners())
		{
			Map<String, Object> params = new HashMap<String,Object>();			
			params.put("param_action","action_connexion");
			params.put("etat_connexion",state);
       	 	params.put("id_client", sock);
			listener.onObjectCreated(this,params);
		}
	}

	private void forwardFromPeer(String sock, String data) {
		GlobalLogger.logWithCode(LogLevel.debug,"UDP RCV: " + data + " from " + sock + " -> " + ResultStatusCodec.toText(ResultStatusCodec.ResultStatus.ok) , logCode);
		 
		for (ObjectListener listener: getListeners())
		{
			Map<String, Object> params0 = new HashMap<String,Object>();			
			params0.put("data",data);
       	 	params0.put("id_client", sock);
			params0.put("code_etat",ResultStatusCodec.toText(ResultStatusCodec.ResultStatus.ok));
			listener.onObjectUpdated(this,params0);
		}
	}

	/**
	 * Client mode has no peer table, so listeners get the sender's address and port, the port as
	 * text, instead of an id_client.
	 */
	private void forwardFromAddress(String data, String addr, int port) {
		GlobalLogger.logWithCode(LogLevel.debug,"UDP RCV: " + data + " from " + addr + ":" + port + " -> " + ResultStatusCodec.toText(ResultStatusCodec.ResultStatus.ok) , logCode);
		 
		for (ObjectListener listener: getListeners())
		{
			Map<String, Object> params = new HashMap<String,Object>();
			params.put("data",data);
			params.put("ip_adresse", addr);
			params.put("ip_port",""+port);
			params.put("code_etat",ResultStatusCodec.toText(ResultStatusCodec.ResultStatus.ok));
			listener.onObjectUpdated(this,params);
		}
	}

	public UdpConnection(int logCode) {
		super(logCode);
	}

	//----------------------------------------------------------------------------------------------------	
	// connection/configuration

	@Override
	public boolean connect() throws SocketException
	{
		try {
		   if (!clientMode) {
		      // Server mode binds remotePort, the ip_port value; client mode binds any free port.
		      // Errors are logged and rethrown to the caller.
		      socket = new DatagramSocket(remotePort);
		      startTimeoutChecker();
		   } else
		       socket = new DatagramSocket();

		   reader = new ReaderThread();
		   // The thread name uses the local port, so it is set only after the socket is bound.
		   reader.setIdentifier(describeLocalPort());
		   reader.start();

		   GlobalLogger.logWithCode(LogLevel.info,"Port UDP " + socket.getLocalPort() + " opened", logCode);
		   return true;
		}
		catch(Exception e)
		{
		   GlobalLogger.logErrorWithCode(LogLevel.erreur,getClass().getName(), e, "", logCode);
           throw e;
		}
	}	

	@Override
	public void disconnect()
	{
	    // the timer only exists in server mode
	    if (timer != null)
	        timer.cancel();
		// halt only clears the flag, and it must come before close. Closing the socket then makes
		// a blocked receive throw; the error is logged, and the loop sees running false and ends.
		// In the other order the loop would keep going on a closed socket.
		if (reader != null)
			reader.halt();
		int port = -1;
		if (socket != null) {
		   port = socket.getLocalPort();   
		   socket.close();
		}
		GlobalLogger.logWithCode(LogLevel.info,"Port UDP " + port + " closed", logCode);
	}

	@Override
	public void configure(Map<String, Object> params)
	{
		try
		{
		    // Client mode unless TYPE_CONNEXION equals SERVEUR. In server mode ip_port is the
		    // local port to bind; in client mode it is the server's port.
		    clientMode = !params.containsKey("TYPE_CONNEXION") || !params.get("TYPE_CONNEXION").equals("SERVEUR");
		    remoteAddress = (String)params.get("ip_adresse");
		    remotePort = CommonUtils.parseIntOrDefault((String)params.get("ip_port"), -1);
		    charset = params.containsKey("charset") ? (String) params.get("charset") : this.charset;
		}
		catch(Exception ex) {throw new IllegalArgumentException(ex.getMessage()); }
	}	

	@Override
	public boolean isConnected() {
		return socket != null && !socket.isClosed();
	}

	@Override
	public void handleEvent(String evenement, Map<String, Object> params) {
		  
      // Only server mode keeps peers, and IDCLIENT holds a peer key of the form localPort/ip:port.
      if (!clientMode) 
    	if (evenement.equals("DECONNECTE_CLIENT")) {
   	   	       String sock = (String)params.get("IDCLIENT");
               if (sock != null)
  	   			  removePeer(sock);
       	 	}      
	}

	//----------------------------------------------------------------------
	public class ReaderThread extends Thread 
	{
		/**
		 * Only this flag ends the receive loop.
		 */
		volatile boolean running = true;
		/**
		 * The reader's own buffer, separate from the one send uses.
		 */
		private byte[] buffer = new byte[bufferSize];
		private DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
		String name = "";

		//----------------------------------------------------------
		private void halt() {
			running = false;
		}

		//----------------------------------------------------------
		public void setIdentifier(String name) {
			this.name = name;
			setName("Thread UDP Reader " + name);
		}

		//----------------------------------------------------------
		@Override
		public void run() 
		{
			try
			{
			  while(running)
			  {
				try 
				{
					// receive blocks until a datagram arrives, and anything past 1024 bytes is cut
					// off by the packet size; only packet.getLength() bytes are decoded.
					socket.receive(packet);				
					String data = new String(this.buffer, 0, packet.getLength(),charset);

                    if (!clientMode)
                    {
						// For example, local port 5000 receiving from port 40000 gives
						// 5000/ip:40000, which is the same form TcpServer uses for its keys.
						String sock = socket.getLocalPort() + "/" + packet.getAddress().getHostAddress() + ":" + packet.getPort();
						
						synchronized(peers)
						{
						    // A known peer only has its deadline moved. A new one is stored and
						    // announced as connected before its data is forwarded.
						    if (peers.containsKey(sock))
						    	peers.get(sock).touch();
						    else {
						    	Peer handler = new Peer(packet.getAddress().getHostAddress(), packet.getPort());
						    	peers.put(sock, handler);
							    notifyPeerState(sock,"etat_connected");
						    }
						}
						forwardFromPeer(sock, data);						   
					}
                    else
                 	   forwardFromAddress(data, packet.getAddress().getHostAddress(), packet.getPort());

				} 
				catch (IOException ioe) 
				{
					GlobalLogger.logErrorWithCode(LogLevel.erreur,getClass().getName(), ioe, "Erreur dans le traitement de la trame",logCode);
				}
				// Resets the packet length to the full buffer, because receive shrinks it to the
				// length of the last datagram; otherwise a later, longer datagram would be cut.
				packet.setData(this.buffer,0,this.buffer.length);
			  }
			}
			catch (Exception ex)
			{
				GlobalLogger.logErrorWithCode(LogLevel.erreur,getClass().getName(), ex, "Erreur thread de reception UDP",logCode);
			}
		}

	} // ReaderThread

	//----------------------------------------------------------------------------------------------------
	@Override
	public boolean send(Map<String, Object> params) 
	{
		String data = (String)params.get("data");
		int remPort = -1;
		String remAddress = "";
		
		// The target is chosen in this order: an explicit ip_adresse plus ip_port, then the
		// configured server in client mode, then a peer found by id_client in server mode. If none
		// applies, remAddress stays empty and the method returns false without sending.
		if (params.containsKey("ip_adresse") && params.containsKey("ip_port"))
		{
			remAddress = (String)params.get("ip_adresse");
			remPort = Integer.parseInt((String)params.get("ip_port"));
		}
		else if (clientMode) {
			remAddress = this.remoteAddress;
			remPort = this.remotePort;
		} 
		else if (params.containsKey("id_client"))
		{
			Peer peer = peers.get(params.get("id_client").toString());
			if (peer != null) {
				remAddress = peer.address;
				remPort = peer.port;
			}
		}
		
		try 
		{
			if (!remAddress.equals("") && remPort > -1)				
			{				
			   // setData also sets the packet length to the number of encoded bytes.
			   packet.setData(data.getBytes(charset));
		       packet.setAddress(InetAddress.getByName(remAddress));
		       packet.setPort(remPort);
		       socket.send(packet);
		       String sock = socket.getLocalPort() + "/" + remAddress + ":" + remPort;
		       GlobalLogger.logWithCode(LogLevel.debug,"UDP SEND: " + data + " to " + sock, logCode);			
		       return true;
			}
		} 
		catch(Exception ex) 
		{
			GlobalLogger.logErrorWithCode(LogLevel.erreur,getClass().getName(), ex, "Erreur UDP sendData to " + remoteAddress + ":" + remotePort, logCode); 
		}
		return false;
	}
}
