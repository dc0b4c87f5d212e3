/*
 * JUnit tests that start a python3 process with stubs/engine.json and a free local port, then
 * drive DockerProbe through its setters, testCredential and call. They check the discovered
 * model's element count, custom attributes and association roles, cache recording and replay
 * through a temporary directory, the credential test categories, call status for differing
 * credential lists and the certificate-file check. One engine process serves every test in the
 * class.
 */
package com.fennerix.discovery.probe.docker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fennerix.cim.application.deploymentmodel.ApplicationSystem;
import com.fennerix.cim.core.ManagedElement;
import com.fennerix.cim.network.protocolendpoints.IPProtocolEndpoint;
import com.fennerix.cim.network.systems.Network;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.discovery.CredentialTestResult;
import com.fennerix.discovery.CredentialTestResult.Result;
import com.fennerix.discovery.OptionDef;
import com.fennerix.discovery.ProbeResult;
import com.fennerix.discovery.ProbeResult.Status;
import com.fennerix.discovery.Target;
import com.fennerix.discovery.cred.Credential;
import com.fennerix.discovery.cred.NoCredential;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Runs the probe as DockerProbeExample joins it, against the Docker Engine stand-in in stubs/
class DockerProbeTest {
	/**
	 * Keys the probe's maps are expected to use; a lookup with one the probe did not discover
	 * returns null, and the following calls then fail with NullPointerException.
	 */
	private static final String ENGINE_ID = "3QXK:7RBM:ZJ4W:LPDN:5HUE:QF2C:OTMA:WY6S:KC3V:RI8G:XN7B:JD4P";
	private static final String WEB = "a1f3".repeat(16);
	private static final String DB = "b2e4".repeat(16);
	/**
	 * Image keys keep the sha256: prefix, while container and network keys are bare.
	 */
	private static final String NGINX = "sha256:" + "c3d5".repeat(16);
	private static final String UNTAGGED = "sha256:" + "e5b7".repeat(16);
	private static final String BRIDGE = "f6a8".repeat(16);
	private static final String APPNET = "07b9".repeat(16);

	private static Process engine;
	private static int port;

