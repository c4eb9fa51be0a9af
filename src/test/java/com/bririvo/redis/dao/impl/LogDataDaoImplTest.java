/*
 * Tests LogDataDaoImpl and RedisClientFactory against a live Redis. The DAO tests check the key
 * format, JSON form and expiry of parked entries, reading an entry back, and the empty result for
 * bad or missing values. The factory tests check the pool's required settings and limits, and the
 * blank test. Every key a test writes contains daotest, so the cleanup after each test removes
 * them by pattern. logData is a public helper that ElasticsearchJobsTest also uses to build
 * entries.
 */
package com.bririvo.redis.dao.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bririvo.redis.common.Config;
import com.bririvo.redis.dao.LogDataDao;
import com.bririvo.redis.entity.LogData;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.pool2.impl.GenericObjectPool;
import org.junit.After;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * The Redis jobs of LogDataDao, against the Redis named in systemlog-config.properties.
 */
public class LogDataDaoImplTest {

	private final LogDataDao dao = new LogDataDaoImpl();

	@After
	public void removeTestKeys() {
		try (Jedis redis = RedisClientFactory.getRedisClient()) {
			for (String key : redis.keys("*daotest*"))
				redis.del(key);
		}
	}

	public static LogData logData(String index, String docType, Date start) {
		LogData data = new LogData();
		data.setIndex(index);
		data.setDocType(docType);
		data.setStart(start);
		return data;
	}

	@Test
	public void saveValueParksJsonUnderIndexAndTypeWithTimeout() {
		dao.saveValue(logData("daotest1", "error", new Date(0)));
		dao.saveValue(logData("daotest2", "info", new Date(0)));
		try (Jedis redis = RedisClientFactory.getRedisClient()) {
			Set<String> keys = redis.keys("LOG_daotest1_error_*");
			assertEquals(1, keys.size());
			assertEquals(1, redis.keys("LOG_daotest2_info_*").size());
			String key = keys.iterator().next();
			// A random UUID string is 36 hex digits and dashes, which is what this pattern expects
			// after the index and type.
			assertTrue(key.matches("LOG_daotest1_error_[0-9a-f-]{36}"));
			// new Date(0) is the epoch; it is written with the pattern on LogData.start and shown
			// in UTC as +0000.
			assertEquals("{\"index\":\"daotest1\",\"docType\":\"error\",\"start\":\"1970-01-01T00:00:00.000+0000\"}", redis.get(key));
			long ttl = redis.ttl(key);
			// 86400 seconds is one day; the lower bound of 86000 allows for time passing between
			// the save and the TTL read.
			assertTrue(ttl > 86000 && ttl <= 86400);
		}
	}

	@Test
	public void getValueReadsParkedEntryBack() {
		Date start = new Date();
		dao.saveValue(logData("daotest3", "warn", start));
		String key;
		try (Jedis redis = RedisClientFactory.getRedisClient()) {
			key = redis.keys("LOG_daotest3_warn_*").iterator().next();
		}
		LogData read = dao.getValue(key);
		assertEquals("daotest3", read.getIndex());
		assertEquals("warn", read.getDocType());
		// Equal Dates need the milliseconds to survive the round trip, which the .SSS part of the
		// pattern keeps.
		assertEquals(start, read.getStart());
	}

	@Test
	public void getValueOfUnreadableOrMissingValueIsEmpty() {
		try (Jedis redis = RedisClientFactory.getRedisClient()) {
			redis.set("daotest_bad", "{not json");
		}
		// Both a value that is not JSON and a key that does not exist are expected to give a
		// LogData with null fields, not null and not an exception.
		for (String key : new String[] { "daotest_bad", "daotest_missing" }) {
			LogData read = dao.getValue(key);
			assertNull(read.getIndex());
			assertNull(read.getStart());
		}
	}

	@Test
	public void getCntValueReadsRawStringOrNull() {
		try (Jedis redis = RedisClientFactory.getRedisClient()) {
			redis.set("daotest_cnt", "42");
		}
		assertEquals("42", dao.getCntValue("daotest_cnt"));
		assertNull(dao.getCntValue("daotest_missing"));
	}

	@Test
	public void poolNeedsIpAndPortAndDefaultsTheRest() throws Exception {
		Properties p = Config.getConfig();
		// Reflection calls the private pool builder directly, so each altered setting is read
		// afresh.
		Method build = RedisClientFactory.class.getDeclaredMethod("getJedisPool");
		build.setAccessible(true);
		// A removed ip and a whitespace-only port must both be rejected with the same message,
		// which matches isBlank treating null and whitespace alike.
		for (String[] setting : new String[][] { { "redis.ip", null }, { "redis.port", " " } }) {
			String kept = p.getProperty(setting[0]);
			if (setting[1] == null)
				p.remove(setting[0]);
			else
				p.setProperty(setting[0], setting[1]);
			try {
				build.invoke(null);
				fail("built a pool without " + setting[0]);
			} catch (InvocationTargetException e) {
				assertEquals("Please specify ip & port", e.getCause().getMessage());
			} finally {
				// Config.getConfig hands back the shared Properties, so the real value is put back
				// even when the assert fails, and later tests still see it.
				p.setProperty(setting[0], kept);
			}
		}

		// Taking and closing a client makes sure the static pool exists before its field is read.
		RedisClientFactory.getRedisClient().close();
		Field poolField = RedisClientFactory.class.getDeclaredField("jedisPool");
		poolField.setAccessible(true);
		// Jedis keeps its commons-pool2 pool in the internalPool field of Pool, and reading that
		// field exposes the configured limits.
		Field internal = redis.clients.util.Pool.class.getDeclaredField("internalPool");
		internal.setAccessible(true);
		GenericObjectPool<?> pool = (GenericObjectPool<?>) internal.get(poolField.get(null));
		assertEquals(3, pool.getMaxIdle());
		assertEquals(10, pool.getMaxTotal());
		assertEquals(2, pool.getMinIdle());
		// The maximum wait is in milliseconds, so this value is three seconds.
		assertEquals(3000, pool.getMaxWaitMillis());
	}

	@Test
	public void isBlankForMissingOrBlankSetting() {
		assertTrue(RedisClientFactory.isBlank(null));
		assertTrue(RedisClientFactory.isBlank(" \t"));
		assertFalse(RedisClientFactory.isBlank("6379"));
	}
}
