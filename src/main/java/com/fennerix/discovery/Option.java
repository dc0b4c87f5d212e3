/*
 * Pairs an option definition with the value a credential holds for it, possibly null.
 */
package com.fennerix.discovery;

public class Option {
	private final OptionDef def;
	private final Object value;

	public Option(OptionDef def, Object value) {
		this.def = def;
		this.value = value;
	}

	public Object getValue() {
		return value;
	}
}
