/*
 * A managed element that records the services it hosts and the LAN endpoints it hosts as access
 * points, each under its own role key.
 */
package com.fennerix.cim.system.systemelements;

import com.fennerix.cim.core.ManagedElement;
import com.fennerix.cim.core.service.Service;
import com.fennerix.cim.network.protocolendpoints.LANEndpoint;
import com.fennerix.model.ModelInstance;

public class ComputerSystem extends ManagedElement {
	public ComputerSystem(ModelInstance model) {
		super(model);
	}

	public void assocAddHostedServiceDependent(Service service) {
		associate("HostedService.Dependent", service);
	}

	public void assocAddHostedAccessPointDependent(LANEndpoint endpoint) {
		associate("HostedAccessPoint.Dependent", endpoint);
	}
}
