/*
 * Connects to a Docker engine's remote API over TCP and turns its engine info, containers, images,
 * volumes and networks into CIM model elements. call() either loads a saved DockerCache or finds a
 * working credential through connect(), then builds a client with a CachingFilter on that cache;
 * doFetch issues every request, and the translate methods then read the data into the model. The
 * translations share the instance maps below and must run in the order call uses (info, image,
 * container, volume, network), because later ones read the engine, images and containers that
 * earlier ones stored. testCredential runs the same connection attempt for a single credential.
 */
package com.fennerix.discovery.probe.docker;

import com.github.dockerjava.api.DockerClient;
import com.github.dockerjava.api.command.DockerCmdExecFactory;
import com.github.dockerjava.api.command.InspectContainerResponse;
import com.github.dockerjava.api.command.InspectImageResponse;
import com.github.dockerjava.api.command.InspectVolumeResponse;
import com.github.dockerjava.api.exception.UnauthorizedException;
import com.github.dockerjava.api.model.Container;
import com.github.dockerjava.api.model.Image;
import com.github.dockerjava.api.model.Info;
import com.github.dockerjava.api.model.Network.ContainerNetworkConfig;
import com.github.dockerjava.core.DefaultDockerClientConfig;
import com.github.dockerjava.core.DockerClientBuilder;
import com.github.dockerjava.core.DockerClientConfig;
import com.github.dockerjava.jaxrs.JerseyDockerCmdExecFactory;
import com.fennerix.cim.application.deploymentmodel.ApplicationSystem;
import com.fennerix.cim.application.deploymentmodel.SoftwareFeature;
import com.fennerix.cim.core.grid.BasicExecutionService;
import com.fennerix.cim.network.protocolendpoints.IPProtocolEndpoint;
import com.fennerix.cim.network.protocolendpoints.LANEndpoint;
import com.fennerix.cim.network.systems.Network;
import com.fennerix.cim.system.fileelements.FileSystem;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.discovery.AbstractProbe;
import com.fennerix.discovery.CredentialTestResult;
import com.fennerix.discovery.CredentialTestResult.Result;
import com.fennerix.discovery.CredentialTester;
import com.fennerix.discovery.Option;
import com.fennerix.discovery.OptionDef;
import com.fennerix.discovery.ProbeResult;
import com.fennerix.discovery.ProbeResult.Status;
import com.fennerix.discovery.Target;
import com.fennerix.discovery.cred.Credential;
import com.fennerix.discovery.cred.NoCredential;
import com.fennerix.discovery.cred.UserCredential;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.model.ModelInstance;
import com.fennerix.model.ModelInstanceImpl;
import com.fennerix.validation.ip.IPAddressValidator;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TimeZone;

import javax.ws.rs.ProcessingException;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;

/**
 * Each translated element is kept in one of the public maps below, keyed by its instance id, so
 * later translate methods and the closing log line in call can find it.
 */
public class DockerProbe extends AbstractProbe implements CredentialTester {
	private static Logger log = LoggerFactory.getLogger(DockerProbe.class);
	
	List<String> instIds = new ArrayList<>();
	
	/**
	 * Keyed by the engine id from the info response. The other translate methods take the first
	 * entry as the providing engine, so this map must be filled by translateInfo before they run;
	 * an empty map makes iterator().next() throw.
	 */
	public Map<String, BasicExecutionService> engine = new HashMap<>();
	/**
	 * Keyed by "dockerHost." plus the engine's reported name.
	 */
	public Map<String, ComputerSystem> host = new HashMap<>();
	/**
	 * Containers, images and networks are keyed by their Docker ids (images by the id from the
	 * inspect response); volumes by the built "dockerVolume.<name>.<engineId>" id.
	 */
	public Map<String, ApplicationSystem> containers = new HashMap<>();
	public Map<String, SoftwareFeature> images = new HashMap<>();
	public Map<String, FileSystem> volumes = new HashMap<>();
	public Map<String, Network> networks = new HashMap<>();
	