	@BeforeAll
	static void startEngine() throws Exception {
		// The chosen port is handed to the script as its second argument and reused for every test
		// that needs a live engine.
		port = freePort();
		engine = new ProcessBuilder("python3", "stubs/docker_engine.py", "stubs/engine.json", String.valueOf(port))
				.redirectError(ProcessBuilder.Redirect.DISCARD).start();
		// Polls up to 100 times with 100 ms pauses, about ten seconds, and returns as soon as a
		// TCP connect succeeds.
		for (int i = 0; i < 100; i++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		// Reached only after all 100 attempts fail; throwing from the BeforeAll method fails every
		// test in the class.
		throw new IllegalStateException("Docker Engine stand-in did not start");
	}

	@AfterAll
	static void stopEngine() {
		// destroy asks the process to end; the test does not wait for it to exit.
		engine.destroy();
	}

	/**
	 * Port 0 makes the OS pick an unused port and closing the socket frees it, so tests also use
	 * the result as a port with no listener to provoke refused connections.
	 */
	static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * A null port yields a credential whose PORT option reads as null, which the credential test
	 * must report as FAILED.
	 */
	static NoCredential credential(Integer port) {
		NoCredential credential = new NoCredential();
		credential.setOption(OptionDef.PORT, port);
		return credential;
	}

	static DockerProbe probe(Credential credential, File cacheDir) {
		DockerProbe probe = new DockerProbe();
		probe.setTarget(new Target("127.0.0.1"));
		probe.setCredentials(List.of(credential));
		probe.setCacheDir(cacheDir);
		return probe;
	}

	@Test
	void discoversEngineHostImagesContainersVolumesAndNetworks() throws Exception {
		DockerProbe probe = probe(credential(port), null);
		ProbeResult result = probe.call();
		assertEquals(Status.OK, result.getStatus());
		// 13 counts every element the probe constructed, because each ManagedElement constructor
		// adds itself to the model.
		assertEquals(13, result.getModel().getElements().size());

		// engine, host, images, containers, volumes and networks are fields of DockerProbe that
		// this test reads because it shares the package.
		ManagedElement dockerEngine = probe.engine.get(ENGINE_ID);
		assertEquals(2, dockerEngine.getCustomAttribute("containers"));
		assertEquals(1, dockerEngine.getCustomAttribute("containersRunning"));
		assertEquals("24.0.7", dockerEngine.getCustomAttribute("serverVersion"));

		// Host keys take the form dockerHost.<name>, and the engine must be the host's only hosted
		// service.
		ComputerSystem host = probe.host.get("dockerHost.docker-host-01");
		assertEquals(List.of(dockerEngine), host.getAssociated("HostedService.Dependent"));
		// The host's first hosted access point must be the same LAN endpoint that the model's
		// first IP endpoint binds to.
		ManagedElement lan = host.getAssociated("HostedAccessPoint.Dependent").get(0);
		IPProtocolEndpoint ip = (IPProtocolEndpoint) result.getModel().getElements().stream()
				.filter(e -> e instanceof IPProtocolEndpoint).findFirst().get();
		assertEquals("127.0.0.1", ip.getProperty("IPv4Address"));
		assertEquals(List.of(lan), ip.getAssociated("BindsToLANEndpoint.Antecedent"));

		assertEquals("nginx:1.25", probe.images.get(NGINX).getProperty("Name"));
		// An untagged image must leave Name unset rather than empty.
		assertNull(probe.images.get(UNTAGGED).getProperty("Name"));

		ApplicationSystem web = probe.containers.get(WEB);
		assertEquals("web", web.getProperty("Name"));
		assertEquals("running", web.getCustomAttribute("status"));
		// Environment variables become env_-prefixed custom attributes and labels become
		// label_-prefixed ones; the two null checks expect those particular entries to be left
		// out.
		assertEquals("1.25.3", web.getCustomAttribute("env_NGINX_VERSION"));
		assertNull(web.getCustomAttribute("env_EMPTY_SETTING"));
		assertEquals("web-team", web.getCustomAttribute("label_com.example.owner"));
		assertNull(web.getCustomAttribute("label_com.example.note"));
		// A container links to its image, to the engine that provides it and to its networks, with
		// the bridge network listed before the second network.
		assertEquals(List.of(probe.images.get(NGINX)), web.getAssociated("ApplicationSystemSoftwareFeature.PartComponent"));
		assertEquals(List.of(dockerEngine), web.getAssociated("ServiceAvailableToElement.ServiceProvided"));
		Network bridge = probe.networks.get(BRIDGE);
		assertEquals(List.of(bridge, probe.networks.get(APPNET)), web.getAssociated("SystemComponent.PartComponent"));
		assertEquals("172.20.0.3/16", probe.containers.get(DB).getCustomAttribute("ipAddress"));
		assertEquals("exited", probe.containers.get(DB).getCustomAttribute("status"));
		assertEquals("--auth-host=scram-sha-256", probe.containers.get(DB).getCustomAttribute("env_POSTGRES_INITDB_ARGS"));

		// Volume keys combine the volume name with the engine ID as
		// dockerVolume.<name>.<engineId>.
		ManagedElement pgdata = probe.volumes.get("dockerVolume.pgdata." + ENGINE_ID);
		assertEquals("/var/lib/docker/volumes/pgdata/_data", pgdata.getCustomAttribute("mountpoint"));
		assertEquals("local", pgdata.getCustomAttribute("driver"));

		// Subnet, gateway and driver of a network also land in its custom attributes.
		assertEquals("172.17.0.0/16", bridge.getCustomAttribute("subnet"));
		assertEquals("172.17.0.1", bridge.getCustomAttribute("gateway"));
		assertEquals("bridge", bridge.getCustomAttribute("driver"));
	}

	@Test
	void recordsAnswersInCacheAndRunsFromItWithoutTheEngine(@TempDir File cacheDir) throws Exception {
		// The first run talks to the engine and, with a cache directory set, writes the answers it
		// received to one JSON file named after the probe class and the target address.
		assertEquals(Status.OK, probe(credential(port), cacheDir).call().getStatus());
		// Reading the file back as a DockerCache checks that the saved /info body keeps the
		// engine's text, spacing included.
		DockerCache cache = new ObjectMapper().readValue(new File(cacheDir, "DockerProbe-127.0.0.1.json"), DockerCache.class);
		assertTrue(cache.getResponses().get("/info").contains("\"ServerVersion\": \"24.0.7\""));

		// nothing listens on this port: the second run can only succeed from the cache
		DockerProbe cached = probe(credential(freePort()), cacheDir);
		// For this to pass, every request the second run makes must use a path and query already
		// recorded by the first run.
		ProbeResult result = cached.call();
		assertEquals(Status.OK, result.getStatus());
		assertEquals(13, result.getModel().getElements().size());
		assertEquals("24.0.7", cached.engine.get(ENGINE_ID).getCustomAttribute("serverVersion"));
	}

	@Test
	void credentialTestResults() throws Exception {
		DockerProbe probe = probe(credential(port), null);
		Target target = new Target("127.0.0.1");
		// A working credential reports OK with the engine's server version in the message.
		CredentialTestResult ok = probe.testCredential(credential(port), target);
		assertEquals(Result.OK, ok.getResult());
		assertEquals("Connect successful: 24.0.7", ok.getMessage());
		// An anonymous bare Credential subclass must come back as WRONG_TYPE.
		assertEquals(Result.WRONG_TYPE, probe.testCredential(new Credential() {}, target).getResult());
		CredentialTestResult noPort = probe.testCredential(credential(null), target);
		assertEquals(Result.FAILED, noPort.getResult());
		assertEquals("No port option", noPort.getMessage());
		// A port with no listener must map to CONNECTION_REFUSED, and a host under the .invalid
		// domain, which does not resolve, to UNKNOWN_HOST.
		assertEquals(Result.CONNECTION_REFUSED, probe.testCredential(credential(freePort()), target).getResult());
		assertEquals(Result.UNKNOWN_HOST,
				probe.testCredential(credential(port), new Target("nosuchhost.invalid")).getResult());
	}

	@Test
	void callStatusFromTheCredentials() throws Exception {
		// A single credential on a dead port makes the whole call report CONNECTION_REFUSED.
		assertEquals(Status.CONNECTION_REFUSED, probe(credential(freePort()), null).call().getStatus());
		DockerProbe none = probe(credential(port), null);
		// setCredentials replaces the list set up in probe(), leaving none, which must give
		// NO_VALID_CREDENTIALS.
		none.setCredentials(List.of());
		assertEquals(Status.NO_VALID_CREDENTIALS, none.call().getStatus());
		DockerProbe two = probe(credential(port), null);
		// A working credential listed before a refused one must still give OK.
		two.setCredentials(List.of(credential(port), credential(freePort())));
		assertEquals(Status.OK, two.call().getStatus());
	}

	@Test
	void certificatesExistOnlyWhenAllThreeArePresent(@TempDir File dir) throws Exception {
		// The files are empty, so only their presence counts: ca.pem and cert.pem alone fail the
		// check, and adding key.pem makes it pass.
		Files.createFile(new File(dir, "ca.pem").toPath());
		Files.createFile(new File(dir, "cert.pem").toPath());
		assertFalse(DockerProbe.verifyCertificatesExist(dir.getPath()));
		Files.createFile(new File(dir, "key.pem").toPath());
		assertTrue(DockerProbe.verifyCertificatesExist(dir.getPath()));
	}
}
