/*
 * A plain managed element; constructing one registers it in the given model.
 */
package com.fennerix.cim.application.deploymentmodel;

import com.fennerix.cim.core.ManagedElement;
import com.fennerix.model.ModelInstance;

public class SoftwareFeature extends ManagedElement {
	public SoftwareFeature(ModelInstance model) {
		super(model);
	}
}
