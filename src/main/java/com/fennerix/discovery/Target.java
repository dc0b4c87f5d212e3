/*
 * Immutable address, a name or IP literal, that a probe is aimed at.
 */
package com.fennerix.discovery;

public class Target {
	private final String address;

	public Target(String address) {
		this.address = address;
	}

	public String getAddress() {
		return address;
	}
}
