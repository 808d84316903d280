package com.ca.siteminder.sdk.agentapi.tli;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

/** Timed reads of both transports that end with fewer bytes than asked for. */
class TcpTransportTest
{
	@Test
	void partialTimedReadIsReadableFromTheStart() throws Exception
	{
		try (ServerSocket listener = new ServerSocket(0))
		{
			TcpTransport transport = TcpTransport.createTransport(false);
			transport.connect(new InetSocketAddress("127.0.0.1", listener.getLocalPort()));
			try (Socket peer = listener.accept())
			{
				peer.getOutputStream().write(new byte[] { 0x12, 0x34 });
				ByteBuffer buffer = ByteBuffer.allocate(8);
				assertEquals(2, transport.read(buffer, 4, 200L));
				assertEquals(0x1234, buffer.getShort());
			}
			transport.disconnect();
		}
	}

	/** The socket transport checks its deadline between blocking reads: the third byte comes after it. */
	@Test
	void partialTimedSocketReadIsReadableFromTheStart() throws Exception
	{
		try (ServerSocket listener = new ServerSocket(0))
		{
			TcpIPv6Transport transport = new TcpIPv6Transport(new Socket());
			transport.connect(new InetSocketAddress("127.0.0.1", listener.getLocalPort()));
			try (Socket peer = listener.accept())
			{
				OutputStream out = peer.getOutputStream();
				out.write(new byte[] { 0x12, 0x34 });
				Thread late = new Thread(() -> {
					try
					{
						Thread.sleep(300L);
						out.write(0x56);
					}
					catch (Exception e)
					{
						// the read then fails on its own
					}
				});
				late.start();
				ByteBuffer buffer = ByteBuffer.allocate(8);
				assertEquals(3, transport.read(buffer, 4, 100L));
				assertEquals(0x1234, buffer.getShort());
				late.join();
			}
			transport.disconnect();
		}
	}
}
