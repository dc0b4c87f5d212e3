/*
 * Base for credentials, holding options keyed by OptionDef; an unset option reads as null, and
 * setting one again replaces it.
 */
package com.fennerix.discovery.cred;

import com.fennerix.discovery.OptionDef;

import java.util.EnumMap;
import java.util.Map;

public abstract class Credential {
	private final Map<OptionDef, Object> options = new EnumMap<>(OptionDef.class);

	public void setOption(OptionDef def, Object value) {
		options.put(def, value);
	}

	public Object getOption(OptionDef def) {
		return options.get(def);
	}
}
