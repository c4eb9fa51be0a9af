/*
 * Stores LogData in Redis as JSON, each entry under a new key with an expiry taken from the
 * "timeout" setting in seconds. It reads entries or raw strings back by key. Each call borrows its
 * own pooled Jedis connection from RedisClientFactory and closes it in finally.
 */
package com.bririvo.redis.dao.impl;

import com.bririvo.redis.common.Config;
import com.bririvo.redis.constant.Constant;
import com.bririvo.redis.dao.LogDataDao;
import com.bririvo.redis.entity.LogData;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.UUID;

import redis.clients.jedis.Jedis;

public class LogDataDaoImpl implements LogDataDao {

	private static final ObjectMapper objectMapper = new ObjectMapper();

	public void saveValue(LogData value) {
		StringBuilder keyBuff = new StringBuilder();
		// Index "app" and docType "ERROR" give "LOG_app_ERROR_" followed by a UUID. The random
		// part keeps keys distinct, so a save never overwrites another entry, and LogGenerator
		// splits on "_" to recover the index and type.
		keyBuff.append(Constant.KEY_PREFIX).append(value.getIndex()).append("_").append(value.getDocType()).append("_").append(UUID.randomUUID());
		String key = keyBuff.toString();
		String json = "";
		Jedis redisClient = RedisClientFactory.getRedisClient();
		
		try {
			json = objectMapper.writeValueAsString(value);
			
			// SETEX takes seconds. A missing or non-numeric timeout throws NumberFormatException
			// to the caller, since only JsonProcessingException is caught; the connection is still
			// closed.
			redisClient.setex(key, Integer.parseInt((String) Config.getConfig().get("timeout")), json);
		} catch (JsonProcessingException e) {
			e.printStackTrace();
		}finally{
			redisClient.close();
		}
	}

	public LogData getValue(String key) {
		Jedis redisClient = RedisClientFactory.getRedisClient();
		String json = redisClient.get(key);
		LogData object = new LogData();
		
		try {
			// A missing key, or any read or parse failure, gives an empty LogData instead.
			if (json != null)
				object = objectMapper.readValue(json, LogData.class);
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			redisClient.close();
		}
		return object;
	}
	
	public String getCntValue(String key) {
		Jedis redisClient = RedisClientFactory.getRedisClient();
		// Returns null when the key is absent, as Jedis get does; the empty string is kept only if
		// the read throws.
		String value = "";
		try {
			value = redisClient.get(key);
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			redisClient.close();
		}
		return value;
	}

	
}
