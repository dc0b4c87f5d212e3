/*
 * A plain managed element; construction registers it in the given model.
 */
package com.fennerix.cim.system.fileelements;

import com.fennerix.cim.core.ManagedElement;
import com.fennerix.model.ModelInstance;

public class FileSystem extends ManagedElement {
	public FileSystem(ModelInstance model) {
		super(model);
	}
}
