/*
 * Keys for credential options; PORT holds the port number to connect to.
 */
package com.fennerix.discovery;

public enum OptionDef {
	PORT
}
