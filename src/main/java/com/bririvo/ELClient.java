/*
 * Holds one Elasticsearch transport client for the whole process, built when the class loads,
 * under cluster name "fces", with one address on port 9300 for each host in the comma-separated
 * "el.server" setting. Callers get the shared client through instance() and client(), or ask
 * getBulkProcessor() for a new bulk processor bound to it. After a successful bulk, that processor
 * deletes the stored Redis entries through LogGenerator.deleteStored.
 */
package com.bririvo;

import com.bririvo.redis.common.Config;

import org.apache.log4j.Logger;
import org.elasticsearch.action.bulk.BulkProcessor;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.settings.ImmutableSettings;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.InetSocketTransportAddress;
import org.elasticsearch.common.unit.ByteSizeUnit;
import org.elasticsearch.common.unit.ByteSizeValue;
import org.elasticsearch.common.unit.TimeValue;

public class ELClient {
	private static final Logger logger = Logger.getLogger(ELClient.class);
	/**
	 * Created eagerly when the class initialises, so the settings file is read the first time
	 * ELClient is touched.
	 */
	private static final ELClient INSTANCE = new ELClient();

	private TransportClient tc;

	private ELClient() {
		if (INSTANCE != null)
			throw new IllegalStateException("Already instantiated");

		// For example "a,b" adds the addresses a:9300 and b:9300; if the setting is missing,
		// getProperty returns null and split throws.
		final String[] servers = Config.getConfig().getProperty("el.server").split(",");

		Settings settings = ImmutableSettings.settingsBuilder().put("cluster.name", "fces")
				.put("index.refresh_interval", 30).build();
		tc = new TransportClient(settings);
		for (String s: servers) 
			tc = tc.addTransportAddress(new InetSocketTransportAddress(s, 9300));
	}

	public static ELClient instance() {
		return INSTANCE;
	}

	public Client client() {
		return tc;
	}

	public BulkProcessor getBulkProcessor() {
		// Each call builds a new processor, and the caller owns it. It flushes at 1000 actions, at
		// 10 MB or every 30 seconds, with at most one bulk in flight while new requests queue.
		// Closing it flushes whatever is still queued.
		return  	 BulkProcessor.builder(tc, new BulkProcessor.Listener() {
						@Override
						public void beforeBulk(long executionId, BulkRequest bulkRequest) {
							logger.info("beforeBulk " + executionId);
						}

						@Override
						public void afterBulk(long executionId, BulkRequest bulkRequest, BulkResponse bulkResponse) {
							// deleteStored counts only index operations, so delete bulks sent
							// through this processor leave Redis untouched.
							logger.info("afterBulk " + executionId);
							// Parked entries that LogGenerator queued leave Redis only once stored.
							LogGenerator.deleteStored(bulkResponse);
						}

						@Override
						public void afterBulk(long executionId, BulkRequest bulkRequest, Throwable throwable) {
							System.out.println("Bulk: " + executionId + " -> " + throwable.getMessage());
						}
					        }).setBulkActions(1000).setBulkSize(new ByteSizeValue(10, ByteSizeUnit.MB)).setFlushInterval(TimeValue.timeValueSeconds(30)).setConcurrentRequests(1).build();	

	}
}
