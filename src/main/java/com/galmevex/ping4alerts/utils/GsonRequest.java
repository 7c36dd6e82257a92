/*
 * Sends a Volley request whose string body is passed to JsonRequest, then parses the response into
 * mResponseClass with Gson. The body is decoded with the charset named in the response headers,
 * and cache metadata comes from the same headers. Decoding or JSON syntax failures become a
 * ParseError for the error listener.
 */
package com.galmevex.ping4alerts.utils;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GsonRequest<T> extends JsonRequest<T> {
	private static final Logger log = LoggerFactory.getLogger(GsonRequest.class);

	Class<T> mResponseClass;

	public GsonRequest(int method, String url, String requestBody, Class<T> responseClass,
					  Response.Listener<T> listener, Response.ErrorListener errorListener) {
		super(method, url, requestBody, listener, errorListener);
		mResponseClass = responseClass;
	}

	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response) {
		try {
			String json = new String(
					response.data, HttpHeaderParser.parseCharset(response.headers));
			// A fresh Gson instance is built for every response.
			T data = new GsonBuilder().create().fromJson(json, mResponseClass);
			return Response.success(data, HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			return Response.error(new ParseError(e));
		} catch (JsonSyntaxException e) {
			return Response.error(new ParseError(e));
		}
	}
}
