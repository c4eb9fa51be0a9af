/*
 * Contract for storing log entries in Redis and reading back either an entry or a raw value by
 * key.
 */
package com.bririvo.redis.dao;

import com.bririvo.redis.entity.LogData;

public interface LogDataDao {

	public void saveValue(LogData value);
	
	public LogData getValue(String key);
	
	public String getCntValue(String key);
}