	// Responses of these calls are recorded by the client's response filter
	void doFetch(DockerClient dockerClient) throws ParseException {
		
		// These locals shadow the element maps of the same names and only hold the raw API lists.
		List<Container> containers = null;
		List<Image> images = null;
		List<com.github.dockerjava.api.model.Network> networks = null;
		
		
		// Progress runs 0, 10, 20, 50, 70, 80, 100 across call and doFetch, one step per kind of
		// request.
		progress(10);
		// The info is discarded here; the request only has to pass through the client so its
		// response is recorded.
		dockerClient.infoCmd().exec();
		
		progress(20);
		// withShowAll(true) includes stopped containers, the same request translateContainer sends
		// later.
		containers = dockerClient.listContainersCmd().withShowAll(true).exec();
		if (containers != null) {
			for (Container container : containers) {
				// Unlike image and network inspection below, a failed container inspection is not
				// caught, so it ends doFetch and call reports the probe as failed.
				InspectContainerResponse ins = dockerClient.inspectContainerCmd(container.getId()).exec();
				// The top request is sent only for containers whose state status is exactly
				// "running".
				if (ins != null && ins.getState() != null && ins.getState().getStatus() != null 
						&& "running".equals(ins.getState().getStatus())) {
					dockerClient.topContainerCmd(container.getId()).exec();
				 }
			}
		} else {
			log.warn("listContainersCmd did not find any data");
		}
		
		progress(50);
		images = dockerClient.listImagesCmd().withShowAll(true).exec();
		if (images != null) { 	
			for (Image image : images) {
				try {
					// Image inspection failures are only logged at debug level, so one bad image
					// does not stop the rest.
					dockerClient.inspectImageCmd(image.getId()).exec();
				}catch (Exception e) {
				     log.debug("Could not fetch data for image: " + image, e);
				}
			}
		} else {
			log.warn("listImagesCmd did not find any data");
		}
		
		progress(70);
		// The volume list is discarded here; translateVolume reads it again.
		dockerClient.listVolumesCmd().exec();
		
		progress(80);
		networks = dockerClient.listNetworksCmd().exec();	
		if (networks != null) {
			for (com.github.dockerjava.api.model.Network network : networks) {
				try {
					// Each network is inspected so its attached containers are available to
					// translateNetwork; failures are logged and skipped.
					dockerClient.inspectNetworkCmd().withNetworkId(network.getId()).exec();
				}
				catch (Exception e) {
				    log.debug("Could not fetch network data for: " + network, e);
			}}
		}
	}
	
	
	public void translateInfo(DockerClient dockerClient, ModelInstance model) {		
		// Builds one engine element and one host element from a single info request, links them,
		// and adds a LAN endpoint for the probed address.
		BasicExecutionService dockerEngine = new BasicExecutionService(model);
		Info info = dockerClient.infoCmd().exec();
		
		dockerEngine.setElementName("DockerEngine");
		dockerEngine.setInstanceID(info.getId());
		
		if (info.getName() != null) {
			dockerEngine.setName(info.getName());
		}
		if (info.getContainers() != null) {
			dockerEngine.setCustomAttribute("containers", info.getContainers());
		}
		if (info.getContainersRunning() != null) {
			dockerEngine.setCustomAttribute("containersRunning", info.getContainersRunning());
		}
		if (info.getContainersPaused() != null) {
			dockerEngine.setCustomAttribute("containersPaused", info.getContainersPaused());
		}
		if (info.getContainersStopped() != null) {
			dockerEngine.setCustomAttribute("containersStopped", info.getContainersStopped());
		}
		if (info.getServerVersion() != null) {
			dockerEngine.setCustomAttribute("serverVersion", info.getServerVersion());
		}
		if (info.getImages() != null) {
			dockerEngine.setCustomAttribute("images", info.getImages());
		}
		if (info.getDockerRootDir() != null) {
			dockerEngine.setCustomAttribute("rootDir", info.getDockerRootDir());
		}
		if (info.getLoggingDriver() != null) {
			dockerEngine.setCustomAttribute("loggingDriver", info.getLoggingDriver());
		}
		
		String[] labels = info.getLabels();
		if( labels != null && labels.length != 0) {	
			// Arrays.toString wraps the labels in brackets, which are then stripped: labels "a=1"
			// and "b=2" give "[a=1, b=2]" and then "a=1, b=2".
			String printString = Arrays.toString(labels).replace("[", "").replace("]", "");
			if (!printString.isEmpty() && printString != null) {
				dockerEngine.setCustomAttribute("labels", printString);
			}
		}
		
		engine.put(info.getId(), dockerEngine);
		
		
		ComputerSystem dockerHost = new ComputerSystem(model);
		dockerHost.setElementName("DockerHost");
		// A null engine name is concatenated as text, giving the id "dockerHost.null".
		dockerHost.setInstanceID("dockerHost." + info.getName());
		
		if (info.getOperatingSystem() != null) {
			dockerHost.setCustomAttribute("operatingSystem", info.getOperatingSystem());
		}
		if (info.getOsType() != null) {
			dockerHost.setCustomAttribute("osType", info.getOsType());
		}
		if (info.getMemTotal() != null) {
			dockerHost.setCustomAttribute("totalMemory", info.getMemTotal());
		}
		if (info.getName() != null) {
			dockerHost.setName(info.getName());
		}
		if (info.getKernelVersion() != null) {
			dockerHost.setCustomAttribute("kernelVersion", info.getKernelVersion());
		}
		if (info.getArchitecture() != null) {
			dockerHost.setCustomAttribute("architecture", info.getArchitecture());
		}
		
		if (dockerEngine.getInstanceID() != null) {
			dockerHost.setCustomAttribute("dockerEngineId", dockerEngine.getInstanceID());
		}	
		
		Target target = getTarget();
		// The endpoint id comes from the target address as given, for example
		// "10.0.0.5.NetworkAdapter".
		String addressID =  target.getAddress() + ".NetworkAdapter";
		LANEndpoint address = new LANEndpoint(model);
		address.setInstanceID(addressID);
		
		try {
			// The local host shadows the host map. Only an IPv4 result gets an IP endpoint, with
			// an id such as "10.0.0.5.NetworkAdapter.ip.10.0.0.5"; a resolution failure is logged
			// and the host keeps the LAN endpoint without one.
			String host = getAddressResolver().getHostAddress(target.getAddress()); 
			if( IPAddressValidator.get().isValidAddressIPv4(host)) { 
				String protocolId =  address.getInstanceID() + ".ip." + host;
				IPProtocolEndpoint ip = new IPProtocolEndpoint(model);
				ip.setElementName("DockerHostIP");
				ip.setInstanceID(protocolId);
				ip.setIPv4Address(host);
				ip.setProperty("elementLabel", "IPv4");
				
				ip.assocAddBindsToLANEndpointAntecedent(address);
			}		
		} catch (Exception e) {
			log.error("Failed to resolve '" + target.getAddress() + "'", e);
		}
		
		// The host is the element that ties the engine and the address endpoint together.
		dockerHost.assocAddHostedServiceDependent(dockerEngine);
		dockerHost.assocAddHostedAccessPointDependent(address);
		
		host.put(dockerHost.getInstanceID(), dockerHost);
	}
	
	
	public void translateContainer(DockerClient dockerClient, ModelInstance model) {	
		// Reads the engine from the engine map and links images from the images map, so
		// translateInfo and translateImage must have run first.
		List<Container> containers = dockerClient.listContainersCmd().withShowAll(true).exec();
		for (Container container: containers) {
			
			if (container.getId() == null || container.getId().isEmpty()) {
				log.debug("Container without id");
				// This is break, not continue: the first container without an id ends the loop,
				// and no later container is translated.
				break;
			} 
			
			ApplicationSystem cont = new ApplicationSystem(model);
			cont.setElementName("DockerContainer");
			cont.setInstanceID(container.getId());
		
			InspectContainerResponse responseCont = dockerClient.inspectContainerCmd(container.getId()).exec();
		
			// When the inspect response has no id, only the bare element with its id is stored,
			// because the put at the end runs in both branches.
			if (responseCont.getId() != null) {
				String restartPolicyName = null;
				Integer restartCount = null;
				Integer restartMaxCount = null;
				Integer exitCode = null;
				
				restartPolicyName = responseCont.getHostConfig().getRestartPolicy().getName();
				restartMaxCount = responseCont.getHostConfig().getRestartPolicy().getMaximumRetryCount();
				restartCount = responseCont.getRestartCount();
				exitCode = responseCont.getState().getExitCode();
				
				
				if (restartPolicyName != null && !restartPolicyName.isEmpty()) {
					cont.setCustomAttribute("restartPolicyName", restartPolicyName);
				}
				// Restart count and maximum retry count are recorded only when the policy name is
				// not "no"; for policy "always" with 3 restarts, both attributes are set.
				if (!restartPolicyName.equals("no") && restartCount != null) {
					cont.setCustomAttribute("restartCount", restartCount);
				}
				if (!restartPolicyName.equals("no") && restartMaxCount != null) {
					cont.setCustomAttribute("maxRetryCount", restartMaxCount);
				}
				if (container.getCommand() != null && !container.getCommand().isEmpty()) {
					cont.setCustomAttribute("command", container.getCommand());
				}
				if (container.getImage() != null && !container.getImage().isEmpty()) {
					cont.setCustomAttribute("image", container.getImage());
				}
				if (responseCont.getImageId() != null && !responseCont.getImageId().isEmpty()) {
					cont.setCustomAttribute("imageID", responseCont.getImageId());
				}
				if (exitCode != null) {
					cont.setCustomAttribute("exitCode", exitCode);
				}
				
				// Links the container to the first engine in the map.
				cont.assocAddServiceAvailableToElementServiceProvided(engine.entrySet().iterator().next().getValue());
				
				String containerName = responseCont.getName();
				String status = responseCont.getState().getStatus();
			
				// container names are reported with a leading "/"
				String result = containerName.replace("/", "");
				// For example, "/web" becomes "web". replace removes every "/", not only the
				// leading one.
				if (result != null && !result.isEmpty()) {
					cont.setName(result); 
				}  
				if (status != null && !status.isEmpty()) {
					cont.setCustomAttribute("status", status);
				}	
				
				
				// Both OOM flags are stored only when true, so a missing attribute means false or
				// not reported.
				if (Boolean.TRUE.equals(responseCont.getHostConfig().getOomKillDisable())) {
					cont.setCustomAttribute("oomKillDisable", responseCont.getHostConfig().getOomKillDisable());			
				}
				if (Boolean.TRUE.equals(responseCont.getState().getOOMKilled())) {
					cont.setCustomAttribute("oomKilled", responseCont.getState().getOOMKilled());				
				}
				
				if (responseCont.getHostConfig().getMemory() != null) {
					cont.setCustomAttribute("memoryLimit", responseCont.getHostConfig().getMemory());		
				}
				if (responseCont.getHostConfig().getCpuPeriod() !=null) {
					cont.setCustomAttribute("cpuPeriod", responseCont.getHostConfig().getCpuPeriod());	
				}
				if (responseCont.getHostConfig().getCpuQuota() !=null) {
					cont.setCustomAttribute("cpuQuota", responseCont.getHostConfig().getCpuQuota());	
				}
				
				// Any exception while reading the mounts, such as a null mount list, is logged and
				// the container keeps no mountName.
				try {
					for (int i = 0; i < responseCont.getMounts().size(); i++) {
						if (responseCont.getMounts().iterator().next().getName() != null && 
								!responseCont.getMounts().iterator().next().getName().isEmpty()) {
							cont.setCustomAttribute("mountName", responseCont.getMounts().iterator().next().getName());	
						}
					}
				} catch(Exception e) {
					log.debug("Could not assosiate container " + responseCont.getName() + " to volume.");
					
				}
				
				
				String finished = responseCont.getState().getFinishedAt();
				String started = responseCont.getState().getStartedAt();
				String created = responseCont.getCreated();
				Date fin = null;
				Date st = null;
				Date cr = null;
				// The default zone's id is read here and its offset is added to each parsed time
				// below.
				String dockerTimeZone = Calendar.getInstance().getTimeZone().getID();
				// The pattern has no fraction or zone. SimpleDateFormat.parse reads only the
				// leading part it matches, so a value ending "T10:15:30.123Z" parses as 10:15:30
				// in the local zone. At UTC+2 that is 08:15:30 UTC; adding the 2-hour offset gives
				// 10:15:30 UTC.
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				//parse to local time
				Date finN = null;
				Date stN = null;
				Date crN = null;
				// All three parses share one try, so if finished fails to parse, started and
				// created stay null and none of the three attributes is set.
				try {
					fin = formatter.parse(finished);
					st = formatter.parse(started);
					cr = formatter.parse(created);
					finN = new Date(fin.getTime() + TimeZone.getTimeZone(dockerTimeZone).getOffset(fin.getTime()));
					stN = new Date(st.getTime() + TimeZone.getTimeZone(dockerTimeZone).getOffset(st.getTime()));
					crN = new Date(cr.getTime() + TimeZone.getTimeZone(dockerTimeZone).getOffset(cr.getTime()));
				} catch (Exception e) {
					log.debug("Parsing date for containers failed: ", e);
				}if (!finished.startsWith("00") && fin != null) {
					cont.setCustomAttribute("finishedAt", finN);
				}
				if (st != null) {
					cont.setCustomAttribute("startedAt", stN);	
				}
				if (cr != null) {
					cont.setCustomAttribute("created", crN);
				}
			
				String[] envAll = responseCont.getConfig().getEnv();
				if (envAll != null) {
					for (String env: envAll) {
						try {
							// The key is the text before the first "=", and split with limit 2
							// keeps later "=" in the value: "OPTS=-Da=b" gives key "OPTS" and
							// value "-Da=b". A bare "KEY" has no second part and throws, which is
							// caught; "KEY=" gives an empty value and is skipped.
							String key = env.split("=")[0].trim();
							String value = env.split("=", 2)[1].trim();
							if (!key.isEmpty() && !value.isEmpty()) {
								cont.setCustomAttribute("env_" + key, value); 
							}
						} catch (Exception e) {
							log.debug("Could not parse environment variables for the " + responseCont.getName() + " container");
						}	
					}				
				}
				
				// Labels come from the list entry, not the inspect response; labels with null or
				// empty values are skipped.
				Set<Entry<String, String>> labels = container.getLabels().entrySet();
				for(Entry<String, String> label: labels) {
					if (label.getValue() != null && !label.getValue().isEmpty()) {
						cont.setCustomAttribute("label_" + label.getKey(), label.getValue());
					}
				}
				
				for (Entry<String, SoftwareFeature> image : images.entrySet()) {
					// Image elements are keyed by the inspect id, which is matched here against
					// the container's image id.
					if (image.getKey().equals(responseCont.getImageId())) {
						cont.assocAddApplicationSystemSoftwareFeaturePartComponent(image.getValue());
					}
				}
			} else {
				log.debug("Could not inspect container: " + container.getId());
			}
			this.containers.put(container.getId(), cont);
		}
	}
	
	
	public void translateImage(DockerClient dockerClient, ModelInstance model) {
		// Needs the engine map filled by translateInfo. Fills the images map that
		// translateContainer later reads.
		List<Image> images = dockerClient.listImagesCmd().withShowAll(true).exec();
		
		for(Image image: images) {
			if (image.getId() == null) {
				log.warn("Image without id");
				// As with containers, the first image without an id ends the loop for all
				// remaining images.
				break;
			}
			
			SoftwareFeature img = new SoftwareFeature(model);
			img.setElementName("DockerImage");
			img.setInstanceID(image.getId());
			img.assocAddServiceAvailableToElementServiceProvided(engine.entrySet().iterator().next().getValue());
					
			// This inspection is not caught, so a failure here propagates to call, which reports
			// the probe as failed.
			InspectImageResponse responseIm = dockerClient.inspectImageCmd(image.getId()).exec();
			
			try {
				// Same parsing and offset shift as the container timestamps; on a parse failure
				// the image gets no created attribute.
				String created = responseIm.getCreated();
				String dockerImTimeZone = Calendar.getInstance().getTimeZone().getID();
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				Date creN = formatter.parse(created);
				//parse to local time
				Date creLocal = new Date(creN.getTime() + TimeZone.getTimeZone(dockerImTimeZone).getOffset(creN.getTime()));
				
				if (creLocal != null) {
					img.setCustomAttribute("created", creLocal);
				}
			} catch (Exception e) {
				log.debug("Parsing date for images failed: ", e);
			}
			Long size = responseIm.getSize();
			Long virtualSize = responseIm.getVirtualSize();
			String dockerVersion = responseIm.getDockerVersion();
			
			if (size != null) {
				img.setCustomAttribute("size", size);
			}
			if (virtualSize != null) {
				img.setCustomAttribute("virtualSize", virtualSize);
			}
			if (dockerVersion != null && !dockerVersion.isEmpty()) {
				img.setCustomAttribute("dockerVersion", dockerVersion);
			}
					
			if (responseIm.getRepoTags() != null && !responseIm.getRepoTags().isEmpty()) {
				// Tags "repo:1.0" and "repo:latest" become "repo:1.0, repo:latest"; the name is
				// the first tag, "repo:1.0".
				String tagList = responseIm.getRepoTags().toString();
			    String printString = tagList.replace("[", "").replace("]", "").trim();
			    if (!printString.isEmpty() && printString != null) {
			    	try {
				    	// the first repo tag is used as the image name
				    	String fullImName = printString.split(",")[0].trim();
				    	if (fullImName != null && !fullImName.isEmpty()) {
				    		img.setName(fullImName);
					    }
					    if (printString != null && !printString.isEmpty()) {
					    	img.setCustomAttribute("repoTags", printString);
					    } else {
						log.debug("Image without name: " + image.getId());
					    }
			    	} catch(Exception e) {
			    		log.debug("Image without repo tags : " + image.getId());
			    }}		
			}
			
			if (responseIm.getAuthor() != null && !responseIm.getAuthor().isEmpty()) {
				img.setCustomAttribute("author", responseIm.getAuthor());
			}
			
			try {
				String parent = responseIm.getParent();
				if(parent != null && !parent.isEmpty()) {
					img.setCustomAttribute("parent", parent);
				}
			} catch(Exception e) {
			}
			
			String[] envAll = responseIm.getConfig().getEnv();
			if (envAll != null) {
				for (String env: envAll) {
					try {
						// Same KEY=VALUE splitting as for container environment variables.
						String key = env.split("=")[0].trim();
						String value = env.split("=", 2)[1].trim();
						if (!key.isEmpty() && !value.isEmpty()) {
							img.setCustomAttribute("env_" + key, value); 
						}
					} catch (Exception e) {
						log.debug("Could not parse environment variables for the image " + image.getId());
					}
				}				
			}
			
			try {
				// Labels with null or empty values, or an empty key, are skipped. A null label map
				// throws and is only logged.
				Set<Entry<String, String>> labels = responseIm.getConfig().getLabels().entrySet();
				
				for(Entry<String, String> label: labels) {
					if (label.getValue() != null && !label.getKey().isEmpty() && !label.getValue().isEmpty()) {
						img.setCustomAttribute("label_" + label.getKey(), label.getValue());
					}
				}
			} catch (Exception e) {
				log.debug("Could not parse labes for the image " + image.getId());
			}
			
			// Stored under the inspect id, which is the key translateContainer compares against.
			this.images.put(responseIm.getId(), img);
		}
	}
	
	
	public void translateVolume(DockerClient dockerClient, ModelInstance model) {
	
		try {
			List<InspectVolumeResponse> volumes = dockerClient.listVolumesCmd().exec().getVolumes();
				if (volumes != null) {
					for (InspectVolumeResponse volume: volumes) {
					// For a volume named "data" on engine "E1", the check id is
					// "dockerMount.data.E1" and the stored id is "dockerVolume.data.E1".
					String id = "dockerMount." + volume.getName() + "." 
						+ engine.entrySet().iterator().next().getKey();
					String volumeId = "dockerVolume." + volume.getName() + "." 
							+ engine.entrySet().iterator().next().getKey();
					// Volumes with a null or empty name are skipped.
					if (!instIds.contains(id) && volume.getName() != null && !volume.getName().isEmpty()) {
						FileSystem mount = new FileSystem(model);
						mount.setInstanceID(volumeId);
						mount.setElementName("DockerVolume");
						
						try {
							if (volume.getName() != null && !volume.getName().isEmpty()) {
								mount.setName(volume.getName());
							}
							String mpoint = volume.getMountpoint();
							String driver = volume.getDriver(); 
							if (mpoint != null && !mpoint.isEmpty()) {
								mount.setCustomAttribute("mountpoint", mpoint);
							}
							if (driver != null && !driver.isEmpty()) {
								mount.setCustomAttribute("driver", driver);
							}
						}catch (Exception e) {
						}
							
							// Each stored volume is linked to the first engine.
							mount.assocAddServiceAvailableToElementServiceProvided(engine.entrySet().iterator().next().getValue());		
							this.volumes.put(volumeId, mount);
						}
					}
				} 
			}
		catch (Exception e) {
			log.debug("Could not translate volume ", e);
		}	
	}
	
	
	public void translateNetwork(DockerClient dockerClient, ModelInstance model) {
		// Needs the engine map and the containers map filled earlier, because attached containers
		// are looked up by id.
		List<com.github.dockerjava.api.model.Network> networks = dockerClient.listNetworksCmd().exec();
		
		for(com.github.dockerjava.api.model.Network network: networks) {	
			
			Network net = new Network(model);
			net.setInstanceID(network.getId());
			net.setElementName("DockerNetwork");
			
			if (network.getName() != null && !network.getName().isEmpty()) {
				net.setName(network.getName());
			}		
			String scope = network.getScope();
			if (scope != null && !scope.isEmpty()) {
				net.setCustomAttribute("scope", scope);
			}
			net.assocAddServiceAvailableToElementServiceProvided(engine.entrySet().iterator().next().getValue());
			
			try {
				// Only the first IPAM config is read; an empty config list throws
				// NoSuchElementException, which is caught and leaves the network without gateway
				// and subnet.
				String gateway = network.getIpam().getConfig().iterator().next().getGateway();
				String subnet = network.getIpam().getConfig().iterator().next().getSubnet();
				
				if (gateway != null && !gateway.isEmpty()) {
					net.setCustomAttribute("gateway", network.getIpam().getConfig().iterator().next().getGateway());
				}
				if (subnet != null && !subnet.isEmpty()) {
					net.setCustomAttribute("subnet", network.getIpam().getConfig().iterator().next().getSubnet());
				}
			} catch(Exception e) {
				log.debug("Could not set gateway and subnet for:" + network.getName());
			}
			
		
			try {
				// A fresh inspection lists the network's attached containers keyed by container
				// id. The addresses are stored on the container element, and the container is
				// linked to this network.
				Set<Entry<String, ContainerNetworkConfig>>	containerNetworkConfigs = dockerClient.inspectNetworkCmd().
						withNetworkId(network.getId()).exec().getContainers().entrySet();		
				
				for (Entry<String, ContainerNetworkConfig> en: containerNetworkConfigs) {
					
					ContainerNetworkConfig val = en.getValue();
					ApplicationSystem cont = containers.get(en.getKey());
						
					if (val.getIpv4Address() != null && !val.getIpv4Address().isEmpty()) {
						cont.setCustomAttribute("ipAddress", val.getIpv4Address());
					}
					if (val.getMacAddress() != null && !val.getMacAddress().isEmpty()) {
						cont.setCustomAttribute("macAddress", val.getMacAddress());
					}
					cont.assocAddSystemComponentPartComponent(net);
				}
			}catch (Exception e) {
				log.debug("Could not assosiate network " + network.getName() + " with container ", e);
			}
			
			// Unlike containers and images, empty label values are kept; only null values are
			// skipped.
			Set<Entry<String, String>> labels = network.getLabels().entrySet();
			for(Entry<String, String> label: labels) {
				if (label.getValue() != null) {
					net.setCustomAttribute("label_" + label.getKey(), label.getValue());
				}
			}
			
			String driver = network.getDriver();
			// The driver is skipped when it is empty or the literal text "null".
			if (!driver.equals("null") && !driver.isEmpty()) {
				net.setCustomAttribute("driver", driver);
			}
			
			this.networks.put(network.getId(), net);
	}}
	
	
	@Override
	public CredentialTestResult testCredential(Credential credential, Target target) {
		
		if (!(credential instanceof UserCredential) && !(credential instanceof NoCredential)) {
			return new CredentialTestResult(Result.WRONG_TYPE,            
					  "Expected credentials of type UserCredential or NoCredential");
		}
		Option option = getOption(credential, OptionDef.PORT);
		if (option.getValue() == null)
		    return new CredentialTestResult(Result.FAILED, "No port option");
		return connect(target.getAddress(), (int)option.getValue(), 
				Arrays.asList(credential)).getKey();
	}
	

