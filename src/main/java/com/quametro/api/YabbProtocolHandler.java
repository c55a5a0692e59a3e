package com.quametro.api;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MappingJsonFactory;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.quametro.api.domain.BadgeData;
import com.quametro.api.domain.GetLocation;
import com.quametro.api.domain.ImportBySerializable;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicInteger;

import app.http.FailureHandler;
import app.http.ResponseBody;
import app.http.ResponseListener;

/**
 * YabbProtocolHandler is a layer before YabbApi to parse the responses and forward
 * them to YabbApi
 */
public class YabbProtocolHandler implements ResponseListener, FailureHandler {
	/**
	 * Shared by every parse call. Unknown JSON fields are skipped instead of failing the whole
	 * response.
	 */
	public final static ObjectMapper mapper;
	static {
		mapper = new ObjectMapper(new MappingJsonFactory());
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,
				false);
	} // mapper

	public Context context;
	/**
	 * One budget shared by all requests, and nothing here refills it. Starting at 3, two network
	 * failures are retried and the third is ignored.
	 */
	public AtomicInteger nRetries = new AtomicInteger(3);
	public YabbApi handler;
	
	public YabbProtocolHandler(Context context) {
		handler = new YabbApi(context);
		this.context = context;
	} // YabbProtocolHandler

	/**
	 * Network failures (timeout, unknown host) are retried while retries remain,
	 * telling the user to check the connection. Anything else is ignored.
	 */
	@Override
	public FailureAction onFailure(int requestType, Throwable throwable) {
			
		// Only these two network errors are retried. Every other failure is dropped without a
		// broadcast.
		if (throwable instanceof SocketTimeoutException
				|| throwable instanceof UnknownHostException) {
			if (nRetries.decrementAndGet() <= 0)
				return FailureAction.IGNORE;
			
				broadcastFailure("Check internet connection");
			return FailureAction.RETRY;
		}
		 
		return FailureAction.IGNORE;
	} // onFailure
	
	public final void broadcastFailure(String message) {		
		Intent in = new Intent("com.quametro.FAILURE");
		in.putExtra("cause", message);
		LocalBroadcastManager bm = LocalBroadcastManager.getInstance(context);
		bm.sendBroadcast(in);
	} // broadcastFailure

	/**
	 * From ResponseListener interface.
	 */
	@Override
	public void onResponse(int requestType, ResponseBody response) {
		// Response types without a mapping are dropped, and YabbApi is never told.
		Class<?> responseClass = YabbApi.getMapping(response.type);
		if (responseClass == null)
			return; // Nothing to do

		try {

			if (response.type == 21) {
				BadgeData result = new BadgeData();
				result.body = response.body;
				handler.onObject(requestType, response.type, result);
			} else
				if (response.type == 18) {
				// prepare a result from errorcode 0 and data
				GetLocation result = new GetLocation();
				result.data = response.body;
				// Set on the field directly, so it stays 0. The errorcode setter would turn 0 into
				// 1.
				result.errorcode = 0;
				handler.onObject(requestType, response.type, result);
			}

			else if (response.type == 3) {
				// the body is not JSON; ImportBySerializable turns it into the result object
				ImportBySerializable parsedImport = new ImportBySerializable(response.body);
				handler.onObject(requestType, response.type, parsedImport.getImportBySerializable());
				
			} else {
				// Convert response body to java object
				handler.onObject(requestType, response.type, parse(response.body, responseClass));
			}

		} catch (IOException e) {
			// A parse failure is logged and broadcast as a failure, as network failures are.
			e.printStackTrace();
			broadcastFailure("Invalid server response");
		}
	} // onResponse

	/**
	 * Throws IOException when the body is not valid JSON for the target class.
	 */
	public static <T> T parse(String body, Class<T> ret) throws IOException {
		return mapper.readValue(body, ret);
	} // parse

} // YabbProtocolHandler
