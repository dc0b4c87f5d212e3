/*
 * Command-line driver: builds a target and one credential from the arguments and optionally points
 * the probe at a cache directory taken from the cache.dir system property. It then tests the
 * credential, runs the probe and prints each discovered element. The credential test result is
 * only printed, so call runs whatever it says.
 */
package com.fennerix.discovery.probe.docker;

import com.fennerix.cim.core.ManagedElement;
import com.fennerix.discovery.CredentialTestResult;
import com.fennerix.discovery.OptionDef;
import com.fennerix.discovery.ProbeResult;
import com.fennerix.discovery.Target;
import com.fennerix.discovery.cred.Credential;
import com.fennerix.discovery.cred.NoCredential;
import com.fennerix.discovery.cred.UserCredential;

import java.io.File;
import java.util.List;

// Does the discovery engine's part: sets up a DockerProbe, tests its credential and runs it
public class DockerProbeExample {
	public static void main(String[] args) throws Exception {
		// Two arguments give a credential without a username and four give a user credential; any
		// other count exits with status 2.
		if (args.length != 2 && args.length != 4) {
			System.err.println("Usage: DockerProbeExample <address> <port> [<username> <password>]");
			System.exit(2);
		}
		Target target = new Target(args[0]);
		Credential credential = args.length == 4 ? new UserCredential(args[2], args[3]) : new NoCredential();
		// A non-numeric port ends the program with NumberFormatException before any probe work.
		credential.setOption(OptionDef.PORT, Integer.parseInt(args[1]));
		String cacheDir = System.getProperty("cache.dir");

		DockerProbe probe = new DockerProbe();
		probe.setTarget(target);
		probe.setCredentials(List.of(credential));
		probe.setCacheDir(cacheDir != null ? new File(cacheDir) : null);

		CredentialTestResult test = probe.testCredential(credential, target);
		System.out.println("Credential test: " + test.getResult() + " " + test.getMessage());

		ProbeResult result = probe.call();
		System.out.println("Probe status: " + result.getStatus() + " " + result.getMessage());
		if (result.getModel() != null) {
			for (ManagedElement element : result.getModel().getElements()) {
				System.out.println(element);
			}
		}
	}
}
