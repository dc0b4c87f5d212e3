/*
 * Requests and recorded bodies are keyed by raw path plus query. The request filter aborts a call
 * whose key is in the saved snapshot with a 200 JSON response, so no connection is made. The
 * response filter copies each live body into the cache. Because saved is copied at construction,
 * bodies recorded during this run do not answer later requests in it.
 */
package com.fennerix.discovery.probe.docker;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.client.ClientResponseContext;
import javax.ws.rs.client.ClientResponseFilter;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

// Records each response body of the Docker client into a DockerCache, and answers a request
// from the answers that the cache held when the filter was made (a saved cache)
public class CachingFilter implements ClientRequestFilter, ClientResponseFilter {
	private final DockerCache cache;
	private final Map<String, String> saved;

	public CachingFilter(DockerCache cache) {
		this.cache = cache;
		this.saved = new HashMap<>(cache.getResponses());
	}

	private static String request(URI uri) {
		// Raw forms keep any percent-encoding, so keys match byte for byte; a request for /info
		// with no query gives the key /info.
		return uri.getRawPath() + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "");
	}

	@Override
	public void filter(ClientRequestContext request) {
		String body = saved.get(request(request.getUri()));
		if (body != null) {
			request.abortWith(Response.ok(body, MediaType.APPLICATION_JSON_TYPE).build());
		}
	}

	@Override
	public void filter(ClientRequestContext request, ClientResponseContext response) throws IOException {
		if (!response.hasEntity()) {
			return;
		}
		byte[] body = response.getEntityStream().readAllBytes();
		cache.put(request(request.getUri()), new String(body, StandardCharsets.UTF_8));
		// The entity stream was fully read above, so it is replaced with a copy of the bytes for
		// the client to read.
		response.setEntityStream(new ByteArrayInputStream(body));
	}
}
