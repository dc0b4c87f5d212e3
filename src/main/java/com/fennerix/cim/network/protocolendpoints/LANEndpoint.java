/*
 * A plain managed element that IP endpoints bind to and computer systems host.
 */
package com.fennerix.cim.network.protocolendpoints;

import com.fennerix.cim.core.ManagedElement;
import com.fennerix.model.ModelInstance;

public class LANEndpoint extends ManagedElement {
	public LANEndpoint(ModelInstance model) {
		super(model);
	}
}
