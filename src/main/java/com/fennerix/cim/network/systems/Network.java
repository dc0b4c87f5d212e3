/*
 * A plain managed element that application systems link to as part components.
 */
package com.fennerix.cim.network.systems;

import com.fennerix.cim.core.ManagedElement;
import com.fennerix.model.ModelInstance;

public class Network extends ManagedElement {
	public Network(ModelInstance model) {
		super(model);
	}
}
