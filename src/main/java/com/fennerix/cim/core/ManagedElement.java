/*
 * Base for the model's element types: it holds named properties, free-form custom attributes and
 * role-keyed lists of linked elements, each kept in insertion order. Creating any subclass
 * instance adds it to the given model. Subclasses add typed setters and association methods that
 * pass a fixed role key to associate. toString shows links by the linked elements' instance IDs
 * instead of printing those elements.
 */
package com.fennerix.cim.core;

import com.fennerix.cim.core.service.Service;
import com.fennerix.model.ModelInstance;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public abstract class ManagedElement {
	private final Map<String, Object> properties = new LinkedHashMap<>();
	private final Map<String, Object> customAttributes = new LinkedHashMap<>();
	// "Association.Role" -> associated elements
	private final Map<String, List<ManagedElement>> associations = new LinkedHashMap<>();

	protected ManagedElement(ModelInstance model) {
		// This runs before any subclass constructor body, so the model receives the element before
		// its properties are set.
		model.add(this);
	}

	public void setProperty(String name, Object value) {
		properties.put(name, value);
	}

	public Object getProperty(String name) {
		return properties.get(name);
	}

	public void setCustomAttribute(String name, Object value) {
		customAttributes.put(name, value);
	}

	public Object getCustomAttribute(String name) {
		return customAttributes.get(name);
	}

	public void setElementName(String elementName) {
		setProperty("ElementName", elementName);
	}

	public void setInstanceID(String instanceID) {
		setProperty("InstanceID", instanceID);
	}

	public String getInstanceID() {
		// A non-String value stored under InstanceID through setProperty makes this cast throw
		// ClassCastException.
		return (String) getProperty("InstanceID");
	}

	public void setName(String name) {
		setProperty("Name", name);
	}

	protected void associate(String associationRole, ManagedElement element) {
		// The role's list is created on first use; duplicates are kept.
		associations.computeIfAbsent(associationRole, k -> new ArrayList<>()).add(element);
	}

	public List<ManagedElement> getAssociated(String associationRole) {
		// An unknown role yields an empty immutable list rather than null, while a known role
		// returns the live list.
		return associations.getOrDefault(associationRole, List.of());
	}

	public void assocAddServiceAvailableToElementServiceProvided(Service service) {
		associate("ServiceAvailableToElement.ServiceProvided", service);
	}

	@Override
	public String toString() {
		Map<String, List<String>> assocIds = new LinkedHashMap<>();
		associations.forEach((role, elements) -> assocIds.put(role,
				elements.stream().map(ManagedElement::getInstanceID).collect(Collectors.toList())));
		return getClass().getSimpleName() + " " + properties + " custom=" + customAttributes + " assoc=" + assocIds;
	}
}
