/*
 * Shared base for discovery probes run as Callables: callers set a target, credentials and
 * optionally a cache directory before call. It filters credentials by type, wraps credential
 * options, logs progress per target and reads and writes per-probe, per-target JSON cache files
 * through Jackson.
 */
package com.fennerix.discovery;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fennerix.discovery.cred.Credential;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

public abstract class AbstractProbe implements Callable<ProbeResult> {
	private static Logger log = LoggerFactory.getLogger(AbstractProbe.class);
	private static final ObjectMapper MAPPER = new ObjectMapper();

	private Target target;
	private List<Credential> credentials = new ArrayList<>();
	private File cacheDir;
	private final AddressResolver addressResolver = new AddressResolver();

	public void setTarget(Target target) {
		this.target = target;
	}

	public Target getTarget() {
		return target;
	}

	public void setCredentials(List<Credential> credentials) {
		this.credentials = credentials;
	}

	/**
	 * The result keeps the credential list's order, and subclasses of the type also match, so
	 * passing Credential.class returns every non-null credential.
	 */
	public <T extends Credential> Collection<T> getCredentials(Class<T> type) {
		List<T> result = new ArrayList<>();
		for (Credential credential : credentials) {
			if (type.isInstance(credential)) {
				result.add(type.cast(credential));
			}
		}
		return result;
	}

	public Option getOption(Credential credential, OptionDef def) {
		return new Option(def, credential.getOption(def));
	}

	public AddressResolver getAddressResolver() {
		return addressResolver;
	}

	public void setCacheDir(File cacheDir) {
		this.cacheDir = cacheDir;
	}

	protected void progress(int percent) {
		log.info(getClass().getSimpleName() + " " + target.getAddress() + ": " + percent + "%");
	}

	private File cacheFile(String key) {
		return new File(cacheDir, getClass().getSimpleName() + "-" + target.getAddress()
				+ (key != null ? "-" + key : "") + ".json");
	}

	protected <T> T loadCache(Class<T> type, String key) throws IOException {
		// With no cache directory or no such file, null signals a cache miss, so callers must
		// query live.
		if (cacheDir == null || !cacheFile(key).isFile()) {
			return null;
		}
		return MAPPER.readValue(cacheFile(key), type);
	}

	protected void saveCache(Object cache, String key) throws IOException {
		if (cacheDir != null) {
			cacheDir.mkdirs();
			MAPPER.writeValue(cacheFile(key), cache);
		}
	}
}
