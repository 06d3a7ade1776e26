/*
 * Declares the JMX operations of the reconciliation service: an immediate check, adding daily or
 * periodic entries, listing them, removing one by index, pausing, restarting and clearing. It also
 * exposes the media directory name and the asset management connect string.
 */
package com.solrotix.marcus.media.server;

import javax.management.ObjectName;

import org.jboss.ha.jmx.HAServiceMBean;

public interface AssetInstanceReconciliationMBean extends HAServiceMBean
{
	public String runAssetInstanceReconciliator(String resourceName);
	public String pauseAssetInstanceReconciliation();
	public String cancelAssetInstanceReconciliation();
	public String startAssetInstanceReconciliation();
	public String listAssetInstanceReconciliators();
	/**
	 * index is the 0-based position shown by listAssetInstanceReconciliators.
	 */
	public String cancelAssetInstanceReconciliator(int index);
	public String addDailyAssetInstanceReconciliator(String resourceName, String time);
	public String addPeriodicAssetInstanceReconciliator(String resourceName, long milliseconds);
	public void setMediaDirectoryService(ObjectName serviceName);
	public ObjectName getMediaDirectoryService();
	public String getMediaAssetManagementConnectString();
	public void setMediaAssetManagementConnectString(String connectStr);
	
}