	@Override
	public ProbeResult call() throws Exception {
		
		DockerCache cache; 
		// Runs one discovery pass: load or connect, fetch through the caching client, translate,
		// close, then save the cache.
		progress(0);
		log.debug("Docker probe started.");
		
		boolean isDiscovered = true;
		DockerCmdExecFactory dockerCmdExecFactory = null;
		DockerClient dockerClient = null;
		ModelInstance instmod = new ModelInstanceImpl();
		
		//CACHE SETUP
		cache = 
			loadCache(DockerCache.class, null);
		
		// with a saved cache no connection is made: its CachingFilter answers the client's requests
		Entry<ProbeResult, DockerClientConfig> fetchConfig = new AbstractMap.SimpleEntry<>(null,
				genClientConfig(getTarget().getAddress(), 2375, new NoCredential()));
		if (cache == null) {
			// A non-null key is a failure result and is returned at once, before any client is
			// built or any cache is saved.
			fetchConfig = connect();
			if (fetchConfig.getKey() != null) {
				return fetchConfig.getKey();
			}
				
		    cache = new DockerCache();
		}
		    
		// Timeouts are in milliseconds. The response filter records each response into the cache
		// as the requests below run.
		dockerCmdExecFactory = new JerseyDockerCmdExecFactory()
				.withClientResponseFilters(new CachingFilter(cache))
				.withReadTimeout(5000)
				.withConnectTimeout(3000)
				.withMaxTotalConnections(100)
				.withMaxPerRouteConnections(10);
		
		try { 
			dockerClient = DockerClientBuilder.getInstance(fetchConfig.getValue())
				.withDockerCmdExecFactory(dockerCmdExecFactory)
				.build();
			
			try {
				// The translate order matters because each later step reads maps filled by earlier
				// ones.
				doFetch(dockerClient); //fill cache 
				if (dockerClient != null) {
					translateInfo(dockerClient, instmod);	
					translateImage(dockerClient, instmod);
					translateContainer(dockerClient, instmod);
					translateVolume(dockerClient, instmod);
					translateNetwork(dockerClient, instmod);
					log.debug("Translate finished");
				}
			} catch (Exception te) {
				log.warn("Translate failed: ", te);
				// A failure anywhere in fetch or translation drops the whole model, not just the
				// step that failed.
				isDiscovered = false;						
			}
			finally {
				dockerClient.close();
			}	
		} finally {
			dockerCmdExecFactory.close();
		}
	
		// The cache is saved even after a failed translation, so the next run can reuse whatever
		// responses were recorded.
		saveCache(cache, null);
		if (!isDiscovered) {
			return new ProbeResult(Status.FAILED, "Docker data not translated");
		}
		log.debug("Docker properties detected. Containers: " + containers.size() + ", images: " + images.size() + ", volumes: " + volumes.size() + ", networks: " + networks.size() + ".");
		progress(100);
		return new ProbeResult(instmod);	
	}
	
