package com.fennerix.validation.ip;

public class IPAddressValidator {
	private static final IPAddressValidator INSTANCE = new IPAddressValidator();

	public static IPAddressValidator get() {
		return INSTANCE;
	}

	public boolean isValidAddressIPv4(String address) {
		return address != null
				&& address.matches("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
	}
}
