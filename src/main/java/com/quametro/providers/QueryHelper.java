/*
 * Builds a WHERE clause matching friends whose lookup_key or raw_phone contains the text, or null
 * for empty input; o'neil becomes O''NEIL in both patterns.
 */
package com.quametro.providers;

import android.text.TextUtils;

import java.util.Locale;

public class QueryHelper {

	public static String getFriendByNameOrPhone(String queryText) {
		if (TextUtils.isEmpty(queryText))
			return null;
		queryText = queryText.toUpperCase(Locale.getDefault()).replace("'", "''");
		return "lookup_key GLOB '*" + queryText + "*' OR raw_phone LIKE '%" + queryText + "%'";

	}
}
