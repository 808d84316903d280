/*
 * Implements TliChannel over a java.nio SocketChannel that connects in blocking mode and then
 * switches to non-blocking, with a private Selector used to wait until the channel is ready to
 * write or read. The static createTransport methods choose this class or the socket-based
 * TcpIPv6Transport subclass. One SelectionKey, created by the first write or read, is shared by
 * both; its interest set is switched to OP_WRITE or OP_READ on each call, so one instance must not
 * write and read at the same time. The expected order is createTransport, connect, writes and
 * reads, then disconnect. Disconnect also closes the selector, so the instance cannot be reused.
 * In write and read, a positive timeout is a deadline in milliseconds, 0 waits without limit, and
 * a negative value makes one pass that does not wait; -2 means no bytes moved.
 */
package com.ca.siteminder.sdk.agentapi.tli;

import com.ca.siteminder.sdk.agentapi.SmAgentApiConstants;
import com.ca.siteminder.sdk.agentapi.Util;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.util.Iterator;

/**
 * 
 * 
 * TliChannel implementation that uses TCP over Java SocketChannel to communicate with
 * the server
 * 
 */

public class TcpTransport implements SmAgentApiConstants, TliChannel
{
    /**
     * Defaults to 3000 and is replaced in the constructor by the NONBLOCKING_CONNECTION_SLEEP_TIME
     * system property when that parses as an int.
     */
    private int sleepTime = 3000;
    private static final String CLASS_NAME = "SmAgentTcpTransport"; 
    /**
     * Only this channel is registered with it, so any selected key belongs to this channel.
     */
    private Selector selector;
    private SelectionKey selectionKey;
    private SocketChannel channel;

    /**
     * Create a transport for the given socket address, checking for proper IP version
     * 
     * @param sa a socket address
     * @return a socket transport for the given address
     * @throws IOException IOException
     */
    public static final TcpTransport createTransport(SocketAddress sa) throws IOException
    {
        // An unresolved InetSocketAddress has a null address, which fails the instanceof test and
        // takes the IPv4 path.
        if (sa instanceof InetSocketAddress)
        {
            return createTransport(((InetSocketAddress) sa).getAddress() instanceof Inet6Address);
        }
        // Any SocketAddress other than InetSocketAddress is rejected.
        throw new IllegalArgumentException("use InetSocketAddress");
    }
    
    /**
     * Create a transport for the given IP version
     * 
     * @param isIPV6 if true, create transport for IPV6
     * @return a socket transport for the IP version
     * @throws IOException IOException
     */
    public static final TcpTransport createTransport(boolean isIPV6) throws IOException
    {
    	String MY_NAME = "newInstance";
        // Only IPv6 on a platform whose os.name contains "Windows" takes the blocking-socket
        // variant; IPv4 there and every address elsewhere use NIO.
        if (System.getProperty("os.name").indexOf("Windows") != -1 && isIPV6)
		{
			if(Util.isLogEnabled())
            {
				Util.display(5, CLASS_NAME, MY_NAME, "Platform is Windows and is IPv6, using class SmAgentTcpIPv6WinTransport");
            }
			
			// The socket starts unconnected; connect must be called next.
			return new TcpIPv6Transport(new Socket());
		}
        else
        {
            if(Util.isLogEnabled())
            {
				Util.display(5, CLASS_NAME, MY_NAME, "Using " + CLASS_NAME + " class");
            }
			
			// Any IOException from opening the selector or channel reaches the caller; the new
			// channel starts in blocking mode, which connect relies on.
			return new TcpTransport(Selector.open(), SocketChannel.open());
        }
    }
    
    @Override
    protected void finalize() throws Throwable
    {
        // Each resource is released in its own try, so one failure does not skip the rest: key
        // first, then channel, then selector.
        if (selectionKey != null)
        {
            try
            {
                selectionKey.cancel();
            }
            catch (Throwable t)
            {
            }
        }
        
        if (channel != null)
        {
            try
            {
                channel.close();
            }
            catch (Throwable t)
            {
            }
        }

        if (selector != null)
        {
            try
            {
                selector.close();
            }
            catch (Throwable t)
            {
            }
        }

        super.finalize();
    }

