/*
 * Starts an Elasticsearch node for cluster fces inside this JVM, deletes every index on it, and
 * then tests the job that ships Redis entries to Elasticsearch and the job that purges indices. In
 * the shipping tests, entries are first parked in Redis through LogDataDao. The job under test
 * then runs on a background thread for 40 seconds and is interrupted, after which document counts
 * per index and type, and the Redis keys left over, are asserted. The node and client are static
 * and shared by all tests, so each test writes to its own index names to keep its counts apart.
 */
package com.bririvo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.bririvo.redis.dao.impl.LogDataDaoImplTest.logData;

import com.bririvo.redis.dao.LogDataDao;
import com.bririvo.redis.dao.impl.LogDataDaoImpl;
import com.bririvo.redis.dao.impl.RedisClientFactory;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.elasticsearch.client.Client;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.settings.ImmutableSettings;
import org.elasticsearch.node.Node;
import org.elasticsearch.node.NodeBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * The Elasticsearch jobs, against a node of cluster fces started in this JVM on 127.0.0.1:9300
 * before ELClient is first used, and the Redis named in systemlog-config.properties.
 */
public class ElasticsearchJobsTest {

	private static Node node;
	private static Client client;

	interface Loop {
		void run() throws InterruptedException;
	}

	@BeforeClass
	public static void startNode() {
		// Multicast discovery is off, so the node forms a one-node cluster by itself, and zero
		// replicas lets each index be fully allocated on that single node.
		node = NodeBuilder.nodeBuilder().clusterName("fces").settings(ImmutableSettings.settingsBuilder()
				.put("path.home", "target/es-test").put("network.host", "127.0.0.1").put("http.enabled", false)
				.put("discovery.zen.ping.multicast.enabled", false).put("index.number_of_replicas", 0)).node();
		client = node.client();
		client.admin().cluster().prepareHealth().setWaitForYellowStatus().get();
		// Clears indices left under target/es-test by an earlier run, so every count starts from
		// zero.
		client.admin().indices().prepareDelete("_all").get();
	}

	@AfterClass
	public static void stopNode() {
		node.close();
	}

	private static Date ago(long amount, TimeUnit unit) {
		return new Date(System.currentTimeMillis() - unit.toMillis(amount));
	}

	private static void index(String index, String type, Object... source) {
		// The refresh makes the document searchable before the call returns.
		client.prepareIndex(index, type).setSource(source).setRefresh(true).get();
	}

	private static long count(String index, String... types) {
		// Documents written by the jobs did not ask for a refresh, so the index is refreshed here
		// before counting; with no types given, every type in the index is counted.
		client.admin().indices().prepareRefresh(index).get();
		return client.prepareCount(index).setTypes(types).get().getCount();
	}

	/**
	 * Parks a dozen entries of two types and runs the loop for 40 seconds, past the 30-second flush.
	 */
	private static void runOnParkedEntries(String index, Loop loop) throws Exception {
		LogDataDao dao = new LogDataDaoImpl();
		// Even values of i give error and odd values give info, so the 12 entries split 6 and 6,
		// as the asserts below expect.
		for (int i = 0; i < 12; i++)
			dao.saveValue(logData(index, i % 2 == 0 ? "error" : "info", new Date()));
		Thread thread = new Thread(() -> {
			try {
				loop.run();
			} catch (InterruptedException e) {
				// stopped by the test
			}
		});
		thread.start();
		Thread.sleep(40000);
		// Joining after the interrupt makes sure the loop has stopped before the caller starts
		// counting.
		thread.interrupt();
		thread.join();
	}

	/**
	 * Checks that every entry is indexed once and its key is gone.
	 */
	private void assertShipsParkedEntries(String index, Loop loop) throws Exception {
		runOnParkedEntries(index, loop);
		assertEquals(6, count("fc-" + index, "error"));
		assertEquals(6, count("fc-" + index, "info"));
		try (Jedis redis = RedisClientFactory.getRedisClient()) {
			assertTrue(redis.keys("LOG_" + index + "_*").isEmpty());
		}
	}

