/*
 * Contract for checking whether one credential works against one target.
 */
package com.fennerix.discovery;

import com.fennerix.discovery.cred.Credential;

public interface CredentialTester {
	CredentialTestResult testCredential(Credential credential, Target target);
}
