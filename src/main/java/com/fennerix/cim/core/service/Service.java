/*
 * A managed element that other elements link to as a provided or hosted service.
 */
package com.fennerix.cim.core.service;

import com.fennerix.cim.core.ManagedElement;
import com.fennerix.model.ModelInstance;

public class Service extends ManagedElement {
	public Service(ModelInstance model) {
		super(model);
	}
}
