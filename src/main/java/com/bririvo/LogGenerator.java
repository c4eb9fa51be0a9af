/*
 * Moves parked log entries from Redis into Elasticsearch in an endless loop. Every five seconds it
 * lists the keys matching LOG*, reads each value as a JSON source and adds an index request to a
 * bulk processor. A key LOG_<index>_<type>_<uuid> becomes index "fc-<index>" and type <type>, with
 * the whole key as document id. When a bulk succeeds, deleteStored removes the keys of the items
 * that were indexed, so each entry is read again on every pass while it remains in Redis. main
 * uses the processor from ELClient; pushToEL builds its own on the given client with the same
 * limits.
 */
package com.bririvo;

import com.bririvo.redis.dao.impl.RedisClientFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkProcessor;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.unit.ByteSizeUnit;
import org.elasticsearch.common.unit.ByteSizeValue;
import org.elasticsearch.common.unit.TimeValue;

import redis.clients.jedis.Jedis;

public class LogGenerator {

        /**
         * Glob passed to the Redis KEYS command; it matches every key beginning with LOG,
         * including those made from the LOG_ prefix that LogDataDaoImpl writes.
         */
        public static final String KEY_PATTERN = "LOG*";
        public static final String LOG_CNT_KEY = "LOG_CNT_KEY";
        private static final Logger logger = Logger.getLogger(LogGenerator.class);

	/**
	 * Loops until interrupted during the sleep or until getting a Redis connection throws, because
	 * failures inside the scan are caught and printed.
	 */
	public static void pushToEL(Client client) throws InterruptedException {

	BulkProcessor bulkProcessor = BulkProcessor.builder(client, new BulkProcessor.Listener() {
	                                @Override
                                	public void beforeBulk(long executionId, BulkRequest bulkRequest) {
                                	}   

			               @Override
                                	public void afterBulk(long executionId, BulkRequest bulkRequest, BulkResponse bulkResponse) {
                                	        logger.info("afterBulk " + executionId);
                                	        deleteStored(bulkResponse);
                               		}

                                	@Override
                                	public void afterBulk(long executionId, BulkRequest bulkRequest, Throwable throwable) {
                                		logger.error("Bulk: " + executionId + " -> " + throwable.getMessage());
					}
                        }).setBulkActions(1000).setBulkSize(new ByteSizeValue(10, ByteSizeUnit.MB)).setFlushInterval(TimeValue.timeValueSeconds(30)).setConcurrentRequests(1).build();

	while (true) {

        	Jedis redisClient = RedisClientFactory.getRedisClient();

		// The empty default keeps the log line below valid when KEYS throws.
		Set<String> keys = Collections.emptySet();

		Long now = System.currentTimeMillis(); 

		try {
			keys = redisClient.keys(KEY_PATTERN);
			for (String key : keys) {
				// For key LOG_app_ERROR_<uuid>, split gives [LOG, app, ERROR, uuid], so the index
				// is "fc-app" and the type is "ERROR". The index part must not contain "_". A key
				// with fewer than three parts throws here, which ends this pass.
				String[] elKey = key.split("_");
				String index = "fc-"+elKey[1];

				// The document's id is its key, so reading the same key twice overwrites the same
				// document. The key is removed from Redis once a bulk has stored it.
				IndexRequest indexRequest = new IndexRequest(index, elKey[2], key);
				indexRequest.source(redisClient.get(key));

        	 		bulkProcessor.add(indexRequest);
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally{
			redisClient.close();
		}
		// Process time is in whole seconds because of integer division, so a 1500 ms pass logs 1.
		logger.info("Process Documents : " + keys.size() + " Process Time: " + (System.currentTimeMillis() - now)/1000);
		Thread.sleep(5000);
	}
 

	}


	/**
	 * Same loop as pushToEL, but it uses the processor from ELClient, which is bound to the shared
	 * client.
	 */
	public static void main(String args[]) throws InterruptedException{
		BulkProcessor bulkProcessor = ELClient.instance().getBulkProcessor();
		while (true) {

               		Jedis redisClient = RedisClientFactory.getRedisClient();

                	Set<String> keys = Collections.emptySet();

			Long now = System.currentTimeMillis();

                	try {
                        	keys = redisClient.keys(KEY_PATTERN);
                        	for (String key : keys) {
                                	String[] elKey = key.split("_");
                                	String index = "fc-"+elKey[1];

                                	IndexRequest indexRequest = new IndexRequest(index, elKey[2], key);
                                	indexRequest.source(redisClient.get(key));

                                	bulkProcessor.add(indexRequest);

                        	}
                	} catch(Exception e) {
                        	e.printStackTrace();
                	} finally{
                        	redisClient.close();
                	}
                	logger.info("Process Documents : " + keys.size() + " Process Time: " + (System.currentTimeMillis() - now)/1000);
                	Thread.sleep(5000);
        	}		
	}

	/**
	 * Deletes from Redis the parked entries that a bulk has indexed; each document's id is its key.
	 */
	static void deleteStored(BulkResponse bulkResponse) {
		// Only successful items whose operation is "index" count, and one DEL removes them all.
		// For example, a bulk of 3 with one failure deletes 2 keys.
		List<String> stored = new ArrayList<String>();
		for (BulkItemResponse item : bulkResponse) {
			if (!item.isFailed() && "index".equals(item.getOpType()))
				stored.add(item.getId());
		}
		// Skips taking a Redis connection when nothing was stored.
		if (stored.size() > 0) {
			Jedis redisClient = RedisClientFactory.getRedisClient();
			try {
				redisClient.del(stored.toArray(new String[stored.size()]));
			} finally {
				redisClient.close();
			}
		}
	}
}
