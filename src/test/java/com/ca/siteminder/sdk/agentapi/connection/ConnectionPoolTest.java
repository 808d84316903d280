package com.ca.siteminder.sdk.agentapi.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.time.Duration;

import org.junit.jupiter.api.Test;

import com.ca.siteminder.sdk.agentapi.tli.TliPacket;

import standin.PolicyServer;
import standin.StandIn;

/** The connection config's text, the pool of one server, its request rates and the choice of cluster (against the stand-in). */
class ConnectionPoolTest
{
	private static ConnectionConfig config(StandIn standIn, int max, int min, int step, long timeout) throws Exception
	{
		return new ConnectionConfig(null, StandIn.HOST + ":" + standIn.server.port(PolicyServer.ACCOUNTING),
				"agent1", "secret", max, min, step, timeout, false, 0, null);
	}

	private static SmServer server(StandIn standIn, int max, int min, int step, long timeout) throws Exception
	{
		SmServer server = new SmServer();
		server.init(new InetSocketAddress(StandIn.HOST, standIn.server.port(PolicyServer.ACCOUNTING)),
				config(standIn, max, min, step, timeout), 1536);
		assertTrue(server.enable());
		return server;
	}

	@Test
	void configTextHidesTheSharedSecret() throws Exception
	{
		ConnectionConfig config = new ConnectionConfig(null, StandIn.HOST + ":44442", "agent1", "k9-Pw.77",
				2, 2, 2, 60L, false, 0, null);
		assertFalse(config.toString().contains("k9-Pw.77"));
	}

	/** Two windows of 21 s, with 42 and then 84 requests: 2 and 4 per second. */
	@Test
	void ratesAverageTheLastTwoWindowsAndKeepTheLowest() throws Exception
	{
		RateTracker stats = new RateTracker(20000L);
		long start = 1000000L;
		stats.recordSample(start, 0L);
		for (int i = 0; i < 41; i++)
			stats.recordSample(start + 1000L, 0L);
		stats.recordSample(start + 21000L, 0L);
		for (int i = 0; i < 83; i++)
			stats.recordSample(start + 22000L, 0L);
		stats.recordSample(start + 42000L, 0L);
		assertEquals(4, stats.getLastRate());
		assertEquals(3, stats.getSmoothedRate());
		assertEquals(2, stats.getMinRate());
	}

	/** A connection step of 0 makes the creation of more connections throw while a caller waits. */
	@Test
	void failedCreationLeavesNoWaiterToTakeTheNextFreedConnection() throws Exception
	{
		try (StandIn standIn = StandIn.start())
		{
			SmServer server = server(standIn, 2, 1, 0, 60L);
			ServerConnection first = server.getConnection(true);
			assertThrows(SmAgentApiConnectionException.class, () -> server.getConnection(true));
			server.freeConnection(first);
			assertSame(first, server.getConnection(false));
			server.releaseAllConnections();
		}
	}

	/** Marked as processRequestOn marks a read timeout, 40 s ago, with a timeout of 1 s. */
	@Test
	void expirySweepReleasesConnectionTimedOutLongAgo() throws Exception
	{
		try (StandIn standIn = StandIn.start())
		{
			SmServer server = server(standIn, 1, 1, 1, 1L);
			ServerConnection connection = server.getConnection(true);
			connection.setState(3);
			connection.setConnectTime(System.currentTimeMillis() - 40000L);
			server.releaseExpiredConnections(true);
			assertEquals(0, server.getConnectionCount());
		}
	}

	/**
	 * The server goes away; a request's cluster call fails, and the background revive of the active
	 * cluster fails before that request demotes it. The next request must not spin on the cluster.
	 */
	@Test
	void failedReviveOfSelectedClusterEndsLaterRequests() throws Exception
	{
		SmAgentApiConnection connection = new SmAgentApiConnection()
		{
			@Override
			protected void runConnectionLoop()
			{
				// the test calls processClusters itself
			}
		};
		try (StandIn standIn = StandIn.start())
		{
			connection.initialize(null, config(standIn, 2, 2, 2, 60L));
			ServerCluster cluster = connection.findCluster();
			standIn.close();
			// its connection threads end after close returns; one still running could answer
			while (standIn.server.sessions() > 0)
				Thread.sleep(10L);
			cluster.processRequest(new TliPacket(), new int[1]);
			connection.processClusters();

			int[] rc = new int[1];
			assertNull(assertTimeoutPreemptively(Duration.ofSeconds(10),
					() -> connection.processRequest(new TliPacket(), rc)));
			assertEquals(-1, rc[0]);
		}
		finally
		{
			connection.close();
		}
	}
}
