package com.ca.siteminder.sdk.agentapi.tli;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.UnresolvedAddressException;

/**
 * The TliChannel interface is the Transport Layer Interface entry point to 
 * the Transport Layer, which is responsible for socket communication.
 */
public interface TliChannel
{
    /**
     * Tests whether channel is connected.
     * @return the connection status
     */
    public boolean isConnected();
    
    /**
     * Connects this channel's socket.  
     * @param address
     * @return if connected, then return a value of <b>true</b>
     * @exception IOException if there is an error in connecting to 
     * the server
     * @exception UnresolvedAddressException if the address cannot be resolved
     */
    public boolean connect(SocketAddress address) throws IOException, UnresolvedAddressException;
    
    /**
     * Writes to socket using the byte buffer.
     * @param bb - byte buffer that contains the data to write to the socket
     * @return the number of bytes written
     * @exception IOException if an I/O error occurs
     */
    public int write(ByteBuffer bb) throws IOException;
    
    /**
     * Writes to socket using the byte buffer and write timeout
     * @param bb - byte buffer that contains the data to write to the socket
     * @param writeTimeout
     * @return the number of bytes written
     * @exception IOException if an exception occurs while writing to the socket
     * @see #write(ByteBuffer bb)
     */
    public int write(ByteBuffer bb, long writeTimeout) throws IOException;
    
    /**
     * Reads from the socket into the byte buffer, up to a limit on the number of bytes.
     * @param bb - byte buffer that receives the data read from the socket
     * @param limit - limit on how many bytes to read
     * @return the number of bytes read
      * @exception IOException if an exception occurs while reading from the socket
      * @see #read(ByteBuffer bb, int limit, long readTimeout)
     */
    public int read(ByteBuffer bb, int limit) throws IOException;
    
    /**
     * Reads from the socket into the byte buffer, up to a limit on the number of bytes,
     * within the read timeout.
     * @param bb - byte buffer that receives the data read from the socket
     * @param limit - limit of bytes to be read
     * @param readTimeout
     * @return the number of bytes read
     * @exception IOException if an exception occurs while reading from the socket
     * @see #read(ByteBuffer bb, int limit)
     */
    public int read(ByteBuffer bb, int limit, 
            long readTimeout) throws  IOException;
    /**
     * Closes the socket.
     * @exception IOException if an 
     * exception occurs while closing the socket.
     */
    public void disconnect() throws IOException;
        
    /**
     * Flushes the output stream.
     */  
    public void flush();
    
}
