package com.solrotix.marcus.locator.registry;

import com.solrotix.marcus.agent.AgentFactoryMBean;
import com.solrotix.marcus.devices.AudioVideoDevice;
import com.solrotix.marcus.devices.DeviceHost;
import com.solrotix.marcus.devices.MediaStorageDevice;
import com.solrotix.marcus.devices.TunableAudioVideoDevice;
import com.solrotix.marcus.locator.MalformedQueryExpressionException;
import com.solrotix.marcus.locator.MalformedResourceNameException;
import com.solrotix.marcus.locator.NameNotFoundException;
import com.solrotix.marcus.locator.Resource;
import com.solrotix.marcus.locator.ResourceImpl;
import com.solrotix.marcus.locator.ResourceName;
import com.solrotix.marcus.locator.ResourceReference;
import com.solrotix.marcus.media.MediaPortal;
import com.solrotix.marcus.media.movement.DestinationTransferPortal;
import com.solrotix.marcus.media.movement.SourceTransferPortal;
import com.solrotix.marcus.media.movement.TransferPortal;
import com.solrotix.marcus.media.movement.TransferPortalException;
import com.solrotix.marcus.media.streaming.MediaStreamPortal;
import com.solrotix.marcus.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.management.ObjectName;

import org.jboss.deployment.DeploymentException;
import org.jboss.mx.util.MBeanProxy;
import org.jboss.mx.util.MBeanProxyCreationException;
import org.jboss.system.ServiceControllerMBean;
import org.jboss.system.ServiceMBeanSupport;
import org.w3c.dom.Element;

/**
 * Base for providers deployed as JBoss services. Subclasses name the portal interfaces, and each
 * portal is reached through a lazily created MBeanProxy on this service's MBean server.
 */
