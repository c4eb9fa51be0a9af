package com.bririvo;

import com.bririvo.redis.dao.impl.RedisClientFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.elasticsearch.action.bulk.BulkProcessor;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.Strings;
import org.elasticsearch.common.unit.ByteSizeUnit;
import org.elasticsearch.common.unit.ByteSizeValue;
import org.elasticsearch.common.unit.TimeValue;

import redis.clients.jedis.Jedis;

/**
 * Moves log documents parked in Redis into Elasticsearch, polling every five seconds.
 */
public class LogGenerator {

        /**
         * This is a KEYS glob, not a literal prefix. It matches keys written as
         * LOG_<index>_<docType>_<uuid>.
         */
        public static final String KEY_PREFIX = "LOG*";
        public static final String LOG_CNT_KEY = "LOG_CNT_KEY";
        private static final Logger logger = Logger.getLogger(LogGenerator.class);

	/**
	 * Runs the same loop as main but with its own processor, and never returns.
	 */
	public static void pushToEL(Client client) throws InterruptedException {

	BulkProcessor bulkProcessor = BulkProcessor.builder(client, new BulkProcessor.Listener() {
	                                @Override
                                	public void beforeBulk(long executionId, BulkRequest bulkRequest) {
                                	}   

			               @Override
                                	public void afterBulk(long executionId, BulkRequest bulkRequest, BulkResponse bulkResponse) {
                                	        logger.info("afterBulk " + executionId);
                               		}

                                	@Override
                                	public void afterBulk(long executionId, BulkRequest bulkRequest, Throwable throwable) {
                                		logger.error("Bulk: " + executionId + " -> " + throwable.getMessage());
					}
                        }).setBulkActions(1000).setBulkSize(new ByteSizeValue(10, ByteSizeUnit.MB)).setFlushInterval(TimeValue.timeValueSeconds(30)).setConcurrentRequests(1).build();

	while (true) {

        	Jedis redisClient = RedisClientFactory.getRedisClient();

		Set<String> keys = redisClient.keys(KEY_PREFIX); 

		Long now = System.currentTimeMillis(); 

		try {
			List<String> bulkDelete = new ArrayList<String>();

			for (String key : keys) {
				// For example, LOG_app_error_<uuid> gives index fc-app and type error. An
				// underscore inside the index or type name shifts the parts.
				String[] elKey = key.split("_");
				String index = "fc-"+elKey[1];

				// Each request gets a fresh random id, so reading the same key twice indexes a
				// second copy.
				IndexRequest indexRequest = new IndexRequest(index, elKey[2], Strings.base64UUID());
				indexRequest.source(redisClient.get(key));

        	 		bulkProcessor.add(indexRequest);

				bulkDelete.add(key);
                		// Keys are removed from Redis five at a time once their documents are
                		// queued.
                		if (bulkDelete.size() == 5 ) {
					redisClient.del(bulkDelete.toArray(new String[bulkDelete.size()]));
					bulkDelete.clear();
				}   
			}
			// Removes the last partial group; with 12 keys, 2 are left for this call.
			if (bulkDelete.size() > 0) {
				redisClient.del(bulkDelete.toArray(new String[bulkDelete.size()]));
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally{
			// Returns the connection to the pool even when a key fails mid-batch.
			redisClient.close();
		}
		// Duration is in whole seconds; integer division turns 1999 ms into 1.
		logger.info("Process Documents : " + keys.size() + " Process Time: " + (System.currentTimeMillis() - now)/1000);
		Thread.currentThread().sleep(5000);
	}
 

	}


	public static void main(String args[]) throws InterruptedException{
		// Uses the shared client's processor settings: 1000 actions, 10 MB, 30 seconds.
		BulkProcessor bulkProcessor = ELClient.instance().getBulkProcessor();
		while (true) {

               		Jedis redisClient = RedisClientFactory.getRedisClient();

                	Set<String> keys = redisClient.keys(KEY_PREFIX);

			Long now = System.currentTimeMillis();

                	try {
                        	List<String> bulkDelete = new ArrayList<String>();

                        	for (String key : keys) {
                                	String[] elKey = key.split("_");
                                	String index = "fc-"+elKey[1];

                                	IndexRequest indexRequest = new IndexRequest(index, elKey[2], Strings.base64UUID());
                                	indexRequest.source(redisClient.get(key));

                                	bulkProcessor.add(indexRequest);

                                	bulkDelete.add(key);
                                	if (bulkDelete.size() == 5 ) {
                                        	redisClient.del(bulkDelete.toArray(new String[bulkDelete.size()]));
                                        	bulkDelete.clear();
                                	}

                        	}
                        	if (bulkDelete.size() > 0) {
                                	redisClient.del(bulkDelete.toArray(new String[bulkDelete.size()]));
                        	}
                	} catch(Exception e) {
                        	e.printStackTrace();
                	} finally{
                        	redisClient.close();
                	}
                	logger.info("Process Documents : " + keys.size() + " Process Time: " + (System.currentTimeMillis() - now)/1000);
                	Thread.currentThread().sleep(5000);
        	}		
	}
}
