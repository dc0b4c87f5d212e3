/*
 * Turns a host name or address literal into its textual IP address through InetAddress.
 */
package com.fennerix.discovery;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class AddressResolver {
	public String getHostAddress(String address) throws UnknownHostException {
		return InetAddress.getByName(address).getHostAddress();
	}
}