		private Entry<ProbeResult, DockerClientConfig> connect() throws IOException {
			// Tries UserCredentials first, then NoCredentials, and stops at the first that
			// connects. The result pair holds either a failure ProbeResult or a working config.
			List<Credential> credentials = new ArrayList<Credential>();
			Entry<CredentialTestResult, DockerClientConfig> fetchConfig = null;
			
			Collection<UserCredential> userCredentials =  getCredentials(UserCredential.class); 
			for (UserCredential cred: userCredentials) {
					credentials.add(cred);
			}
			Collection<NoCredential> noCredentials = getCredentials(NoCredential.class);
			for (NoCredential cred: noCredentials) {
					credentials.add(cred);
			}
				
			// The port is not reset between credentials, so a port set by one credential stays in
			// effect for later ones that have none: a credential with port 2376 followed by one
			// without a port option tries both on 2376.
			int port = 2375; 
			
			for (Credential cred: credentials) {
				
				if (getOption(cred, OptionDef.PORT).getValue() != null) {
					port = (Integer) getOption(cred, OptionDef.PORT).getValue();
				}
				fetchConfig = 
						connect(getTarget().getAddress(), port, Arrays.asList(cred));
				if (fetchConfig.getKey().getResult() == Result.OK) {
					break;
				}
			} 
			// A null fetchConfig means no credentials of either type were found.
			if (fetchConfig == null) {
				return new AbstractMap.SimpleEntry<>(new ProbeResult(Status.NO_VALID_CREDENTIALS, 
						"Expected credentials of type UserCredential or NoCredential"), null);
			}
			if (fetchConfig.getKey().getResult() != null
					&& fetchConfig.getKey().getResult() == Result.OK) {
				return new AbstractMap.SimpleEntry<>(null, fetchConfig.getValue());
				} 
			
			// Otherwise the last credential's failure is mapped to a probe status.
			return new AbstractMap.SimpleEntry<>(convert(fetchConfig.getKey()), null);
		}	
	
