package com.ibm.common.collect;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Maps {

	/**
	 * Creates a map from alternating keys and values, in their order.
	 */
	public static Map<String, String> create(String... keyValuePairs) {
		Map<String, String> ans = new LinkedHashMap<String, String>();
		for (int i = 0; i < keyValuePairs.length; i += 2) {
			ans.put(keyValuePairs[i], keyValuePairs[i + 1]);
		}
		return ans;
	}

	private Maps() {
	}
}