	@Test
	public void logGeneratorMainShipsParkedEntries() throws Exception {
		assertShipsParkedEntries("genmain", () -> LogGenerator.main(new String[0]));
	}

	@Test
	public void pushToELShipsParkedEntriesThroughGivenClient() throws Exception {
		assertShipsParkedEntries("genpush", () -> LogGenerator.pushToEL(client));
	}

	@Test
	public void pushToELKeepsParkedEntriesWhenBulkFails() throws Exception {
		// No transport address is added to this client, so its bulk requests have no node to
		// reach, and all 12 parked keys are expected to survive.
		try (TransportClient unconnected = new TransportClient(ImmutableSettings.settingsBuilder().put("cluster.name", "fces"))) {
			runOnParkedEntries("genfail", () -> LogGenerator.pushToEL(unconnected));
		}
		try (Jedis redis = RedisClientFactory.getRedisClient()) {
			Set<String> keys = redis.keys("LOG_genfail_*");
			assertEquals(12, keys.size());
			// The keys are removed here because the failed shipping left them in Redis.
			redis.del(keys.toArray(new String[keys.size()]));
		}
	}

	@Test
	public void bulkDeleteRemovesFcDocumentsStartedOver35DaysAgo() throws Exception {
		ObjectMapper mapper = new ObjectMapper();
		// With a 35-day cut, the 40-day and 36-day documents go and the 30-day and 0-day ones
		// stay, so 2 remain.
		for (long days : new long[] { 40, 36, 30, 0 }) {
			// Serializing through ObjectMapper writes start in the string form that LogData's
			// JsonFormat pattern gives.
			String source = mapper.writeValueAsString(logData("recycle", "error", ago(days, TimeUnit.DAYS)));
			client.prepareIndex("fc-recycle", "error").setSource(source).setRefresh(true).get();
		}
		LogRecycler.bulkDelete("fc-recycle", true);
		assertEquals(2, count("fc-recycle"));
	}

	@Test
	public void bulkDeleteDatesOtherIndicesByTimestampAndCutsAtTwoHours() {
		for (long hours : new long[] { 3, 1 })
			index("app-recycle", "log", "timestamp", ago(hours, TimeUnit.HOURS), "start", ago(40, TimeUnit.DAYS));
		LogRecycler.bulkDelete("app-recycle", false);
		assertEquals(1, count("app-recycle"));
	}

	@Test
	public void bulkDeletePurgesLog4jIndexTypesByCut() {
		for (String type : new String[] { "ERROR", "INFO", "WARN", "DEBUG" })
			index("log4j-index-recycle", type, "timestamp", ago(40, TimeUnit.DAYS));
		// All four types are 40 days old; the false run is expected to drop INFO and WARN only,
		// and the true run then ERROR, while DEBUG survives both.
		LogRecycler.bulkDelete("log4j-index-recycle", false);
		assertEquals(0, count("log4j-index-recycle", "INFO", "WARN"));
		assertEquals(2, count("log4j-index-recycle", "ERROR", "DEBUG"));
		LogRecycler.bulkDelete("log4j-index-recycle", true);
		assertEquals(0, count("log4j-index-recycle", "ERROR"));
		assertEquals(1, count("log4j-index-recycle", "DEBUG"));
	}

	@Test
	public void getAllIndexListsIndicesWithPrefix() {
		for (String index : new String[] { "listed-a", "listed-b", "other-listed" })
			client.admin().indices().prepareCreate(index).get();
		List<String> indices = LogRecycler.getAllIndex("listed-");
		Collections.sort(indices);
		// other-listed contains listed- but does not start with it, so it is expected to be left
		// out.
		assertEquals(Arrays.asList("listed-a", "listed-b"), indices);
	}
}
