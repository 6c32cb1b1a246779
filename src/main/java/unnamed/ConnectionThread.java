/*
 * Runs one TCP or TLS connection to a signaling server on its own thread. The constructor prepares
 * an unconnected socket. run() connects, queues an authentication message, then reads bytes into a
 * buffer and hands them to the ConnectionHandler until the stream ends. When the connection ends,
 * run() reports the disconnect. If the handler is reconnecting, it waits with a doubling delay,
 * picks the next server address, starts a fresh ConnectionThread and points the client, message
 * queue and monitor at it. The TLS socket factory and hostname verifier are static, so every
 * instance shares them, and the first secure instance creates them. send() writes framed messages
 * to the same socket's output stream.
 */
package unnamed;

import android.graphics.Point;
import android.os.Build;

import com.milatro.MilatroClient;
import com.milatro.common.SocketAddress;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroConnectionListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Enumeration;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public final class ConnectionThread extends Thread 
{
    /**
     * Receive buffer of 5 MiB (5 × 1024 × 1024 bytes), allocated direct. Between reads it stays in
     * write mode, and the compact() after each onData call keeps any bytes the handler left
     * unconsumed in front of the next read.
     */
    public final ByteBuffer buffer = ByteBuffer.allocateDirect( 5242880 );
    
    public long createdAt = System.currentTimeMillis();
                                                                                                             
    /**
     * Connect timeout in milliseconds, passed to Socket.connect, so an unreachable server fails
     * after 15 seconds instead of blocking indefinitely.
     */
    public int connectTimeout = 15000;
    
    public Socket socket;
    /**
     * Set only at the end of connect(), after both streams are obtained; isOpen() depends on it.
     */
    public boolean connected = false;
    public InputStream input;
    public OutputStream output;
    
    public InetSocketAddress address;
    
    /**
     * Must be non-null, because run() reads handler.client and the handler's retry fields without
     * checks.
     */
    public ConnectionHandler handler = null;
    
    public boolean secure;
    /**
     * Name checked by hostVerifier after the TLS handshake. Both constructors fill it from the
     * sslAcceptedIP argument, not from the address being dialed.
     */
    public String host;
    
    /**
     * Static, so one factory and one verifier serve every instance. They are built only while
     * sslFactory is still null, so the certificate arguments of later instances have no effect on
     * them.
     */
    public static SSLSocketFactory sslFactory;
    public static HostnameVerifier hostVerifier;

    
    public ConnectionThread( ConnectionHandler handler, String host, int port, boolean secure, String sslAcceptedIP, InputStream mutalAuthFile, boolean useDefaultMutalAuthFile ) 
    {
        // Host and port become an InetSocketAddress here, which resolves the name. sslAcceptedIP
        // is passed on as the host checked during TLS verification.
        this( handler, new InetSocketAddress( host, port ), secure, sslAcceptedIP, mutalAuthFile, useDefaultMutalAuthFile );
    }
    
    public void initSslFactory( InputStream mutalAuthFile, boolean useDefaultMutalAuthFile )
    {
        // Stays null unless a custom certificate loads. SSLContext.init with null trust managers
        // falls back to the platform's default trust store.
        TrustManager[] trustManagers = null;
        
        // A custom certificate is used only when one is given and default mode is off.
        if ( mutalAuthFile != null && !useDefaultMutalAuthFile ) {
            try {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                Certificate ca;

                try {
                    ca = cf.generateCertificate(mutalAuthFile);
                } finally {
                    // The caller's stream is closed here whether or not parsing succeeds.
                    mutalAuthFile.close();
                }
                
                String keyStoreType = KeyStore.getDefaultType();
                KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                // Loading with null creates an empty key store, so the single certificate added
                // next is the only one peers can chain to.
                keyStore.load(null, null);
                keyStore.setCertificateEntry("certificate", ca);
                
                TrustManagerFactory tmf = TrustManagerFactory.getInstance( TrustManagerFactory.getDefaultAlgorithm() );
                tmf.init(keyStore);
                
                // Any exception above leaves trustManagers null, so the default trust store is
                // used instead of failing.
                trustManagers = tmf.getTrustManagers();
            }
            catch (KeyStoreException e) {
                e.printStackTrace();
            }
            catch (CertificateException e) {
                e.printStackTrace();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
        
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagers, new SecureRandom());
            
            //initialize default SSL socket factory
            if ( useDefaultMutalAuthFile )
            {
                //use default Java KeyStore for verifying peers
                HttpsURLConnection.setDefaultHostnameVerifier(new CustomHostnameVerifier());
                // Together with the verifier set just above, this changes the process-wide
                // defaults for every HttpsURLConnection created afterwards, not only for this
                // class.
                HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
            }
            
            // If getInstance or init threw, this line is skipped and sslFactory stays null.
            sslFactory = sslContext.getSocketFactory(); //update our socket factory
        } 
        catch (NoSuchAlgorithmException ex) {
            Logger.getLogger(ConnectionThread.class.getName()).log(Level.SEVERE, null, ex);
        } 
        catch (KeyManagementException ex) {
            Logger.getLogger(ConnectionThread.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        // Read back from the global default. In default mode it is the verifier installed above;
        // otherwise it is whatever default the process already had.
        hostVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
    }
    
    public ConnectionThread( ConnectionHandler handler, InetSocketAddress address, boolean secure, String host, InputStream mutalAuthFile, boolean useDefaultMutalAuthFile ) 
    {
        // Every reconnect creates a new thread with this same name.
        super( "io-thread" );
        
        this.address = address;
        this.handler = handler;
        this.secure = secure;
        this.host = host;
        
        // Only the socket object is made here. Connecting happens in run(), so the constructing
        // thread never blocks on the network.
        if ( this.secure ) {
            if ( sslFactory == null ) {
                initSslFactory( mutalAuthFile,  useDefaultMutalAuthFile);
            }
            
            try {
                // createSocket() with no arguments returns an unconnected SSLSocket, which
                // connect() later casts back to SSLSocket. If this throws, socket stays null.
                socket = sslFactory.createSocket();
            } 
            catch (IOException ex) {
                Logger.getLogger(ConnectionThread.class.getName()).log(Level.SEVERE, null, ex);
            }
            
        } else {
            socket = new Socket();
        }
    }
    
    private void connect(InetSocketAddress address) throws IOException 
    {    
        // Throws IOException on refusal or timeout, or IllegalArgumentException for an unsupported
        // address; run() catches both.
        socket.connect(address, connectTimeout);
        
        if ( this.secure ) 
        {
            SSLSocket sslSocket = (SSLSocket) socket;
            
            sslSocket.addHandshakeCompletedListener(new HandshakeListener());            
            
            // Running the handshake now makes certificate failures surface here as
            // SSLHandshakeException, which run() inspects.
            sslSocket.startHandshake();
            
            // getPeerPrincipal throws SSLPeerUnverifiedException, an IOException, when the peer's
            // identity was not established, so this call aborts connect in that case. The returned
            // string is discarded.
            Objects.toString( sslSocket.getSession().getPeerPrincipal() );
            
            //verify the hostname
            if ( !hostVerifier.verify(host, sslSocket.getSession()) ) //hostVerifier.verify(String hostname, SSLSession sslSession)
            {
                // The socket is closed before throwing so the rejected TLS session does not stay
                // open; closeStreams() in run() will then find it already closed.
                if ( this.socket.isConnected() && !this.socket.isClosed() )
                {
                    try {
                        this.socket.close();
                    }
                    catch ( IOException ex )
                    {
                        Logger.getLogger(ConnectionThread.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
                throw new IOException("SSL/TLS - Hostname not valid: " + host + "; PeerPrincipal: " + sslSocket.getSession().getPeerPrincipal());
            }
        }
        
        // Streams are taken only after a verified connection, so input and output stay null if any
        // step above throws.
        input = socket.getInputStream();
        output = socket.getOutputStream();
        
        this.connected = true;
    }
        
    @Override
    public void run()
    {
        // Both catch branches set this flag. That skips authentication and the read loop, while
        // the cleanup and reconnect logic below still run.
        boolean errorOccured = false;
                
        try {
            connect( this.address );
        }
        catch (IOException ex)
        {
            errorOccured = true;
            
            this.address.getHostName();

            // Only a handshake failure whose message starts with "Unacceptable certificate"
            // reports error -101 to the listener. Every other failure just falls through to the
            // disconnect handling.
            if ( ex instanceof  SSLHandshakeException )
            {
                String exceptionString = ex.getMessage();

                if ( !ClientUtils.isEmpty(exceptionString) )
                {
                    if ( exceptionString.startsWith("Unacceptable certificate") ) {
                        // The listener is called under the global sync lock, the same lock the
                        // disconnect handling below takes.
                        synchronized ( MilatroGlobals.syncLock )
                        {
                            MilatroClient client = handler.client;
                            MilatroConnectionListener listener = client.connectionListener;
                            if ( listener != null )
                            {
                                listener.onConnectionError( client, new MilatroError( -101, "Certificate is invalid" ) );
                            }
                        }
                    }
                }
            }
        } 
        catch (IllegalArgumentException ex) 
        {
            errorOccured = true;
        }
        
        if( errorOccured == false && socket.isConnected() )
        {
            // A successful connect resets the backoff to 500 ms and client.attempts to 0.
            handler.retryDelay = 500;
            MilatroClient client = handler.client;
            client.attempts = 0;
            
            //authenticate the new connection
            SignalingMessage authMessage = new SignalingMessage( MessageType.AUTHEN );
            authMessage.put( "accesstoken", client.token );
            synchronized ( MilatroGlobals.lock )
            {
                // Incremented under MilatroGlobals.lock so two senders never get the same requestId.
                authMessage.put( "requestId", ++MilatroGlobals.requestIdCounter );
            }
            authMessage.put( "sdkVersion", "1.1.8" );
            // getScreenSize must return a non-null Point, which is sent as width x height, for
            // example "1080x1920".
            Point screenSize = ClientUtils.getScreenSize( client.context );
            authMessage.put( "screenSize", screenSize.x + "x" + screenSize.y );
            authMessage.put( "platformVersion", Build.VERSION.RELEASE );
            authMessage.put( "deviceName", Build.MODEL );
            authMessage.put( "platform", 2 );
            authMessage.put( "deviceId", client.deviceId );
            // When client.connectedOnce is false, a new sessionId is built from client.deviceId plus the current
            // millis and kept in client.sessionId. Otherwise the kept client.sessionId is sent again.
            if ( !client.connectedOnce )
            {
                // Example: deviceId "abc" at time 12345 ms gives the sessionId "abc-12345".
                String sessionId = client.deviceId + "-" + System.currentTimeMillis();
                client.sessionId = sessionId;
                authMessage.put( "sessionId", sessionId );
            }
            else
            {
                authMessage.put( "sessionId", client.sessionId );
            }
            // The message is only queued here. With no queue thread, nothing sends the
            // authentication for this connection.
            MessageQueueThread sender = client.messageQueue;
            if ( sender != null )
            {
                sender.enqueue( authMessage );
            }
            // Clearing the tried set and errorReported lets a later run of failures report -100
            // again.
            ServerList.triedIps.clear();
            handler.errorReported = false;
            
            int count;

            // Socket.isConnected stays true after close once a connection was made, so this loop
            // really ends through a read of -1 or an IOException.
            while( socket.isConnected() ) 
            {
                try {                    
                    // A fresh 4096-byte array each pass, so at most that many bytes are appended
                    // to buffer per read.
                    byte[] data = new byte[4096];
                    count = input.read(data);
                    
                    if (count > 0) 
                    {
                        // New bytes are appended after any left from the previous onData call.
                        // flip exposes all pending bytes to the handler, and compact moves the
                        // unread rest to the front. Example: 10 bytes left plus 100 read gives
                        // onData 110 bytes; if it consumes 100, 10 remain for the next read.
                        buffer.put(data, 0, count);
                        buffer.flip();
                        
                        handler.onData( this, buffer);
                        
                        buffer.compact();
                        
                    } else if (count < 0)
                    {   //end of stream, so close the connection
                        break;
                    }
                } 
                catch (IOException ex) {
                    ex.printStackTrace();
                    break;
                }
            }
        }
        // Runs after every outcome, success or failure, so the socket and streams are released
        // before any replacement thread starts.
        closeStreams();
        
        synchronized ( MilatroGlobals.syncLock )
        {
            MilatroClient client = handler.client;
            // The client is marked disconnected and the listener is told whether or not a
            // reconnect follows; handler.reconnecting is passed so the listener can tell the two
            // apart.
            client.connected = false;
            MilatroConnectionListener listener = client.connectionListener;
            if ( listener != null )
            {
                listener.onConnectionDisconnected( client, handler.reconnecting );
            }
            // Once client.attempts reaches 2, the current server's IP counts as tried. When every server
            // has been tried, error -100 is reported once, until a successful connect clears
            // errorReported.
            if ( handler.client.attempts >= 2 )
            {
                // ServerList.currentAddress must already be set. The contains check keeps each IP
                // in triedIps at most once, so its size counts distinct IPs.
                if ( !ServerList.triedIps.contains( ServerList.currentAddress.getIp() ) )
                {
                    ServerList.triedIps.add( ServerList.currentAddress.getIp() );
                }
                // Example with 3 servers: each IP is added once its server reaches two attempts,
                // so -100 fires when the third distinct IP is added. errorReported then keeps
                // further failures silent.
                if ( ServerList.triedIps.size() == ServerList.servers.size() && !handler.errorReported )
                {
                    handler.errorReported = true;
                    if ( listener != null )
                    {
                        listener.onConnectionError( handler.client, new MilatroError( -100, "Failed to connect after retrying all servers" ) );
                    }
                }
            }
            // Everything below, including the sleep, runs while holding MilatroGlobals.syncLock.
            if ( handler.reconnecting )
            {
                long delay = handler.retryDelay;
                try {
                    Thread.sleep( delay );
                }
                catch ( InterruptedException ex )
                {
                    Logger.getLogger(ConnectionHandler.class.getName()).log(Level.SEVERE, null, ex);
                }
                // The delay doubles after each sleep and is capped at 2000 ms, giving 500, 1000,
                // 2000, 2000. A successful connect resets it to 500.
                if ( ( handler.retryDelay *= 2 ) > 2000 )
                {
                    handler.retryDelay = 2000;
                }
                
                //after two failed attempts move on to the next server in the list
                int serverIndex = client.serverIndex;
                // The server index wraps from -1 or the last index to 0 and otherwise advances.
                // With 3 servers, index 2 is greater than 1, so it becomes 0. client.attempts is set to
                // -1 so the increment at the end leaves it at 0.
                if ( client.attempts >= 2 )
                {
                    if ( serverIndex == -1 || serverIndex > ServerList.servers.size() - 2 )
                    {
                        serverIndex = 0;
                    }
                    else
                    {
                        serverIndex++;
                    }
                    client.serverIndex = serverIndex;
                    client.attempts = -1;
                }
                // Index -1 selects ServerList.defaultAddress. Once the wrap above has moved to 0,
                // this code never chooses the default address again.
                SocketAddress nextAddress = serverIndex == -1 ? ServerList.defaultAddress : ServerList.servers.get( serverIndex );
                ServerList.currentAddress = nextAddress;
                String ip = nextAddress.getIp();
                int port = nextAddress.getPort();
                String sslAcceptedIP = nextAddress.getSslAcceptedIP();
                String ipv4 = "";
                String ipv6 = "";
                try {
                    // When several addresses resolve, the last IPv4 and the last IPv6 in the array
                    // win. A lookup failure leaves both empty, and ip stays the original name.
                    InetAddress[] resolved = InetAddress.getAllByName( ip );
                    if ( resolved != null )
                    {
                        for ( InetAddress candidate : resolved )
                        {
                            if ( candidate != null )
                            {
                                if ( candidate instanceof Inet4Address )
                                {
                                    ipv4 = candidate.getHostAddress();
                                }
                                else if ( candidate instanceof Inet6Address )
                                {
                                    ipv6 = candidate.getHostAddress();
                                }
                            }
                        }
                    }
                }
                catch ( Exception ex )
                {
                    ex.printStackTrace();
                }
                
                //a short non-loopback local address means the device has IPv4
                boolean hasLocalIpv4 = false;
                try {
                    Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                    if ( interfaces != null )
                    {
                        while ( interfaces.hasMoreElements() )
                        {
                            Enumeration<InetAddress> localAddresses = interfaces.nextElement().getInetAddresses();
                            if ( localAddresses != null )
                            {
                                while ( localAddresses.hasMoreElements() )
                                {
                                    InetAddress localAddress = localAddresses.nextElement();
                                    String hostAddress = localAddress.getHostAddress();
                                    if ( hostAddress != null && !localAddress.isLoopbackAddress() && hostAddress.length() < 17 )
                                    {
                                        hasLocalIpv4 = true;
                                    }
                                }
                            }
                        }
                    }
                }
                catch ( Exception ex )
                {
                    ex.printStackTrace();
                }
                // The resolved IPv4 is preferred when the device appears to have an IPv4 address,
                // otherwise the IPv6. With no match, ip keeps the server's name and the new thread
                // resolves it.
                if ( hasLocalIpv4 )
                {
                    if ( ipv4.length() > 0 )
                    {
                        ip = ipv4;
                    }
                }
                else if ( ipv6.length() > 0 )
                {
                    ip = ipv6;
                }
                
                // The new thread reuses this thread's secure flag and the client's certificate
                // settings. Those certificate arguments matter only if sslFactory is still null.
                ConnectionThread nextThread = new ConnectionThread( handler, ip, port, this.secure, sslAcceptedIP, client.mutalAuthFile, client.useDefaultMutalAuthFile );
                // The client, message queue and monitor are switched before the new thread starts,
                // so each of them refers to it rather than to this finished thread.
                client.connection = nextThread;
                MessageQueueThread sender = client.messageQueue;
                if ( sender != null )
                {
                    sender.dispatcher = nextThread;
                }
                ConnectionMonitor monitor = client.connectionMonitor;
                if ( monitor != null )
                {
                    monitor.connection = nextThread;
                }
                try {
                    // The new thread runs its own connect and this same cleanup, so reconnects
                    // form a chain of threads rather than a loop.
                    nextThread.start();
                }
                catch ( Exception ex )
                {
                    ex.printStackTrace();
                }
                // Counted after every spawned attempt; client.attempts drives the server switch above.
                handler.client.attempts++;
            }
        }
    }

    /**
     * True only when connect() completed and the socket has not been closed since. A thread that
     * is still connecting or has already finished returns false.
     */
    public boolean isOpen() 
    {
        return ( socket != null && this.connected && socket.isConnected() && !socket.isClosed() );
    }
    
    public void closeStreams() 
    {
        // A socket that never connected is not closed here. The streams are closed one by one, so
        // a failure on one does not skip the others.
        if ( socket.isConnected() && !socket.isClosed() ) 
        {
            try {
                socket.close();
            }
            catch ( IOException ex )
            {
                Logger.getLogger(ConnectionThread.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        if ( input != null )
        {
            try {
                input.close();
            }
            catch ( IOException ex )
            {
                Logger.getLogger(ConnectionThread.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        if ( output != null )
        {
            try {
               output.close();
            }
            catch ( IOException ex )
            {
               Logger.getLogger(ConnectionThread.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    
    public boolean send( SignalingMessage message ) 
    {
        // The JSON is serialized only while length is still 0, so a message sent twice reuses its
        // body bytes. A message without json must already carry its body and length.
        if ( message.json != null && message.length == 0 ) {
            try {
                message.body = message.json.toString().getBytes("UTF-8");
                message.length = message.body.length;
                
            } catch (UnsupportedEncodingException ex) {
                return false;
            }
        }
        
        // The frame is HEADER, a 4-byte big-endian length, 2-byte flags, then the body. The 8
        // extra bytes cover the length, the flags and 2 bytes for HEADER. Example: a 7-byte body
        // gives a 15-byte frame.
        ByteBuffer writeBuffer = ByteBuffer.allocate(8 + message.length);
        
        writeBuffer.put(SignalingMessage.HEADER);
        writeBuffer.putInt(message.length);
        writeBuffer.putShort(message.flags);
        writeBuffer.put(message.body);
        
        writeBuffer.flip();
        // array() is the whole backing array. After flip, remaining() equals the bytes written, so
        // exactly the frame is sent.
        byte[] data = writeBuffer.array();

        boolean success = false;

        // Returns false without writing when connect() has not yet produced an output stream.
        if (output != null && socket.isConnected()) {
            try {
                output.write(data, 0, writeBuffer.remaining()); //write all available bytes
                success = true;
            } catch (IOException ex) {
                Logger.getLogger(ConnectionThread.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return success;
    }
}
