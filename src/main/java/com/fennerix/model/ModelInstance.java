/*
 * Container that elements join on construction, listing them on request.
 */
package com.fennerix.model;

import com.fennerix.cim.core.ManagedElement;

import java.util.List;

public interface ModelInstance {
	void add(ManagedElement element);

	List<ManagedElement> getElements();
}
