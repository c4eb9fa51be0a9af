package com.bririvo.redis.constant;

public class Constant {
	
	/**
	 * Prefix put in front of every key that LogDataDaoImpl writes; LogGenerator's LOG* pattern
	 * matches it.
	 */
	public static final String KEY_PREFIX = "LOG_";
	
}
