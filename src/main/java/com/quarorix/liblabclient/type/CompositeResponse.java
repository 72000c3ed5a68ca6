package com.quarorix.liblabclient.type;

import java.util.List;

/**
 * Answer of a ComposerLab call: the sub-responses of the requests it bundled. Callers route each
 * one by its uri and parse its response body themselves.
 */
public class CompositeResponse {

	public List<HttpResponse> responses;

	public CompositeResponse() {
	}

	public static class HttpResponse {
		public String uri;
		/** Body of the sub-request, as a string (JSON text for JSON answers). */
		public String response;
		public String error;
		public int status;

		public HttpResponse() {
		}
	}
}
