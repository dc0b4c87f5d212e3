/*
 * Immutable outcome of testing one credential against a target: a result category and a
 * human-readable message.
 */
package com.fennerix.discovery;

public class CredentialTestResult {
	public enum Result {
		OK, WRONG_TYPE, FAILED, NO_ANSWER, CONNECTION_REFUSED, ACCESS_DENIED, UNKNOWN_HOST, ERROR
	}

	private final Result result;
	private final String message;

	public CredentialTestResult(Result result, String message) {
		this.result = result;
		this.message = message;
	}

	public CredentialTestResult(Result result, String message, Throwable cause) {
		// The given message wins when present; otherwise the cause's toString becomes the message.
		this(result, message != null ? message : cause.toString());
	}

	public Result getResult() {
		return result;
	}

	public String getMessage() {
		return message;
	}
}