		private Entry<CredentialTestResult, DockerClientConfig> connect(String ip, int port, List<Credential> credentials) {
			
			CredentialTestResult credTestResult = null;
			DockerClientConfig config = null;
		 
		for (Credential credential: credentials) {
			
			try (DockerCmdExecFactory dockerCmdExecFactory = new JerseyDockerCmdExecFactory()
							 .withReadTimeout(5000)
							 .withConnectTimeout(3000)
							 .withMaxTotalConnections(10)
							 .withMaxPerRouteConnections(10)) {			
		            				 
				try {
					config = genClientConfig(ip, port, credential);
					try (DockerClient dockerClient = DockerClientBuilder.getInstance(config).withDockerCmdExecFactory(dockerCmdExecFactory).build()) {
						String version = dockerClient.infoCmd().exec().getServerVersion();
						credTestResult = new CredentialTestResult(Result.OK, "Connect successful: "
								+ version);
						return new AbstractMap.SimpleEntry<>(credTestResult, config);
					}
				}catch (ProcessingException e) {
					// timeouts and refused connections end the search; other failures try the next credential
					if (e.getCause() instanceof SocketTimeoutException) {
						credTestResult = new CredentialTestResult(Result.NO_ANSWER, e.getCause().getMessage());		
						break;		
					}
					if (e.getCause() instanceof HttpHostConnectException) {
						credTestResult = new CredentialTestResult(Result.CONNECTION_REFUSED, e.getCause().getMessage());
						break;
					}
					// A connect timeout and an unknown host record a result but let the loop go on
					// to the next credential.
					if (e.getCause() instanceof ConnectTimeoutException) {
						credTestResult = new CredentialTestResult(Result.NO_ANSWER, e.getCause().getMessage());
					} else if (e.getCause() instanceof UnknownHostException) {
						credTestResult = new CredentialTestResult(Result.UNKNOWN_HOST, e.getCause().getMessage());
					} else {
						credTestResult = new CredentialTestResult(Result.ERROR, null, e);
					}
				}catch (UnauthorizedException e) {
					credTestResult = new CredentialTestResult(Result.ACCESS_DENIED, e.getMessage());
				} catch (UnknownHostException e) {
					credTestResult = new CredentialTestResult(Result.UNKNOWN_HOST, e.getMessage());
				}
				catch (Exception e) {
					e.printStackTrace();
					credTestResult = new CredentialTestResult(Result.ERROR, null, e);
				}
			} catch (IOException ioe) {
				//continue, other creds
			}
		}
		
		return new AbstractMap.SimpleEntry<>(credTestResult, null);
		}
	
		
		private ProbeResult convert(CredentialTestResult credResult) {
			// UNKNOWN_HOST and NO_ANSWER both map to NO_RESPONSE; WRONG_TYPE and ACCESS_DENIED
			// both map to NO_VALID_CREDENTIALS; every other result maps to FAILED. The message is
			// carried over.
			ProbeResult.Status status = null;
			switch (credResult.getResult()) {
			case WRONG_TYPE:
				status = ProbeResult.Status.NO_VALID_CREDENTIALS;
		   	break;
			case UNKNOWN_HOST:
				status = ProbeResult.Status.NO_RESPONSE;
		    	break;
			case NO_ANSWER:
				status = ProbeResult.Status.NO_RESPONSE;
				break;
			case CONNECTION_REFUSED:
				status = ProbeResult.Status.CONNECTION_REFUSED;
				break;
			case ACCESS_DENIED:
				status = ProbeResult.Status.NO_VALID_CREDENTIALS;
				break;
			default:
				status = ProbeResult.Status.FAILED;
			}
			return new ProbeResult(status, credResult.getMessage());
		}
	
		
		private DockerClientConfig genClientConfig(String ip, int port, Credential credential)  {
			Boolean isSsl = false;
			String certificatePath = null;
			
			
			DefaultDockerClientConfig.Builder b = DefaultDockerClientConfig.createDefaultConfigBuilder()
					.withDockerHost("tcp://" + ip + ":" + port);
				
			if (credential instanceof UserCredential) {
				// A UserCredential's username and password go into the registry fields of the
				// client config.
				UserCredential cred = (UserCredential)credential;
				b = b.withRegistryPassword(cred.getPassword())
				.withRegistryUsername(cred.getUsername());
			}
			else {
				if (isSsl) {
					
					if (verifyCertificatesExist(certificatePath)) {
						b = b.withDockerTlsVerify(true)
						.withDockerCertPath(certificatePath);
					}
					else {
						log.debug("The needed cert does not exist in the path provided.");
					}
				}
			}		
			return b.build();
		}
	
		
		public static boolean verifyCertificatesExist(String certPath) {
			// Returns true only when ca.pem, cert.pem and key.pem all exist under certPath; &=
			// checks every file. With a null certPath, File treats each name as relative to the
			// working directory.
			String[] resources = {"ca.pem", "cert.pem", "key.pem"};
			boolean result = true;
			for (String resource : resources) {
				File toCheck = new File(certPath, resource);
				result &= toCheck.exists();
			}
			return result;
	}
}
