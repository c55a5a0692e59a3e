/*
 * Builds the alias map for SQLiteQueryBuilder.setProjectionMap; add("phone", "messages.phone")
 * stores "messages.phone AS phone" under the key phone.
 */
package com.quametro.providers;

import java.util.HashMap;
import java.util.Map;

public class ProjectionMapBuilder {
	public Map<String, String> map;

	public ProjectionMapBuilder() {
		map = new HashMap<String, String>();
	}

	public ProjectionMapBuilder add(String name, String val) {
		map.put(name, val + " AS " + name);
		return this;
	}

	public Map<String, String> build() {
		return map;
	}
}
