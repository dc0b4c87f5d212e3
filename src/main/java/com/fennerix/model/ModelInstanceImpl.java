/*
 * List-backed model that keeps elements in insertion order, accepts duplicates and hands out the
 * live list, so callers see later additions.
 */
package com.fennerix.model;

import com.fennerix.cim.core.ManagedElement;

import java.util.ArrayList;
import java.util.List;

public class ModelInstanceImpl implements ModelInstance {
	private final List<ManagedElement> elements = new ArrayList<>();

	@Override
	public void add(ManagedElement element) {
		elements.add(element);
	}

	@Override
	public List<ManagedElement> getElements() {
		return elements;
	}
}
