/*
 * Provides a TCP transport over a blocking java.net.Socket, which TcpTransport.createTransport
 * builds for IPv6 addresses on Windows. It overrides isConnected, connect, write, read, disconnect
 * and flush, so the parent's selector logic never runs and all I/O goes through the socket held
 * here. The inherited write(ByteBuffer) and read(ByteBuffer, int) still reach the overrides here,
 * each with a timeout of 0. A caller connects first, then writes and reads, and ends with
 * disconnect.
 */
package com.ca.siteminder.sdk.agentapi.tli;

import com.ca.siteminder.sdk.agentapi.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.channels.UnresolvedAddressException;

/**
 * 
 * 
 * Transport that uses a blocking Socket instead of a non-blocking channel.
 * The factory methods of TcpTransport create it for IPv6 addresses on Windows.
 * 
 * 
 */

public class TcpIPv6Transport extends TcpTransport
{
    private static final String CLASS_NAME = "SmAgentTcpIPv6Transport";
    /**
     * Supplied unconnected by the factory and owned by this transport; disconnect or finalize
     * closes it.
     */
    private Socket socket;

    /**
     * Constructor is protected.  Use one of the createTransport factory methods
     */
    protected TcpIPv6Transport(Socket sock)
    {
        // The parent stores null for its selector and channel, so its own finalize closes nothing
        // and socket cleanup is left to the finalize here; the parent constructor still reads
        // NONBLOCKING_CONNECTION_SLEEP_TIME.
        super(null,null);
        this.socket = sock;
    }
    
    /**
     * Closes the socket if the object is collected without disconnect; a failure is only logged,
     * so super.finalize always runs.
     */
    @Override
    protected void finalize() throws Throwable
    {
        if (this.socket != null)
        {
            try
            {
                if(Util.isLogEnabled())
                {
                    Util.displayInfo( "Closing the socket");
                }
                this.socket.close();
            }
            catch (Throwable t)
            {
                if(Util.isLogEnabled())
                {
                    Util.displayFatal( "Fatal error closing socket : " + t.getMessage());
                }
            }
        }
        super.finalize();
    }

    /**
     * @see TliChannel#isConnected()
     */
    @Override
    public boolean isConnected()
    {
        if(null != this.socket)
        {
            // Socket.isConnected stays true after the socket is closed once it has been connected,
            // so this does not detect a closed socket.
            return this.socket.isConnected();
        }
        
        return false;
    }

    /**
     * @see TliChannel#connect(SocketAddress)
     */
    @Override
    public boolean connect(SocketAddress sa) throws IOException, UnresolvedAddressException
    {
        // Blocks until the connection is made, with no connect timeout; failures arrive as
        // exceptions, so the method only ever returns true.
        this.socket.connect(sa);
        
        if(Util.isLogEnabled())
        {
            Util.displayInfo( "Connected to the socket successfully");
        }
        return true;
    }
    
    /**
     * @see TliChannel#write(ByteBuffer, long)
     */
    @Override
    public int write(ByteBuffer buf, long timeout) throws IOException
    {
    	String MY_NAME = "write"; 
        int bw = 0;
        
        // Throws IOException if the socket is not connected or already closed, before anything is
        // logged or written.
        OutputStream os = socket.getOutputStream();
        Util.display(5, CLASS_NAME, MY_NAME, "tcp write: trying to write...");
        try
        {
            if(Util.isLogEnabled())
            {
                Util.display(5, CLASS_NAME, MY_NAME, "tcp write: buf limit " + buf.limit() +
    					", capacity " + buf.capacity() + 
                    ", remaining " + buf.remaining());
            }

            // A heap buffer is copied into a new array of limit bytes, which is written in one
            // call and flushed, so bw equals the array length; for example a buffer with limit 40
            // sends 40 bytes. A direct buffer has no array, so nothing is sent and 0 is returned.
            if(buf.hasArray())
            {
                byte[] bufArray = new byte[buf.limit()];
                buf.get(bufArray);
                os.write(bufArray);
                os.flush();
                bw = bufArray.length;
            }
            else
            {
                if(Util.isLogEnabled())
                {
                    Util.display(5, CLASS_NAME, MY_NAME, "ByteBuffer is not backed up by array, so no bytes are written to the Socket");
                }
            }
       }
       catch (IOException ioe)
       {
           if(Util.isLogEnabled())
           {
               Util.display(4, CLASS_NAME, MY_NAME, "IOException writing to the channel: " + ioe);
           }
           throw ioe;
       }
        if(Util.isLogEnabled())
        {
            Util.display(5, CLASS_NAME, MY_NAME, "Completed execution bytes written = " + bw);
        }
        return bw;
    }

