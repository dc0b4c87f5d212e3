/*
 * An immutable username and password pair, plus the options inherited from Credential.
 */
package com.fennerix.discovery.cred;

public class UserCredential extends Credential {
	private final String username;
	private final String password;

	public UserCredential(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}
}
