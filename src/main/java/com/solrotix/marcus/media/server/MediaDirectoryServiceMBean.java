package com.solrotix.marcus.media.server;

import com.solrotix.marcus.media.MediaManagement;

import javax.management.ObjectName;

import org.jboss.ha.jmx.HAServiceMBean;
import org.w3c.dom.Element;

/**
 * MBean interface for MediaDirectory Service.
 */
public interface MediaDirectoryServiceMBean extends MediaManagement, HAServiceMBean
{
    /**
     * Sets the name of the provider registry service.
     * @param registry the registered name of the provider registry service
     */
    void setProviderRegistry(ObjectName registry);
    
    /**
     * Returns the name of the provider registry service.
     * 
     * @return name of service
     */
    ObjectName getProviderRegistry();
    
    /**
     * Sets the connect string for media asset management
     * @param connectStr
     */
    void setMediaAssetManagementConnectString(String connectStr);
    
    /**
     * Returns the connect string for media asset management
     */
    String getMediaAssetManagementConnectString();
    
    /**
     * Sets up a Connection to the Media Format Handler Service
     * @param connectionString
     */
    void setMediaFormatHandlerConnectionString(String connectionString);
    
    /**
     * Returns the connection string given to setMediaFormatHandlerConnectionString.
     */
    String getMediaFormatHandlerConnectionString();
    
    /**
     * Sets up a connection to the MediaDirectoryNotificationService
     * @param serviceName
     */
    void setMediaDirectoryNotificationServiceName(ObjectName serviceName);
    
    /**
     * Returns the service name given to setMediaDirectoryNotificationServiceName.
     */
    ObjectName getMediaDirectoryNotificationServiceName();
    
    /**
     * Reports the item tracking database switch set by setUseItemTrackingDatabase.
     */
    boolean getUseItemTrackingDatabase();
    
    /**
     * Setup ItemTracking DB switch
     * @param useItemTrackingDatabase
     */
    void setUseItemTrackingDatabase(boolean useItemTrackingDatabase);
    
    /**
     * Sets a filename which points to the configuration for archive and auto
     * promotion rules for Media Directory Service
     * @param configurationFile
     * @throws Exception
     */
    public void setConfigurationFile(String configurationFile) throws Exception;
    
    /**
     * Returns the file name of the configuration
     */
    public String getConfigurationFile();
    
    /**
     * Sets the configuration for the media directory service
     * @param configuration
     * @throws Exception
     */
    public void setConfiguration(Element configuration) throws Exception ;
    
    /**
     * Returns the configuration for the media directory service
     */
    public Element getConfiguration();
    
    /**
     * Reloads the existing configuration
     */
    public void reloadConfiguration();
    
    /**
     * Shows the settings for autopromotion globally
     */
    public String getAutoPromoteLocations();
    
    /**
     * Shows the settings for archiving globally
     */
    public String getArchiveLocations();
	
	/**
	 * Listing of the property to external reference ID mappings
	 */
	public String getItemPropertyToExternalReferenceIDMapping();

}