    /**
     * @see TliChannel#read(ByteBuffer, int, long)
     */
    @Override
	public int read(ByteBuffer buffer, int readLength, long timeout)
	throws IOException
    {
		String MY_NAME = "read";
		InputStream is;
        
        // Keeps limit(readLength) within capacity; a larger request fails before any bytes are
        // consumed.
        if ( buffer.capacity() < readLength )
        {
            throw new BufferOverflowException();
        }
        // A positive timeout becomes a deadline; 0 reads until readLength bytes or end of stream;
        // a negative value allows one read only, because the loop condition requires dropDeadTime
        // >= 0.
        long dropDeadTime = -1;
        long now;
        
        if ( timeout > 0 )
        {
        	now = System.currentTimeMillis();
            dropDeadTime = now + timeout;
        }
        else
        {
            dropDeadTime = timeout;
        }
        
        buffer.clear();
        buffer.limit( readLength );
        int bytesRead = 0;
        if ( Util.isLogEnabled() )
        {
            Util.display(5, CLASS_NAME, MY_NAME, "Reading " + readLength + " bytes with timeout of " + timeout + "ms");
        }
        
        int bytesReadTotal = 0;
        
        is = socket.getInputStream();
        
        do
        {
        	now = System.currentTimeMillis();
            
        	if ( Util.isLogEnabled() )
        	{
        		Util.display(5, CLASS_NAME, MY_NAME, "dropDeadTime = " + dropDeadTime +
        		", bytesRead = " + bytesRead + ", readLength = " + readLength);
        	}
        	
            // The deadline is checked only before each read; a blocking read that is already
            // waiting is not cut short by it.
            if ( dropDeadTime > 0 )
            {
            	if ( now >= dropDeadTime )
            	{
            		if ( Util.isLogEnabled() )
            		{
                        Util.display(4, CLASS_NAME, MY_NAME, "now >= dropDeadTime > 0, bytesRead = " + bytesRead);
            		}
            		
            		//break out of loop on timeout and return -2 if no bytes were read
                    break;
            	}
            }
            
            try
            {
  	
                // A closed or input-shutdown socket becomes an IOException, which the catch below
                // logs and rethrows.
                if ( !socket.isConnected() || socket.isInputShutdown() )
    			{
                    if ( Util.isLogEnabled() )
                    {
                        Util.display(4, CLASS_NAME, MY_NAME, "Not connected to the socket");
                    }
    				throw new IOException( "Not connected to the socket" );
    			}
     			else
     			{
                    // read no more than what is still missing, so the buffer limit is not exceeded
                    byte[] tempBytes = new byte[readLength - bytesReadTotal];
                    // A read may return fewer bytes than asked; for example with readLength 100
                    // and 60 bytes received, the next pass asks for only 40.
                    bytesRead = is.read(tempBytes); 
                     // End of stream ends the loop without an exception; the bytes gathered so
                     // far, or -2, are returned.
                     if(bytesRead == -1)
                     {
                         break;
                     }
                     buffer.put(tempBytes, 0, bytesRead);
                     bytesReadTotal += bytesRead;
     			}
            }
            catch (IOException ioe)
            {
                if ( Util.isLogEnabled() )
                {
                    Util.display(4, CLASS_NAME, MY_NAME, "IOException reading the socket: " + ioe);
                }
                throw ioe;
            }
        }
        while ( dropDeadTime >= 0 && bytesReadTotal < readLength );
        // The buffer is flipped only when data arrived, so the caller reads from position 0 up to
        // the bytes received, also after a timeout.
        if ( bytesReadTotal > 0 )
        {
            buffer.flip();
        }
        if ( Util.isLogEnabled() )
        {
            Util.display(5, CLASS_NAME, MY_NAME, "Completed execution: bytes read = " + bytesReadTotal +
            ", returning " + ((bytesReadTotal > 0) ? bytesReadTotal : -2));
        }
        // -2 means nothing arrived, which covers a timeout, end of stream at once, or readLength
        // 0: an empty array reads 0 bytes and the loop exits.
        return ((bytesReadTotal > 0) ? bytesReadTotal : -2);
    }

    /**
     * @see TliChannel#disconnect()
     */
    @Override
    public void disconnect() throws IOException
    {
        if ( socket != null )
        {
        	// Closing the socket also closes its streams, and a closed Socket cannot connect
        	// again.
        	socket.close();
        }
	}
     /**
     * Disables Nagle's algorithm on the socket; a SocketException is ignored.
     */
    @Override
    public void flush() {
    try {
        // Write already hands each whole array to the stream, so only data sent after this call is
        // affected.
        socket.setTcpNoDelay(true);
    } catch (SocketException skt) {}
    }

}
