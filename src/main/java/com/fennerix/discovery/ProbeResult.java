/*
 * The status-and-message constructor leaves the model null, while the model constructor fixes
 * status OK and message null, so callers check getModel for null before reading elements.
 */
package com.fennerix.discovery;

import com.fennerix.model.ModelInstance;

public class ProbeResult {
	public enum Status {
		OK, FAILED, NO_VALID_CREDENTIALS, NO_RESPONSE, CONNECTION_REFUSED
	}

	private final Status status;
	private final String message;
	private final ModelInstance model;

	public ProbeResult(Status status, String message) {
		this.status = status;
		this.message = message;
		this.model = null;
	}

	public ProbeResult(ModelInstance model) {
		this.status = Status.OK;
		this.message = null;
		this.model = model;
	}

	public Status getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}

	public ModelInstance getModel() {
		return model;
	}
}