public abstract class AbstractProviderService<M extends MediaPortal, T extends SourceTransferPortal & DestinationTransferPortal, S extends MediaStreamPortal>
        extends ServiceMBeanSupport
        implements Provider, AbstractProviderServiceMBean {

    public static final String NAME_PROP = "name";
    public static final String RPD_PROP = "device";
    public static final String DEVICE_HOST_PROP = "host";

    protected ObjectName ingestAgentFactoryName;

    private ResourceImpl resourceInfo;
    private ResourceName resourceName;
    protected HashMap<String, ResourceName> taskFactories = new HashMap<String, ResourceName>();

    private M mediaPortal;
    private T transferPortal;
    private ObjectName mediaPortalName;
    private ObjectName transferPortalName;
    private ObjectName providerRegistryName;
    protected List<ObjectName> startedServices = new ArrayList<ObjectName>();

    protected ServiceControllerMBean serviceController = null;

    private ObjectName storageDeviceQueryPattern;
    private ObjectName deviceHostQueryPattern;
    private ObjectName recordPlayDeviceQueryPattern;
    private ProviderRegistry providerRegistry;
    private S mediaStreamPortal;
    private ObjectName mediaStreamPortalName;


    //
    //
    // Provider-related operations.
    //
    //

    /**
     * Returns the ancestors of the specified resource, root first.
     */
    @SuppressWarnings("unchecked")
    public Collection<Resource> ancestors(ResourceName name)
            throws NameNotFoundException, RegistrationException {

        // get the parent.
        LinkedList<Resource> list = new LinkedList<Resource>();
        // Walks upward until parent() returns null. Each parent is put at the head of the list, so
        // the root ends up first and the starting name is not included. Example: for c under b
        // under a, the result is [a, b].
        Resource parent;
        ResourceName nextName = name;
        while ((parent = parent(nextName)) != null) {
            list.addFirst(parent);
            nextName = parent.getResourceName();
        }

        return list;
    }

    public Collection<Resource> children(ResourceName parent)
            throws NameNotFoundException, RegistrationException {

        // get the service names associated with this service.
        return children(parent, null);
    }

    /**
     * A name without its own display name falls back to the looked-up resource. If the lookup
     * fails, the failure is only logged and the name's own null or empty value is returned.
     */
    public String getDisplayName(ResourceName name) {

        // fall back to the resource's own display name if the name has none.
        String displayName = name.getDisplayName();
        if ((displayName == null) || (displayName.length() == 0)) {
            try {
                displayName = lookup(name).getDisplayName();
            } catch (Exception ex) {
                log.warn(ex.getMessage(), ex);
            }
        }

        return displayName;
    }

    public ObjectName getIngestAgentFactoryName() {
        return ingestAgentFactoryName;
    }

    /**
     * Returns the MediaPortal object name for this provider.
     */
    public ObjectName getMediaPortalName() {
        return mediaPortalName;
    }

    /**
     * Returns the MediaPortal interface for this provider.
     */
    public M getMediaPortal() {

        // return the media bridge.
        return mediaPortal();
    }

    /**
     * Returns TransferPortal for the specified resource.
     *
     * @throws RegistrationException
     * @throws NameNotFoundException
     */
    public T getTransferPortal(ResourceName destinationContainer)
            throws RegistrationException, NameNotFoundException {

        // return the transfer portal.
        return transferPortal();
    }

    /**
     * T is both a source and a destination portal, so the one proxy serves both roles. The
     * resource names play no part in choosing it.
     */
    public SourceTransferPortal getSourceTransferPortal(ResourceName sourceItem, ResourceName destinationContainer)
            throws RegistrationException, NameNotFoundException, TransferPortalException {

        // return the source transfer portal.
        return getTransferPortal(sourceItem);
    }

    public DestinationTransferPortal getDestinationTransferPortal(ResourceName sourceItem, ResourceName destinationContainer)
            throws RegistrationException, NameNotFoundException, TransferPortalException {

        // return the destination transfer portal.
        return getTransferPortal(destinationContainer);
    }

    /**
     * Returns a list of TransferPortals available for this provider.
     */
    public Collection<T> listTransferPortals() {

        // create the transfer list.
        // Always holds exactly one element, which is null when the proxy could not be created.
        ArrayList<T> list = new ArrayList<T>();

        // return the list.
        list.add(transferPortal());
        return list;
    }


    /**
     * Returns MediaStreamPortal for the specified resource.
     *
     * @throws RegistrationException
     * @throws NameNotFoundException
     */
    public S getMediaStreamPortal(ResourceName asset)
            throws RegistrationException, NameNotFoundException {

        // return the stream service.
        return mediaStreamPortal();
    }

    public Collection<S> listMediaStreamPortals() {

        // create the stream portal list.
        ArrayList<S> list = new ArrayList<S>();

        // return the list.
        list.add(mediaStreamPortal());
        return list;
    }


    public String getProviderName() {
        return getResourceName().getProviderName();
    }

    public ResourceName getProviderNameQuery() {
        return getResourceName().getProviderQueryPattern();
    }

    /**
     * Built once and cached. While creation keeps failing, this stays null and every call tries
     * again.
     */
    public ResourceName getResourceName() {

        // check if name has been created.
        if (resourceName == null) {
            Hashtable properties;
            try {

                // get the service name.
                ObjectName serviceName = getServiceName();

                // create the resource name.
                String domain = serviceName.getDomain();
                // The resource name takes the domain and key properties of this service's JMX
                // name.
                properties = serviceName.getKeyPropertyList();

                // make sure "name" property is set.
                Object name = properties.get(NAME_PROP);
                // When there is no "name" key, the display name is used; ResourceName encodes it.
                if (name == null) {
                    properties.put(NAME_PROP, getDisplayName());
                }

                // create the resource name.
                resourceName = new ResourceName(domain, properties);
            } catch (MalformedResourceNameException e) {

                // couldn't create the resource name using the service name properties
                // so create a name with the service type of "Provider".
                // The retry re-reads the bare key properties, so any "name" added above is not
                // carried over. Only "type" is forced to "Provider".
                ObjectName serviceName = getServiceName();
                properties = serviceName.getKeyPropertyList();
                properties.put("type", "Provider");
                try {
                    resourceName = new ResourceName(serviceName.getDomain(), properties);
                } catch (MalformedResourceNameException ex) {
                    log.warn(ex.getMessage(), ex);
                }
            }
        }

        return resourceName;
    }

    public String getShortDisplayName(ResourceName name)
            throws NameNotFoundException, RegistrationException {

        // lookup the target object.
        ResourceReference reference = lookup(name);

        // return the short display name.
        return reference.getShortDisplayName();
    }


    /**
     * Returns the TransferPortal object name for this provider.
     */
    public ObjectName getTransferPortalName() {
        return transferPortalName;
    }


    /**
     * Returns the MediaStreamPortal object name for this provider.
     */
    public ObjectName getMediaStreamPortalName() {
        return mediaStreamPortalName;
    }

    /**
     * Returns the type of this object.
     */
    public int getType() {

        return ResourceName.TYPE_PROVIDER;
    }

    /**
     * Returns true if the specified object name exists.
     *
     * @param pattern
     */
    public boolean has(ResourceName pattern) {

        // return true/false if container has item.
        return has(null, pattern);
    }

    /**
     * Returns true if the specified object name exists.
     *
     * @param parent
     * @param pattern
     */
    public boolean has(ResourceName parent, ResourceName pattern) {

        // get the children.
        try {

            // get the immediate children of the specified parent object.
            Collection<Resource> children = children(parent);

            // iterate over the children if not found in the immediate
            // list of children.
            for (Resource resource : children) {
                // Depth-first: a node's own subtree is searched before its later siblings. A
                // failure listing one subtree makes that branch count as not found. A null pattern
                // also ends up false.
                if (pattern.apply(resource.getResourceName())) {
                    return true;
                } else if (has(resource.getResourceName(), pattern)) {
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        }

        // not found.
        return false;
    }

    public boolean isAggregateProvider() {
        return false;
    }

    public boolean isRegistered(ResourceName name) {

        // return true if get resource does not throw an exception.
        try {
            // Lookup throws rather than returning null, so any successful lookup counts as
            // registered.
            return (lookup(name) != null);
        } catch (Exception ex) {
            return false;
        }
    }

    public ResourceReference lookup(ResourceName name)
            throws NameNotFoundException, RegistrationException {

        // verify resource name.
        ResourceReference resource = null;
        // The pattern check and the switch below both dereference the name, so null is turned away
        // first.
        if (name == null) {
            throw new NameNotFoundException("Name cannot be null");
        }

        // create the resource object for the specified name.
        ResourceReference object = null;
        int type = name.getType();

        // check if resource name is a pattern.
        if (name.isPattern()) {

            // you can only create a pattern for the default type.  Also, do
            // not allow the resource name to be a domain pattern.
            if (name.isPropertyPattern() && type != ResourceName.TYPE_QUERY_PATTERN) {
                throw new NameNotFoundException("Name \"" + name + "\" cannot be a typed pattern");
            } else if (name.isDomainPattern()) {
                throw new NameNotFoundException("Name \"" + name + "\" cannot be a domain pattern");
            }
        }

        // create the corresponding resource object.
        try {

            // get the target object using a codebase-specific instance.
            switch (type) {

                // Types not listed here leave object null and end in NameNotFoundException.
                case ResourceName.TYPE_QUERY_PATTERN:
                case ResourceName.TYPE_PROVIDER:
                    object = this;
                    break;
                case ResourceName.TYPE_MEDIA_PORTAL:
                    object = getMediaPortal();
                    break;
                case ResourceName.TYPE_STORAGE_DEVICE:
                    object = (ResourceReference) MBeanProxy.get(MediaStorageDevice.class, name.toObjectName(), getServer());
                    break;
                case ResourceName.TYPE_DEVICE_HOST:
                    object = (ResourceReference) MBeanProxy.get(DeviceHost.class, name.toObjectName(), getServer());
                    break;
                case ResourceName.TYPE_AUDIO_VIDEO_DEVICE:
                    AudioVideoDevice avDevice = (AudioVideoDevice) MBeanProxy.get(AudioVideoDevice.class, name.toObjectName(), getServer());
                    // Tunable devices are re-proxied with the tunable interface so callers can
                    // cast to TunableAudioVideoDevice.
                    if (avDevice.isTunable()) {
                        object = (TunableAudioVideoDevice) MBeanProxy.get(TunableAudioVideoDevice.class, name.toObjectName(), getServer());
                    } else {
                        object = avDevice;
                    }
                    break;

                case ResourceName.TYPE_TRANSFER_PORTAL:
                    object = (ResourceReference) MBeanProxy.get(TransferPortal.class, name.toObjectName(), getServer());
                    break;

                case ResourceName.TYPE_AGENT_FACTORY:

                    // make sure the task type was specified.
                    // The task key selects the factory from taskFactories. An unregistered task
                    // gives a null factory name, and the failure that follows surfaces as
                    // NameNotFoundException.
                    String task = name.getKeyProperty(TASK_PROP);
                    if (task != null) {
                        ResourceName factoryName = taskFactories.get(task);
                        object = (ResourceReference) MBeanProxy.get(AgentFactoryMBean.class, factoryName.toObjectName(), getServer());
                    } else {
                        throw new RegistrationException("\"" + TASK_PROP + "\" not specified for for task name.");
                    }
                    break;
            }

            // throw exception if not resource object.
            if (object == null) {
                throw new NameNotFoundException("Could not find resource for \"" + name + "\".");
            }

            // assign the resource proxy object.
            resource = object;
        } catch (RegistrationException ex) {
            throw ex;
        } catch (Exception e) {
            throw new NameNotFoundException(e.getMessage(), e);
        }

        return resource;
    }

    /**
     * The field is assigned before the ResourceName is built. A malformed name therefore leaves
     * the field set, but no Ingest entry is added.
     */
    public void setIngestAgentFactoryName(ObjectName name) throws MalformedResourceNameException {
        ingestAgentFactoryName = name;

        // add the ingest task to the task list.
        taskFactories.put(TASK_INGEST, new ResourceName(name));
    }


    /**
     * Sets the MediaPortal object name for this provider.
     */
    public void setMediaPortalName(ObjectName name) {
        mediaPortalName = name;
    }


    /**
     * Assigns the JMX object name of the provider registry for this provider.
     *
     * @param name
     */
    public void setProviderRegistryName(ObjectName name) {
        providerRegistryName = name;
    }


    /**
     * Returns the JMX object name of the provider registry for this provider.
     */
    public ObjectName getProviderRegistryName() {
        return providerRegistryName;
    }


    protected Resource getResourceInfo() {
        if (resourceInfo == null) {
            resourceInfo = new ResourceImpl(this);
        }
        return resourceInfo;
    }

    /**
     * Sets the TransferPortal object name for this provider.
     */
    public void setTransferPortalName(ObjectName name) {
        transferPortalName = name;
    }

    /**
     * Sets the MediaStreamPortal object name for this provider.
     */
    public void setMediaStreamPortalName(ObjectName name) {
        mediaStreamPortalName = name;
    }

    /**
     * Stays null while the interface or the name is missing, and is retried on each call. A proxy
     * failure is only logged.
     */
    protected M mediaPortal() {

        // create the instance of the media portal for this provider.
        if (mediaPortal == null) {
            try {

                // create the proxy of the media portal for this provider.
                Class<M> clazz = getMediaPortalInterface();
                if (clazz != null && mediaPortalName != null) {
                    mediaPortal = (M) MBeanProxy.get(getMediaPortalInterface(), mediaPortalName, getServer());
                }

            } catch (MBeanProxyCreationException ex) {
                log.warn("Could not get instance of ProviderRegistry \"" + mediaPortalName + "\"! - " + ex.getMessage(), ex);
            }
        }

        // return the media portal.
        return mediaPortal;
    }

    protected T transferPortal() {

        // create the instance of the transfer portal for this provider.
        if (transferPortal == null) {
            try {

                // create the proxy of the transfer portal for this provider.
                Class<T> clazz = getTransferPortalInterface();
                if (clazz != null && transferPortalName != null) {
                    transferPortal = (T) MBeanProxy.get(clazz, transferPortalName, getServer());
                }

            } catch (MBeanProxyCreationException ex) {
                log.warn("Could not get instance of ProviderRegistry \"" + transferPortalName + "\"! - " + ex.getMessage(), ex);
            }
        }

        // return the transfer portal.
        return transferPortal;
    }


    protected S mediaStreamPortal() {

        // create the instance of the media stream portal for this provider.
        if (mediaStreamPortal == null) {
            try {

                // create the proxy of the media stream portal for this provider.
                Class<S> clazz = getMediaStreamPortalInterface();
                if (clazz != null && mediaStreamPortalName != null) {
                    mediaStreamPortal = (S) MBeanProxy.get(clazz, mediaStreamPortalName, getServer());
                }

            } catch (MBeanProxyCreationException ex) {
                log.warn("Could not get instance of ProviderRegistry \"" + mediaStreamPortalName + "\"! - " + ex.getMessage(), ex);
            }
        }

        // return the media stream portal.
        return mediaStreamPortal;
    }

    protected ProviderRegistry providerRegistry() {

        // create the instance of the provider registry for this provider.
        if (providerRegistry == null) {
            try {

                // create the instance of the provider registry for this provider.
                providerRegistry = (ProviderRegistry) MBeanProxy.get(ProviderRegistry.class, providerRegistryName, getServer());

            } catch (MBeanProxyCreationException ex) {
                log.warn("Could not get instance of ProviderRegistry \"" + providerRegistryName + "\"! - " + ex.getMessage(), ex);
            }
        }

        // return the registry.
        return providerRegistry;
    }

    /**
     * Accepts one "mbean" element (case-insensitive) that installs exactly one MBean. Anything
     * else is a DeploymentException.
     */
    protected ObjectName createMBeanService(Element mbeanConfig, HashMap<String, String> environment) throws Exception {

        // make sure this is an "mbean" element.
        if (mbeanConfig.getNodeName().equalsIgnoreCase("mbean")) {

            // create the MBeans.
            List<ObjectName> mbeanNames = createMBeanServices(mbeanConfig, environment);
            if (mbeanNames.size() == 1) {

                // get the first name.
                return mbeanNames.get(0);
            } else {
                throw new DeploymentException("Can only configure 1 MBean at a time!");
            }
        }

        throw new DeploymentException("MBean config must be an \"mbean\" element!");
    }

    /**
     * Returns a list of environment variables used by this provider.
     * Override this method within the provider's implementation.
     */
    protected List<String> getEnvironmentVariablesUsed() {
        // The default declares no variables. Each variable named here gets a placeholder in
        // createMBeanServices.
        return new ArrayList<String>();
    }

    /**
     * With a null environment, system properties are left untouched.
     */
    protected List<ObjectName> createMBeanServices(Element mbeanConfig, HashMap<String, String> environment) throws Exception {

        // set the system environment variables required by this provider.
        ResourceName providerName = getResourceName();
        HashMap<String, String> properties = null;
        if (environment != null) {

            // add the provider-specific properties that the caller has not set.
            properties = (HashMap<String, String>) environment.clone();
            properties.putIfAbsent("provider.name", providerName.toString());
            properties.putIfAbsent("provider.domain", providerName.getProviderName());

            // add the system properties defined by this provider.
            List<String> variables = getEnvironmentVariablesUsed();
            for (String variable : variables) {
                if (!properties.containsKey(variable)) {
                    // A declared variable with no supplied value gets a placeholder of its own
                    // name. Example: "media.root" becomes "${media.root}".
                    properties.put(variable, "${" + variable + "}");
                }
            }

            // set the system properties into the system environment if not
            // already set.
            for (Iterator<String> keys = properties.keySet().iterator(); keys.hasNext();) {
                String key = keys.next();

                // check if the system property exists.
                if (StringUtils.isEmpty(System.getProperty(key))) {
                    try {
                        String value = properties.get(key);
                        System.setProperty(key, value == null ? "" : value);
                    } catch (Exception ex) {
                        log.error("Could not process property \"" + key + "\" - " + ex.getMessage(), ex);
                        throw ex;
                    }
                } else {
                    // already set, so it must not be removed afterwards.
                    keys.remove();
                }
            }
        }

        // install the mbean and set the UCL arg.
        ServiceControllerMBean serviceController = serviceController();
        try {

            // install the service components.
            return serviceController.install(mbeanConfig, getUCLName());

        } finally {

            // remove the properties from the system properties.
            if (properties != null) {
                for (String key : properties.keySet()) {
                    System.getProperties().remove(key);
                }
            }
        }

    }

    /**
     * A null name is ignored. The service is recorded only after both create and start succeed, so
     * stopMBeanServices tears down just what this provider started.
     */
    protected void startMBeanService(ObjectName objectName) throws Exception {
        if (objectName != null) {

            // create and start the service.
            serviceController().create(objectName);
            serviceController().start(objectName);
            startedServices.add(objectName);
        }
    }

    /**
     * Services are stopped in the order they were started.
     */
    protected void stopMBeanServices() throws Exception {
        for (ObjectName serviceName : startedServices) {
            stopMBeanService(serviceName);
        }
    }

    /**
     * Failures are logged, not thrown, so one faulty service does not keep the others from
     * stopping. If stop fails, destroy and remove are skipped for that service.
     */
    protected void stopMBeanService(ObjectName objectName) throws Exception {
        try {

            // stop, destroy and remove the service.
            serviceController().stop(objectName);
            serviceController().destroy(objectName);
            serviceController().remove(objectName);

        } catch (Exception ex) {
            log.error("Caught " + ex.getClass().getName() + ", with message: " + ex.getMessage(), ex);
        }

    }

    /**
     * Built once and cached. Example: provider name "media" gives "media:type=StorageDevice,*". A
     * construction failure leaves null, and the next call retries.
     */
    protected ObjectName storageDeviceQueryPattern() {

        // create the query pattern if not already created.
        if (storageDeviceQueryPattern == null) {
            try {
                storageDeviceQueryPattern = new ObjectName(getResourceName().getProviderName() + ":"
                        + "type" + "=" + "StorageDevice" + ",*");
            } catch (Exception ex) {
            }
        }

        // return the query pattern.
        return storageDeviceQueryPattern;
    }

    protected ObjectName deviceHostQueryPattern() {

        // create the query pattern if not already created.
        if (deviceHostQueryPattern == null) {
            try {
                deviceHostQueryPattern = new ObjectName(getResourceName().getProviderName() + ":"
                        + "type" + "=" + "DeviceHost" + ",*");
            } catch (Exception ex) {
            }
        }

        // return the query pattern.
        return deviceHostQueryPattern;
    }

    protected ObjectName recordPlayDeviceQueryPattern() {

        // create the query pattern if not already created.
        if (recordPlayDeviceQueryPattern == null) {
            try {
                recordPlayDeviceQueryPattern = new ObjectName(getResourceName().getProviderName() + ":"
                        + "type" + "=" + "AudioVideoDevice" + ",*");
            } catch (Exception ex) {
            }
        }

        // return the query pattern.
        return recordPlayDeviceQueryPattern;
    }

    /**
     * Proxies JBoss's ServiceController at its fixed object name. Returns null when the proxy
     * cannot be made.
     */
    protected ServiceControllerMBean serviceController() {

        // get the service controller proxy instance.
        if (serviceController == null) {
            try {
                serviceController = (ServiceControllerMBean) MBeanProxy.get(ServiceControllerMBean.class, ServiceControllerMBean.OBJECT_NAME, server);
            } catch (MBeanProxyCreationException ex) {
                log.warn("Could not get reference to ServiceController!", ex);
            }
        }

        // return the service controller.
        return serviceController;
    }

    @Override
    protected void startService() throws Exception {
        // Registration happens only after the base service has started. stopService unregisters
        // before stopping, so the provider is registered only while started.
        super.startService();

        // register the provider with the registry.
        providerRegistry().register(this);
    }

    @Override
    protected void stopService() throws Exception {

        // unregister the provider from the registry.
        providerRegistry().unregister(this);

        // stop and remove the portals that this provider installed
        stopMBeanServices();
        startedServices.clear();

        // use super class method.
        super.stopService();
    }

    /**
     * Returning null means this provider has no such portal, and the matching accessor then
     * returns null.
     */
    abstract protected Class<M> getMediaPortalInterface();

    abstract protected Class<T> getTransferPortalInterface();

    abstract protected Class<S> getMediaStreamPortalInterface();

    protected ObjectName getUCLName() {
        try {
            return getDeploymentInfo().ucl.getObjectName();
        } catch (Throwable e) {
            log.error("Could not get Universal Classloader for Provider \"" + getResourceName() + "\" - " + e.getMessage(), e);
            return null;
        }
    }

    protected Collection<Resource> listTaskFactories(ResourceName pattern)
            throws MBeanProxyCreationException, MalformedQueryExpressionException {

        // get all the factory names.
        Collection<Resource> children = new ArrayList<Resource>();
        for (ResourceName factoryName : taskFactories.values()) {

            // create the factory proxy objects.
            // The proxy is created before the pattern test. A proxy failure for any factory
            // therefore aborts the whole listing, even for entries the pattern would skip. A null
            // pattern keeps all entries.
            Object object = MBeanProxy.get(AgentFactoryMBean.class, factoryName.toObjectName(), getServer());

            // check if there is a pattern.
            if ((pattern != null) && !pattern.apply(factoryName)) {
                continue;
            }

            // add the resource to the list.
            children.add(new ResourceImpl((AgentFactoryMBean) object));
        }
        return children;
    }

    /**
     * Ingest and Port use predefined queries. Any other type builds a wildcard query, for example
     * "Transfer" gives "*:type=factory,task=Transfer,*". A null provider only skips the search and
     * returns null. The search always runs over this provider's top-level children.
     */
    public AgentFactoryMBean getTaskFactory(ResourceName provider, String taskType) throws RegistrationException, NameNotFoundException {

        // create the resource name to query the specified provider for
        // the specified type property.
        ResourceName taskQuery;
        try {

            // get the default ingest task factory.
            if (TASK_INGEST.equals(taskType)) {
                taskQuery = ResourceName.QUERY_TASK_INGEST;
            } else if (TASK_PORT.equals(taskType)) {
                taskQuery = ResourceName.QUERY_TASK_PORT;
            } else {
                taskQuery = new ResourceName("*:type=factory," + TASK_PROP + "=" + taskType + ",*");
            }
        } catch (MalformedResourceNameException e) {
            throw new RegistrationException("Invalid Task type was specified \"" + taskType + "\"!");
        }

        // check the parameter.
        if (provider != null) {

            // get the children in the provider that match the task query.
            Collection<Resource> entries = children(null, taskQuery);

            // check if we got back at least one entry.
            if (entries != null) {
                for (Resource entry : entries) {

                    // get the first entry.
                    // Only the first match is used. If it is not an AgentFactoryMBean, the call
                    // fails instead of trying the next one.
                    ResourceReference reference = lookup(entry.getResourceName());
                    if (reference instanceof AgentFactoryMBean) {
                        return (AgentFactoryMBean) reference;
                    } else {
                        throw new RegistrationException("Error in getTaskFactory()!  Method return an " +
                                "Object that does not implement AgentFactoryMBean!");
                    }
                }
            }
        }

        // not found so return null.
        return null;
    }

    //
    //
    // ResourceReference interface.
    //
    //
    public ResourceName getObjectKey() {
        // The key is the lazily built resource name, so it can be null if that name could not be
        // created.
        return getResourceName();
    }
}
