/*
 * Turns intents with the action com.quametro.INTERACT into HTTP requests. The extras are taken in
 * a fixed order: "@type" gives the request tag, other "@"-prefixed keys become headers, and the
 * rest are URL-form-encoded as the body. The intent's data string is the target. The first two
 * steps remove their keys from the bundle, which keeps them out of the encoded body. The request
 * is submitted through a RequestDispatcher that gets the service's YabbProtocolHandler as both of
 * its arguments.
 */
package com.quametro.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.quametro.api.YabbProtocolHandler;
import com.quametro.util.NotificationChannelService;
import com.quametro.util.VersionUtils;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.http.RequestSpec;
import app.http.RequestDispatcher;

public class InteractorService
    extends IntentService
{
	public YabbProtocolHandler handler;

	public InteractorService() {
		super("InteractorService");
	}

	public static Map<String, String> extractHeaders(Bundle bundle) {
		Map<String, String> headers = new HashMap<>();

		Iterator<String> iterator = bundle.keySet().iterator();
		while (iterator.hasNext()) {
			String k = iterator.next();
			if (k.charAt(0) != '@') {
				// not a header, skip
				continue;
			}

			// move the header out of the extras
			headers.put(k.substring(1), bundle.getString(k));
			iterator.remove();
		}

		return headers;
	}

	public static int extractTag(Bundle bundle) {
		// -1 marks a missing extra, so -1 cannot be used as a tag; a missing tag throws and the
		// intent is dropped.
		int tag = bundle.getInt("@type", -1);
		if (tag == -1) {
			throw new IllegalArgumentException("'@type' extra must be set");
		}
		bundle.remove("@type");
		return tag;
	}

	/**
	 * For example, extras a="x y" and n=5 give "a=x+y&n=5", in the bundle's key order; keys with
	 * null values are skipped.
	 */
	public static String urlEncodeContent(Bundle bundle) {
		final StringBuilder content = new StringBuilder();
		final Iterator<String> iterator = bundle.keySet().iterator();
		while (iterator.hasNext()) {
			String k = iterator.next();
			Serializable v = bundle.getSerializable(k);

			if (k == null || v == null) {
				// skip
				continue;
			}

			try {
				if (content.length() > 0) {
					content.append('&');
				}

				content.append(URLEncoder.encode(k, "UTF-8"));
				content.append('=');
				content.append(URLEncoder.encode(v.toString(), "UTF-8"));
			}
			catch (UnsupportedEncodingException ex) {
				ex.printStackTrace();
			}
		}

		return content.toString();
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created once per service instance, before any intent is handled.
		handler = new YabbProtocolHandler(this);

		if (VersionUtils.hasO()) {
			final String channelId = "Interactor Service";
			startForeground(NotificationChannelService.getID(),
					NotificationChannelService.createNotification(this, channelId));
		}
	}

	@Override
	public void onHandleIntent(final Intent data) {
		// Only intents with action com.quametro.INTERACT are handled.
		if (data == null || !"com.quametro.INTERACT".equals(data.getAction())) {
			return;
		}

		final Bundle bundle = data.getExtras();
		if (bundle == null) {
			return;
		}

		// get the type and remove the extra
		final int tag = extractTag(bundle);

		// get headers and remove their extras
		final Map<String, String> headers = extractHeaders(bundle);

		// encode the content as URL form data string
		final String content = urlEncodeContent(bundle);

		// target link of the request
		final String link = data.getDataString();

		// The tag, target, body and headers are packed into one RequestSpec and submitted.
		new RequestDispatcher(handler, handler)
				.submit(new RequestSpec(tag, link, content, headers));
	}

}
