/*
 * Installs, creates and starts a set of JMX MBeans through the JBoss ServiceController and tears
 * them down again when this service stops. Configuration arrives either as an Element or as a
 * file, URL or classpath resource that is parsed into one, and startService refuses to run without
 * one of them. For each JMXServiceConfiguration a subclass supplies, createJMXServices installs
 * the MBean descriptor held in mbeanConfig with that configuration's environment exposed as system
 * properties and hands the configuration to installed MBeans implementing
 * BootstrapConfigurableMBean. startJMXService then creates and starts each name, and names that
 * start are kept in startedServices, which stopService walks to stop, destroy and remove them.
 */
package com.solrotix.marcus.services;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jboss.deployment.DeploymentException;
import org.jboss.deployment.DeploymentInfo;
import org.jboss.mx.util.MBeanProxy;
import org.jboss.mx.util.MBeanProxyCreationException;
import org.jboss.mx.util.MBeanServerLocator;
import org.jboss.system.ServiceControllerMBean;
import org.jboss.system.ServiceMBeanSupport;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An abstract bootstrap class for JMX services.
 * <p>
 * This will start various MBeans specified in an
 * external <code>.xml</code> file.
 * <p>
 * This bootstrap service keeps track of all 
 * services that have been started,
 * and stops them during {@link #stopService()};
 */
public abstract class AbstractBootstrapService 
	extends ServiceMBeanSupport 
	implements AbstractBootstrapServiceMBean {

	/**
	 * Services started by this bootstrap service.
	 */
	protected List<ObjectName> startedServices = new ArrayList<ObjectName>();
	
	/** 
	 * Access to the {@link ServiceController} for this JSR-77
	 * container.
	 */
	private ServiceControllerMBean serviceController = null;
	
	/**
	 * This service config
	 */
	private Element mbeanConfig;

	/**
	 * The configuration file location.
	 */
	private String configurationFile;
	
	/**
	 * Document XML for the configuration.
	 */
	private Element configuration;
	
	/**
	 * Default Constructor.
	 */
	public AbstractBootstrapService() {
		// nothing
	}

	/* (non-Javadoc)
	 * @see com.solrotix.marcus.services.AbstractBootstrapServiceMBean#getMBeanConfiguration()
	 */
	public Element getMBeanConfiguration() {
		return mbeanConfig;
	}

	/* (non-Javadoc)
	 * @see com.solrotix.marcus.services.AbstractBootstrapServiceMBean#setMBeanConfiguration(org.w3c.dom.Element)
	 */
	public void setMBeanConfiguration(Element mbeanConfig) {
		this.mbeanConfig = mbeanConfig;
	}

	/* (non-Javadoc)
	 * @see org.jboss.system.ServiceMBeanSupport#startService()
	 */
	@Override
	protected void startService() throws Exception {
		// Either property suffices because setConfigurationFile also fills configuration; with
		// neither set the service fails before anything is installed.
		if (configuration == null && configurationFile == null) {
			throw new Exception("Bootstrap Configuration or ConfigurationFile must be specified!");
		}
		
		super.startService();		

		// Configurations are handled in the order the subclass returns them; an exception from one
		// propagates out of startService and skips the rest, while MBeans already started stay
		// recorded in startedServices.
		Collection<JMXServiceConfiguration> configurations = getConfigurations();
		for (JMXServiceConfiguration configuration : configurations) {
			List<ObjectName> mbeanNames = new ArrayList<ObjectName>();
			// Every iteration installs the same mbeanConfig element; only the environment and the
			// configuration handed to the MBeans differ between iterations.
			mbeanNames.addAll(createJMXServices(configuration, this.mbeanConfig, getVariablesUsed()));
			
			for (ObjectName mbeanName : mbeanNames) {
				// TODO - this needs to be refactored..
				//  check what is already running before trying to start or create
				startJMXService(mbeanName);
			}
		}
		
	}

	/* (non-Javadoc)
	 * @see org.jboss.system.ServiceMBeanSupport#stopService()
	 */
	@Override
	protected void stopService() throws Exception {
		// Each stop is attempted even if an earlier one fails, so one failing MBean does not keep
		// the others running.
		for (ObjectName serviceName : this.startedServices) {
			try {
				stopJMXService(serviceName);
			} catch (Exception e) {
	            log.error("Caught "+ e.getClass().getName() +", with message: " + e.getMessage(), e);
			}
		}
		
		super.stopService();
	}
	
	/**
	 * Subclasses supply the configurations of the services to create.
	 */
	protected abstract Collection<JMXServiceConfiguration> getConfigurations();
	
	/**
	 * Variables to be preserved in the configuration after substitution.
	 */
	protected abstract Collection<String> getVariablesUsed();

	/**
	 * Installs the descriptor and returns the names it created without creating or starting them;
	 * the configuration's environment is visible as system properties only while the install runs.
	 */
	protected List<ObjectName> createJMXServices(JMXServiceConfiguration configuration, Element mbeanConfig, Collection<String> variablesToPreserve) throws Exception {
		Element config = mbeanConfig;
		
		HashMap<String, String> properties = null;
		
		if (configuration.getEnvironment() != null) {
			// getEnvironment returns a copy, so adding bootstrap.service and the placeholders
			// below does not change the configuration's own map.
			properties = new HashMap<String, String>(configuration.getEnvironment());
			properties.put("bootstrap.service", getServiceName().toString());

			// A variable missing from the environment is mapped to its own placeholder so
			// substitution leaves it in the text: variable foo with no entry becomes property foo
			// with value ${foo}.
			if (variablesToPreserve != null) {
				for (String variable : variablesToPreserve) {
					if (!properties.containsKey(variable)) {
						properties.put(variable, "${" + variable + "}");
					}
				}
			}			
		}
		
		if (properties != null) {
			for (String key : properties.keySet()) {
				// System properties are global to the JVM, so other threads see these values while
				// the install is running.
				System.setProperty(key, properties.get(key));
			}
		}
		
		try {
	        // The MBeans are installed under the unified class loader of this service's
	        // deployment.
	        List<ObjectName> mbeanNames = serviceController().install(config, getDeploymentInfo().ucl.getObjectName());
	        
	        MBeanServer server = MBeanServerLocator.locate();
	        for (ObjectName mbeanName : mbeanNames) {
	        	// Only MBeans that implement BootstrapConfigurableMBean receive the configuration;
	        	// the others are returned untouched.
	        	if (server.isInstanceOf(mbeanName, BootstrapConfigurableMBean.class.getName())) {
	        		BootstrapConfigurableMBean bean = (BootstrapConfigurableMBean) MBeanProxy.get(BootstrapConfigurableMBean.class, mbeanName, server);
	        		bean.setConfiguration(configuration);
	        	}
	        }
	        
	        return mbeanNames;
		} finally {
			// Every key set above is removed whether install succeeds or throws, including any
			// system property of the same name that existed before the call.
			if (properties != null) {
				for (String key : properties.keySet()) {
					System.getProperties().remove(key);
				}
			}
		}
	}
	
	/**
	 * A null name is ignored. The name is recorded only after both create and start return, so a
	 * service that fails here is not stopped later by stopService.
	 */
	protected void startJMXService(ObjectName objectName) throws Exception {
		if (objectName != null) {
	        serviceController().create(objectName);
	        serviceController().start(objectName);
	        this.startedServices.add(objectName);			
		}
	}
	
	/**
	 * Runs stop, destroy and remove in that order; any exception is logged and swallowed, so the
	 * steps after a failing one are skipped and the caller never sees the failure.
	 */
	protected void stopJMXService(ObjectName objectName) throws Exception {
		try {
			serviceController().stop(objectName);
			serviceController().destroy(objectName);
			serviceController().remove(objectName);
		} catch (Exception e) {
	        log.error("Caught "+ e.getClass().getName() +", with message: " + e.getMessage(), e);
		}

	}	
	
	/**
	 * Lazily builds a proxy to the ServiceController on this MBean's server; if the proxy cannot
	 * be created a warning is logged, null is returned and the next call tries again.
	 */
	protected ServiceControllerMBean serviceController() {
		if (this.serviceController == null) {
	        try {
				this.serviceController = (ServiceControllerMBean) MBeanProxy.get(ServiceControllerMBean.class, ServiceControllerMBean.OBJECT_NAME, server);	        
	        }
	        catch (MBeanProxyCreationException mpce) {
	        	log.warn("Could not get reference to ServiceController!", mpce);
	        }			
		}
		return this.serviceController;
	}
	
	/*-----------------------------------------*
	 | PROPERTY: CONFIGURATIONFILE             |
	 *-----------------------------------------*/
	
	/* (non-Javadoc)
	 * @see com.solrotix.marcus.services.AbstractBootstrapServiceMBean#getConfigurationFile()
	 */
	public String getConfigurationFile() {
		return configurationFile;
	}

	/* (non-Javadoc)
	 * @see com.solrotix.marcus.services.AbstractBootstrapServiceMBean#setConfigurationFile(java.lang.String)
	 */
	public void setConfigurationFile(String filename) throws Exception {
		// The name is stored before it is opened, so it stays set even when this method throws.
		this.configurationFile = filename;
		
		InputStream in = null;
		// The name is tried as a file path, then as a URL, then as a classpath resource relative
		// to this class; a malformed URL is an IOException and so falls through to the resource
		// lookup.
		try {
			in= new FileInputStream (filename);
	    } catch (IOException e1) {
	    	try {
	    		URL url= new URL(filename);
	    		in = url.openStream();
	    	} catch (IOException e2) {
	    		// try getting a local resource
	    		try {
	    			in = this.getClass().getResourceAsStream(filename);
	    		} catch (Exception e3) {
	    			// nothing
	    		}
	    	}
	    }
		
		// getResourceAsStream returns null when nothing is found, and that case is reported here
		// as a DeploymentException.
		if (in == null) {
			throw new DeploymentException("Could not access configuration \"" + filename + "\"!");
		}
	    
		if (in != null) {
	        DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
	        // do not resolve external entities from the configuration
	        domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        domFactory.setXIncludeAware(false);
	        domFactory.setExpandEntityReferences(false);
	        DocumentBuilder builder = domFactory.newDocumentBuilder();
	    	
	        Document document;
	        try {
	        	document = builder.parse(in);
	        } finally {
	        	// The stream is closed even when parsing throws.
	        	in.close();
	        }
	    	
	        // Only the root element is kept, replacing any configuration set earlier.
	        setConfiguration(document.getDocumentElement());
		}
	}

	/*-----------------------------------------*
	 | PROPERTY: CONFIGURATION                 |
	 *-----------------------------------------*/
	
	/* (non-Javadoc)
	 * @see com.solrotix.marcus.services.AbstractBootstrapServiceMBean#getConfiguration()
	 */
	public Element getConfiguration() {
		return configuration;
	}

	/* (non-Javadoc)
	 * @see com.solrotix.marcus.services.AbstractBootstrapServiceMBean#setConfiguration(org.w3c.dom.Element)
	 */
	public void setConfiguration(Element configuration) {
		this.configuration = configuration;
	}
	
	/*-----------------------------------------*
	 | DEPLOYMENT DESCRIPTOR                   |
	 *-----------------------------------------*/
	
	/**
	 * Provide exposure to the protected getDeploymentInfo from JBoss
	 */
	public DeploymentInfo getDeploymentInfo() throws JMException {		
		return super.getDeploymentInfo();
	}
	
}