    /**
     * Constructor is protected.  Use one of the createTransport factory methods
     */
    protected TcpTransport(Selector selector, SocketChannel channel)
    {
        this.selector = selector;
        this.channel = channel;
        String sleepInSet = System.getProperty("NONBLOCKING_CONNECTION_SLEEP_TIME");
        if (sleepInSet != null)
        {
            try
            {
                sleepTime = Integer.parseInt(sleepInSet); 
                if(Util.isLogEnabled())
                {
                    Util.display(5, CLASS_NAME, CLASS_NAME, "Modifying nonblocking connection sleep time to " + sleepTime);
                }
            }
            catch (NumberFormatException nfe)
            {
                if(Util.isLogEnabled())
                {
                    // A value that is not a number is only logged, and the 3000 ms default stays.
                    Util.display(2, CLASS_NAME, CLASS_NAME, nfe.toString());
                }
            }
        }
    }

    /**
     * @see TliChannel#isConnected()
     */
    @Override
    public boolean isConnected()
    {
        return channel.isConnected();
    }

    /**
     * @see TliChannel#connect(SocketAddress)
     */
    @Override
    public boolean connect(SocketAddress sa) throws IOException, UnresolvedAddressException
    {
    	String MY_NAME = "connect";
        try 
    	{
    	    // Read on every connect; keep-alive is set only when the value parses to 1 ("01" also
    	    // counts), other numbers are ignored, and parse or permission errors are logged
    	    // without stopping the connect.
    	    String env = System.getenv("SM_ENABLE_TCP_KEEPALIVE");
    		if (env != null && 1 == Integer.parseInt(env))
    		{
				channel.socket().setKeepAlive(true);
    			if(Util.isLogEnabled())
    			{
    				Util.display(5, CLASS_NAME, MY_NAME, "SM_ENABLE_TCP_KEEPALIVE is enabled, setting keep alive option");
    			}
    		}    		
        }
        catch(SecurityException  e)
        {
            if(Util.isLogEnabled())
            {
	            Util.display(2, CLASS_NAME, MY_NAME, "Unable to get SM_ENABLE_TCP_KEEPALIVE environment variable : " + e);
	        }
        } 
        catch (NumberFormatException  e)
        {
            if(Util.isLogEnabled())
            {
	            Util.display(2, CLASS_NAME, MY_NAME, "Unable to parse SM_ENABLE_TCP_KEEPALIVE as integer : " + e);
	        }
        } 
        // The channel is still blocking here, so connect waits for completion or throws. The
        // switch to non-blocking must come before write or read register it with the selector,
        // which would otherwise throw IllegalBlockingModeException. In any other case false is
        // returned and the mode is left unchanged.
        if (channel.connect(sa))
        {
            
            // switch the connected channel to non-blocking mode
            channel.configureBlocking(false);
            return true;
        }
        return false;
    }

    /**
     * @see TliChannel#write(ByteBuffer)
     */
    @Override
    public int write(ByteBuffer buf) throws IOException
    {
        // A timeout of 0 waits without limit until the whole remaining buffer is written.
        return write(buf, 0);
    }

