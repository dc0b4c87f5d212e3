/*
 * An element carrying an IPv4 address property and links to the LAN endpoints it binds to.
 */
package com.fennerix.cim.network.protocolendpoints;

import com.fennerix.cim.core.ManagedElement;
import com.fennerix.model.ModelInstance;

public class IPProtocolEndpoint extends ManagedElement {
	public IPProtocolEndpoint(ModelInstance model) {
		super(model);
	}

	public void setIPv4Address(String address) {
		// The address is stored as given; no format check happens here.
		setProperty("IPv4Address", address);
	}

	public void assocAddBindsToLANEndpointAntecedent(LANEndpoint endpoint) {
		associate("BindsToLANEndpoint.Antecedent", endpoint);
	}
}
