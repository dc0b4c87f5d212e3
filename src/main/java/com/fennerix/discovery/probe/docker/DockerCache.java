package com.fennerix.discovery.probe.docker;

import java.util.Map;
import java.util.TreeMap;

// The Docker Engine's recorded answers: request (path and query) -> response body
public class DockerCache {
	/**
	 * A TreeMap keeps requests sorted, so the saved JSON lists them in a stable order.
	 */
	private final Map<String, String> responses = new TreeMap<>();

	public void put(String request, String response) {
		responses.put(request, response);
	}

	public Map<String, String> getResponses() {
		return responses;
	}
}
