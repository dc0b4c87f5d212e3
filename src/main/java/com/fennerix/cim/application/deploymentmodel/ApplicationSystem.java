/*
 * A managed element that links to networks and software features, each kind under its own fixed
 * association role key.
 */
package com.fennerix.cim.application.deploymentmodel;

import com.fennerix.cim.core.ManagedElement;
import com.fennerix.cim.network.systems.Network;
import com.fennerix.model.ModelInstance;

public class ApplicationSystem extends ManagedElement {
	public ApplicationSystem(ModelInstance model) {
		super(model);
	}

	public void assocAddSystemComponentPartComponent(Network network) {
		// Each call appends to the role's list, so linking the same network twice lists it twice.
		associate("SystemComponent.PartComponent", network);
	}

	public void assocAddApplicationSystemSoftwareFeaturePartComponent(SoftwareFeature feature) {
		associate("ApplicationSystemSoftwareFeature.PartComponent", feature);
	}
}