    /**
     * @see TliChannel#write(ByteBuffer, long)
     */
    @Override
    public int write(ByteBuffer buf, long timeout) throws IOException
    {
        String MY_NAME = "write";
    	if(Util.isLogEnabled())
    	{
    		Util.display(5, CLASS_NAME, MY_NAME, "tcp write: timeout " + timeout);
    	}
        long dropDeadTime = -1;
        long now;
        
        // For example a timeout of 500 at time 1000 gives a deadline of 1500; 0 and negative
        // values are kept as they are, as markers.
        if ( timeout > 0 )
        {
        	now = System.currentTimeMillis();
            dropDeadTime = now + timeout;
        }
        else
        {
            dropDeadTime = timeout;
        }

        // Registration requires connect to have set non-blocking mode first; after that, only the
        // interest set is switched, because write and read share this key.
        if (selectionKey == null)
        {
            selectionKey = channel.register(selector, SelectionKey.OP_WRITE);
        }
        else
        {
            selectionKey.interestOps(SelectionKey.OP_WRITE);
        }
        if (Util.isLogEnabled())
        {
            Util.display(5, CLASS_NAME, MY_NAME, "tcp write: registered selector..." + "valid status = " + selectionKey.isValid());
        }
		int bw = 0;
        // The target is the bytes remaining at entry; bw accumulates toward it across passes.
        int writeLength = buf.remaining();
		int chanBw = 0;
        RuntimeException failedSelectorError = null;
		do
		{
			int numChans = 0;
			now = System.currentTimeMillis();
        	if ( Util.isLogEnabled() )
        	{
        		Util.display(5, CLASS_NAME, MY_NAME, "dropDeadTime = " + dropDeadTime +
        		", bytesWritten = " + bw + ", writeLength = " + writeLength);
        	}
        	
            // When the deadline passes, a partial count is returned as is, and -2 only when
            // nothing was written.
            if ( dropDeadTime > 0 )
            {
            	if ( now >= dropDeadTime )
            	{
            		Util.display(5, CLASS_NAME, MY_NAME, "tcp write: timeout!");
            		
            		//break out of loop on timeout and return -2 if no bytes were written
                    return ((bw > 0) ? bw : -2);
                }
			}

            // A failure to remove a key in the previous pass is logged here and then dropped, not
            // thrown.
            if (failedSelectorError != null)
            {
                if(Util.isLogEnabled())
                {
                    Util.display(2, CLASS_NAME, MY_NAME, "Failed to clean up selection set: " + failedSelectorError);
                    failedSelectorError.printStackTrace();
                }
                failedSelectorError = null;
            }
            Util.display(5, CLASS_NAME, MY_NAME, "tcp write: trying to write...");
			try
			{
                if (Util.isLogEnabled())
                {
                    SelectionKey foundKey = channel.keyFor(selector);
                    if (foundKey == null)
                    {
                        Util.display(5, CLASS_NAME, MY_NAME, "tcp write: NO KEY FOR CHANNEL!");
                    }
                    else
                    {
                        Util.display(5, CLASS_NAME, MY_NAME, "tcp write: chan interest mask = " +
                                                             foundKey.interestOps());
                    }
                }
                // A negative marker polls without waiting, 0 blocks until ready, and a deadline
                // waits at most the time left.
                if (dropDeadTime < 0)
                {
                    numChans = selector.selectNow();
                    if(Util.isLogEnabled())
                    {
                        Util.display(4, CLASS_NAME, MY_NAME, "dropDeadTime < 0 selected total channels = " + numChans);
                    }
                }
                else if (dropDeadTime == 0)
                {
                    numChans = selector.select();
                    if(Util.isLogEnabled())
                    {
                        Util.display(4, CLASS_NAME, MY_NAME, "0 dropDeadTime selected total channels = " + numChans);
                    }
                }
                else
                {
                    // Always positive, because the check above returned once now reached the
                    // deadline; for example with deadline 1500 and now 1200 the select waits up to
                    // 300 ms.
                    long maxTO = dropDeadTime - now;
                    numChans = selector.select(maxTO);
                    if(Util.isLogEnabled())
                    {
                        Util.display(4, CLASS_NAME, MY_NAME, "Selected channels with maxTO = " + maxTO + " is " + numChans);
                    }
                }
			}
			catch (IOException ioe)
			{
    			if(Util.isLogEnabled())
    			{
    			    Util.display(4, CLASS_NAME, MY_NAME, "IOException trying to select a channel: " + ioe);
    			}
				throw ioe;
			}
            // Zero means nothing was ready: the poll found nothing, or the wait ran out.
            if (numChans == 0)
            {
            	//return error
            	if(Util.isLogEnabled())
            	{
            		Util.display(4, CLASS_NAME, MY_NAME, "numChans = " + 0 + ", bytes written = " + bw);
            	}
            //nothing selected: return the bytes written so far, or -2 if none were written
                return ((bw > 0) ? bw : -2);
            }
            // At least one key was selected, and with a single registered channel it is this
            // channel's key.
            Iterator chanIter = selector.selectedKeys().iterator();
            SelectionKey chanKey = (SelectionKey) chanIter.next();
			
            try
            {
                // The key must leave the selected set; otherwise later selects would not count it
                // again and would return 0, which ends the loop.
                chanIter.remove();
            } catch (RuntimeException re)
            {
                failedSelectorError = re;
            }

            try
            {
                // A key that is not valid or not writable makes the pass write nothing, and the
                // loop selects again.
                if (chanKey.isValid() && chanKey.isWritable())
                {
                    SocketChannel chan = (SocketChannel) chanKey.channel();

                    if(Util.isLogEnabled())
                    {
                        Util.display(5, CLASS_NAME, MY_NAME, "tcp write: buf limit " + buf.limit() +
    					", capacity " + buf.capacity() + 
                        ", remaining " + buf.remaining());
                    }
                    
                    // A non-blocking write may take only part of the buffer; its position
                    // advances, so the next pass continues where this one stopped.
                    chanBw = chan.write(buf);
                    if(Util.isLogEnabled())
                    {
                        Util.display(5, CLASS_NAME, MY_NAME, "Current bytes written to the channel = " + chanBw);
                    }
                    
			        if (chanBw < 0)
			        {
                    	if(Util.isLogEnabled())
                    	{
                    		Util.display(4, CLASS_NAME, MY_NAME, "Current channel bytes written < 0, " + (chanBw == -1 ? "EOF from server" : "Unknown error."));
                    	}
				        // A negative count is reported as end of stream from the server.
				        throw new IOException("EOF from server");
			        }
			        else
			        {
                	    bw += chanBw;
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
		}
        while ( dropDeadTime >= 0 && bw < writeLength );
        if(Util.isLogEnabled())
        {
            Util.display(5, CLASS_NAME, MY_NAME, "Completed execution bytes written = " + bw);
        }
		// With a negative timeout only one pass runs, so this can be less than the target, or 0
		// when the key was not writable.
		return bw;
    }

    /**
     * @see TliChannel#read(ByteBuffer, int)
     */
    @Override
	public int read(ByteBuffer buf, int readLength) throws IOException
    {
		// A timeout of 0 waits without limit until readLength bytes have arrived.
		return read(buf, readLength, 0);
    }
    
    /**
     * @see TliChannel#read(ByteBuffer, int, long)
     */
    @Override
	public int read(ByteBuffer buffer, int readLength, long timeout)
	throws IOException
    {
		String MY_NAME = "read";
		SocketChannel chan;
        
        // Ensures limit(readLength) below stays within capacity; the check fails before the buffer
        // is touched.
        if ( buffer.capacity() < readLength )
        {
            throw new BufferOverflowException();
        }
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
        
        // Any earlier content is discarded; the channel then fills positions 0 to readLength and
        // never beyond, because the limit caps each read.
        buffer.clear();
        buffer.limit( readLength );
        int bytesRead = 0;
        if ( Util.isLogEnabled() )
        {
            Util.display(5, CLASS_NAME, MY_NAME, "Reading " + readLength + " bytes with timeout of " + timeout + "ms");
        }
        if (selectionKey == null)
        {
            selectionKey = channel.register(selector, SelectionKey.OP_READ);
        }
        else
        {
            // The shared key is switched from OP_WRITE to OP_READ, so a write still in progress on
            // another thread would stop being selected.
            selectionKey.interestOps(SelectionKey.OP_READ);
        }
        if (Util.isLogEnabled())
        {
            Util.display(5, CLASS_NAME, MY_NAME, "tcp read: registered selector..." + "valid status = " + selectionKey.isValid());
        }
        RuntimeException failedSelectorError = null;
        do
        {
        	int numChans = 0;
        	now = System.currentTimeMillis();
            
        	if ( Util.isLogEnabled() )
        	{
        		Util.display(5, CLASS_NAME, MY_NAME, "dropDeadTime = " + dropDeadTime +
        		", bytesRead = " + bytesRead + ", readLength = " + readLength);
        	}
        	
            // Break rather than return, so that data already received is still flipped for the
            // caller.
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
            
            if (failedSelectorError != null)
            {
                if ( Util.isLogEnabled() )
                {
                    Util.display(2, CLASS_NAME, MY_NAME, "Failed to clean up selection set: " + failedSelectorError);
                    failedSelectorError.printStackTrace();
                }
                failedSelectorError = null;
            }
            
            try
            {
                if ( Util.isLogEnabled() )
                {
                    SelectionKey foundKey = channel.keyFor(selector);
                    if ( foundKey == null )
                    {
                        Util.display(5, CLASS_NAME, MY_NAME, "tcp read: NO KEY FOR CHANNEL!");
                    }
                    else
                    {
                        Util.display(5, CLASS_NAME, MY_NAME, "tcp read: chan interest mask = " +
                                                             foundKey.interestOps());
                    }
                }
                
                if ( dropDeadTime < 0 )
                {
                    numChans = selector.selectNow();
                    
                    if ( Util.isLogEnabled() )
                    {
                        Util.display(4, CLASS_NAME, MY_NAME, "dropDeadTime < 0 selected total channels = " + numChans);
                    }
                }
                else if ( dropDeadTime == 0 )
                {
                    numChans = selector.select();
                    
                    if ( Util.isLogEnabled() )
                    {
                        Util.display(4, CLASS_NAME, MY_NAME, "0 dropDeadTime selected total channels = " + numChans);
                    }
                }
                else
                {
                    // Positive here because the deadline check above already broke out once now
                    // reached it.
                    long maxTO = dropDeadTime - now;
                    numChans = selector.select(maxTO);
                    
                    if ( Util.isLogEnabled() )
                    {
                        Util.display(4, CLASS_NAME, MY_NAME, "Selected channels with maxTO = " + maxTO + " is " + numChans);
                    }
                }
			}
			catch (IOException ioe)
			{
    			if ( Util.isLogEnabled() )
    			{
    			    Util.display(4, CLASS_NAME, MY_NAME, "IOException trying to select a channel: " + ioe);
    			}
				throw ioe;
			}
            
            // Leaves through the flip below, which returns the partial count or -2.
            if ( numChans == 0 )
            {
            	//return error
            	if ( Util.isLogEnabled() )
            	{
            		Util.display(4, CLASS_NAME, MY_NAME, "numChans = " + 0 + ", bytes read = " + bytesRead);
            	}
            	
            //nothing selected: return the bytes read so far, or -2 if none were read
                break;
            }
            
            Iterator chanIter = selector.selectedKeys().iterator();
            SelectionKey chanKey = (SelectionKey) chanIter.next();
			
            try
            {
                chanIter.remove();
            }
            catch (RuntimeException re)
            {
                // Kept and logged at the start of the next pass instead of failing the read.
                failedSelectorError = re;
            }

            try
            {
                // A key that is not valid or not readable adds nothing this pass, and the loop
                // selects again.
                if ( chanKey.isValid() && chanKey.isReadable() )
                {
                    chan = (SocketChannel) chanKey.channel();
                    // Reads at most up to the limit; for example with readLength 100, a first read
                    // of 60 leaves the position at 60, so the next read takes 40 at most.
                    int chanBytesRead = chan.read(buffer);
                    
                    if ( Util.isLogEnabled() )
                    {
                        Util.display(5, CLASS_NAME, MY_NAME, "Current bytes read from the channel = " + chanBytesRead);
                    }
                    
			        if (chanBytesRead < 0)
			        {
                    	if ( Util.isLogEnabled() )
                    	{
                    		Util.display(4, CLASS_NAME, MY_NAME, "Current channel bytes read < 0, " + (chanBytesRead == -1 ? "EOF from server" : "Unknown error."));
                    	}
				        // End of stream throws even when some bytes were read, so a partial
				        // message is not returned.
				        throw new IOException("EOF from server");
			        }
			        else
			        {
                	    bytesRead += chanBytesRead;
			        }
                }
            }
            catch (IOException ioe)
            {
                if ( Util.isLogEnabled() )
                {
                    Util.display(4, CLASS_NAME, MY_NAME, "IOException reading the channel: " + ioe);
                }
                throw ioe;
            }
        }
        while ( dropDeadTime >= 0 && bytesRead < readLength );
        
        // The buffer is flipped only when data arrived, so the caller sees position 0 up to the
        // bytes received, also after a timeout.
        if ( bytesRead > 0 )
        {
            // Flipping sets the limit to the bytes read and the position to 0.
            buffer.flip();
        }
        if ( Util.isLogEnabled() )
        {
            Util.display(5, CLASS_NAME, MY_NAME, "Completed execution: bytes read = " + bytesRead +
            ", returning " + ((bytesRead > 0) ? bytesRead : -2));
        }
        // -2 means nothing arrived: a timeout, nothing ready, or a negative-timeout pass that
        // found no data.
        return ((bytesRead > 0) ? bytesRead : -2);
    }

    /**
     * @see TliChannel#disconnect()
     */
    @Override
    public void disconnect() throws IOException
    {
        if (selectionKey != null)
        {
            try
            {
                // A failure to cancel is ignored so that the channel is still closed.
                selectionKey.cancel();
            }
            catch (Exception e)
            {

            }    
        }

        if (channel != null)
        {
            //forcibly close: linger 0 resets the connection on close
            if (channel.socket() != null)
            {
                try
                {
                    // Linger on with 0 seconds makes close reset the connection and discard unsent
                    // data; errors are ignored so that close still runs.
                    channel.socket().setSoLinger(true, 0);
                }
                catch (Exception ex)
                {
                    
                }
            }
            
            try
            {
                channel.close();
            }
            catch(IOException ioe)
            {
                // Rethrown only after the finally block has closed the selector.
                throw ioe;
            }
            finally
            {
                if (selector != null)
                {
                    // Closed even when closing the channel fails; after this the channel cannot
                    // register again, so the transport cannot be reused.
                    selector.close();
                }
            }
        }
	}
    /**
     * Disables Nagle's algorithm on the socket; a SocketException is ignored.
     */
    @Override
    public void flush() {
    try {
        // Write hands bytes straight to the channel, so nothing is held back here; only segments
        // sent after this call are affected.
        channel.socket().setTcpNoDelay(true);
    } catch (SocketException skt) {}
    }

}
