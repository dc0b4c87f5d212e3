package com.fennerix.discovery.probe.docker;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientResponseContext;
import javax.ws.rs.client.ClientResponseFilter;

// Records each response body of the Docker client into a DockerCache
public class CachingFilter implements ClientResponseFilter {
	private final DockerCache cache;

	public CachingFilter(DockerCache cache) {
		this.cache = cache;
	}

	@Override
	public void filter(ClientRequestContext request, ClientResponseContext response) throws IOException {
		if (!response.hasEntity()) {
			return;
		}
		byte[] body = response.getEntityStream().readAllBytes();
		URI uri = request.getUri();
		cache.put(uri.getRawPath() + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : ""),
				new String(body, StandardCharsets.UTF_8));
		response.setEntityStream(new ByteArrayInputStream(body));
	}
}
