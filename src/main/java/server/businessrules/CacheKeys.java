package server.businessrules;

import java.util.HashMap;
import java.util.Map;

/**
 * The fields that the packages of the running transaction mark with {@code attribute="key"}, by
 * their {@code name}. Each request thread has its own keys, kept until cleanKeys.
 */
public class CacheKeys {

	private static final ThreadLocal<Map<String, String>> keys = ThreadLocal.withInitial(HashMap::new);

	public static void setKey(String name, String value) {
		keys.get().put(name, value);
	}

	public static String getKey(String name) {
		return keys.get().get(name);
	}

	public static void cleanKeys() {
		keys.get().clear();
	}
}
