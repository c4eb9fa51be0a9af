/*
 * Builds one Jedis connection pool from the redis.* settings on first use and hands out
 * connections from it. Callers close each Jedis to return it to the pool. Host and port are
 * required, while pool sizes, wait time and socket timeout fall back to defaults when blank.
 */
package com.bririvo.redis.dao.impl;

import com.bririvo.redis.common.Config;

import java.util.Properties;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

public class RedisClientFactory {
	private static JedisPool jedisPool;
	
	public static Jedis getRedisClient() {
		// The class lock makes sure only one pool is created, even when several threads ask at the
		// same time.
		synchronized (RedisClientFactory.class) {
			if (null == jedisPool) {
				jedisPool = getJedisPool();
			}
		}
		return jedisPool.getResource();
	}
	
	private static synchronized JedisPool getJedisPool() {
		Properties p = Config.getConfig();
		String ip = p.getProperty("redis.ip");
		// Checked before parseInt, so a missing port gives this message instead of a
		// NumberFormatException.
		if(isBlank(ip) || isBlank(p.getProperty("redis.port"))) {
			throw new RuntimeException("Please specify ip & port");
		}
		Integer port = Integer.parseInt(p.getProperty("redis.port"));
		
		JedisPoolConfig poolConfig = new JedisPoolConfig();  
		// Each connection is validated as it is borrowed.
		poolConfig.setTestOnBorrow(true);
		String maxIdleStr = p.getProperty("redis.maxIdle");
		// The defaults are 3 for maxIdle, 10 for maxTotal, 2 for the minimum idle taken from
		// redis.minTotal, and 3000 ms for maxWait.
		int maxIdle = isBlank(maxIdleStr) ? 3 : Integer.parseInt(maxIdleStr);
		poolConfig.setMaxIdle(maxIdle);      
		String maxTotalStr = p.getProperty("redis.maxTotal");
		int maxCon = isBlank(maxTotalStr) ? 10 : Integer.parseInt(maxTotalStr);
		poolConfig.setMaxTotal(maxCon);

		String minTotalStr = p.getProperty("redis.minTotal");
		int minCon = isBlank(minTotalStr) ? 2 : Integer.parseInt(minTotalStr);
		poolConfig.setMinIdle(minCon);   
		
		String maxWaitStr = p.getProperty("redis.maxWait");
		int maxWait = isBlank(maxWaitStr) ? 3000 : Integer.parseInt(maxWaitStr);
		poolConfig.setMaxWaitMillis(maxWait);  
		String timeoutStr = p.getProperty("redis.timeout");
		int timeout = isBlank(timeoutStr) ? 2000 : Integer.parseInt(timeoutStr);
		
		// The timeout, 2000 ms by default, is the socket timeout; a null password means no AUTH is
		// sent.
		jedisPool = new JedisPool(poolConfig, ip, port, timeout, null);
		return jedisPool;
	}

	// true when the setting is missing or blank
	static boolean isBlank(String obj) {
		return obj == null || obj.trim().length() == 0;
	}
}
