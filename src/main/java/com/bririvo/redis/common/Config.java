/*
 * Loads systemlog-config.properties from the context class loader on the first call and returns
 * the same Properties on every later call. If loading fails, the error is printed and an empty or
 * partial Properties stays cached.
 */
package com.bririvo.redis.common;

import java.io.InputStream;
import java.util.Properties;

public class Config {
	
	private static Properties config = null;
	
	public static Properties getConfig() {
		if(config == null) {
			InputStream inpf = Thread.currentThread().getContextClassLoader().getResourceAsStream("systemlog-config.properties");
			config = new Properties();
			try {
				config.load(inpf);
				inpf.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return config;
	}
	

}
