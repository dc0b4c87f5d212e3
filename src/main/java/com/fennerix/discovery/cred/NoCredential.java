/*
 * A credential with no secret, carrying only options such as the port.
 */
package com.fennerix.discovery.cred;

public class NoCredential extends Credential {
}
