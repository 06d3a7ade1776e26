/*
 * Periodically compares, for one or more resources, the items that media asset management records
 * as tracked with the instances the media directory service reports, and logs per UMID whether the
 * two sets of resources agree. Entries come from the media directory's configuration or from JMX
 * operations and are kept in one list. They are scheduled onto a single shared Timer, and
 * startAssetInstanceReconciliation schedules them only when this node is the HA master. Each timer
 * firing starts a low-priority thread that does the comparison. Any change to the list cancels the
 * timer and builds a new one that reschedules every entry, and both remote services are reached
 * through lazily created proxies cached in fields.
 */
package com.solrotix.marcus.media.server;

import com.solrotix.marcus.client.TransporterClient;
import com.solrotix.marcus.dad.Time;
import com.solrotix.marcus.dad.db.TrackedItem;
import com.solrotix.marcus.locator.ResourceName;
import com.solrotix.marcus.media.MediaAssetManagement;
import com.solrotix.marcus.media.MediaItem;
import com.solrotix.marcus.media.UMID;
import com.solrotix.marcus.util.Functions;
import com.solrotix.marcus.util.xml.XmlElementUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.management.ObjectName;

import org.apache.log4j.Logger;
import org.jboss.ha.singleton.HASingletonSupport;
import org.jboss.metadata.MetaData;
import org.jboss.mx.util.MBeanProxy;
import org.jboss.mx.util.MBeanProxyCreationException;
import org.w3c.dom.Element;

/**
 * JBoss service that checks the TrackedItems known to MAM
 * against the instances listed by the media directory.
 */
public class AssetInstanceReconciliation extends HASingletonSupport implements AssetInstanceReconciliationMBean
{
	private static final String LINEFEED = System.getProperty("line.separator");
	/**
	 * Entries in insertion order. A position here is the index shown by
	 * listAssetInstanceReconciliators and taken by cancelAssetInstanceReconciliator. Pausing and
	 * stopSingleton keep the entries, so a later start reschedules them.
	 */
	private List<AssetInstanceReconciliator> assetInstanceReconciliators = new ArrayList<AssetInstanceReconciliator>();
	/**
	 * A separate log category for the per-UMID results, apart from the service's operational
	 * messages on log.
	 */
	private Logger reconciliationLog = Logger.getLogger("AssetReconciliation");
	/**
	 * Null while paused or before the first start. A cancelled Timer cannot take new tasks, so
	 * each start builds a fresh one.
	 */
	private Timer assetReconciliationTimer = null;
    /**
     * Cached proxy built by mediaDirectoryService(). It is cleared whenever the service name
     * changes.
     */
    private MediaDirectoryServiceMBean mediaDirectoryService = null;
    private ObjectName mediaDirectoryServiceName;
    private String mediaAssetManagementConnectString;
    /**
     * Cached client created from the connect string on first use by mediaAssetManagement().
     */
    private MediaAssetManagement mediaAssetManagementBean;

    /**
     * One reconciliation entry: a fixed list of resources plus a subclass-defined way of putting
     * its task on the timer.
     */
    private abstract class AssetInstanceReconciliator
    {
    	protected final List<ResourceName> resources;
    	protected AssetInstanceReconciliator(List<ResourceName> resources)
    	{
    		this.resources = resources;
        }
    	
    	/**
    	 * Returns a new TimerTask on every call. This is required because a TimerTask instance can
    	 * be scheduled only once, so each restart of the timer needs fresh tasks.
    	 */
    	protected TimerTask getTimerTask()
    	{
    		return new TimerTask()
    		{
    			@Override
    			public void run()
    			{
    				// The work runs on its own thread so the shared Timer thread returns at once
    				// and other entries still fire on time.
    				Thread thread = new Thread(new Runnable()
    				{
    					public void run()
    					{
    						try
    						{
    							// Fetches the tracked items for the whole resource list in one
    							// call rather than once per resource.
    							List<TrackedItem> trackedItems = mediaAssetManagement().getTrackedItems(resources);

    							log.info("Working with " + trackedItems.size() + " tracked items");
    							// Grouping by UMID means each UMID is compared once, even when it
    							// is tracked on several resources.
    							Map<UMID, List<TrackedItem>> itemMap = buildMap(trackedItems);
    							for (UMID umid : itemMap.keySet())
    							{
    								// get all unique resources in the trackedItem list
    								Set<ResourceName> itemResources = new Functions.Mapper<TrackedItem, ResourceName>() {
    									@Override
    									public ResourceName map(TrackedItem item) {
    										return item.getResourceName(); 
    									}
    								}.mapUniquely(itemMap.get(umid));
    								
    								// get all unique resources found in the media directory
    								Set<ResourceName> dbResources = new Functions.Mapper<MediaItem, ResourceName>() {
    									@Override
    									public ResourceName map(MediaItem item) {
    										return item.getResourceName();
    									}
    								}.mapUniquely(mediaDirectoryService().listInstancesOf(resources, umid));
    								
    								// if the two sets of resources match, no loss
    								boolean exists = itemResources.equals(dbResources);
    								// Any difference counts as a mismatch, whether a resource is
    								// missing from the directory or listed there but not tracked.
    								// For example, tracked {A, B} against directory {A} logs a
    								// warning.
    								if (! exists)
    								{
    									reconciliationLog.warn("Umid '" + umid + "' does not exist in " + resources + ".");
    								}
    								else
    								{
    									reconciliationLog.info("Found umid '" + umid + "' in " + resources + ".");
    								}
    							}
    						}
    						catch (Exception ex)
    						{
    							// One failure ends the remaining UMIDs of this run, and the next
    							// timer firing starts over from the beginning.
    							log.warn("Could not complete asset reconciliation.", ex);
    						}
    					}
    				});
    				// run the reconciliation below normal priority
    				thread.setPriority(3);
    				thread.start();
    				log.info("Starting reconciliation on " + resources);
    			}
    		};
    	}
    	public abstract void schedule(Timer assetReconciliationTimer); 
    }
    
    /**
     * Used only by runAssetInstanceReconciliator, which runs its task directly. It is never added
     * to the scheduled list, so schedule is not reached on a normal path.
     */
    private class ImmediateAssetInstanceReconciliator extends AssetInstanceReconciliator
    {
    	public ImmediateAssetInstanceReconciliator(List<ResourceName> resources) {
			super(resources);
		}
		@Override
		public void schedule(Timer assetReconciliationTimer) {
			throw new UnsupportedOperationException("Immediate reconcilator cannot be scheduled.");
		}
    }
    
    private class ScheduledAssetInstanceReconciliator extends AssetInstanceReconciliator
    {
    	private Time time;
        public ScheduledAssetInstanceReconciliator(List<ResourceName> resources, Time time)
        {
        	super(resources);
        	this.time = time;
        }
        @Override
        public void schedule(Timer assetReconciliationTimer)
        {
        	// Builds today's date at the configured time of day, in the default time zone.
        	Calendar calendar = Calendar.getInstance();
        	calendar.set(Calendar.HOUR_OF_DAY, time.getHour());
        	calendar.set(Calendar.MINUTE, time.getMinute());
        	calendar.set(Calendar.SECOND, time.getSecond());
        	calendar.set(Calendar.MILLISECOND, time.getMillisecond());
        	
        	// If that moment has already passed, the first run is tomorrow. At 14:00 with a time
        	// of 02:30, today's 02:30 is before now, so the first run is at 02:30 the next day.
        	if (calendar.before(Calendar.getInstance()))
        	{
        		calendar.add(Calendar.DAY_OF_MONTH, 1);
        	}
        	
        	log.info("Scheduling reconciliation on " + resources + " every day at " + time);
        	long twentyFourHoursMS = 24 * 60 * 60 * 1000;
        	// Fixed-rate scheduling keeps runs anchored to the daily time. If the timer thread is
        	// delayed, the missed runs are made up in quick succession.
        	assetReconciliationTimer.scheduleAtFixedRate(getTimerTask(), calendar.getTime(), twentyFourHoursMS);
        }
        public String toString()
        {
        	return "Daily at " + time + " on " + resources;
        }
    }
    
    private class PeriodicAssetInstanceReconciliator extends AssetInstanceReconciliator
    {
    	private long milliseconds;
        public PeriodicAssetInstanceReconciliator(List<ResourceName> resources, long milliseconds)
        {
        	super(resources);
        	this.milliseconds = milliseconds;
        }
        @Override
		public void schedule(Timer assetReconciliationTimer)
        {
        	log.info("Scheduling reconciliation on " + resources + " every " + milliseconds + " ms.");
        	// The initial delay equals the period, so nothing runs at start. With 60000, the first
        	// check comes one minute after each restart, and each later run is timed from when the
        	// previous run actually began.
        	assetReconciliationTimer.schedule(getTimerTask(), milliseconds, milliseconds);
        }
        public String toString()
        {
        	return "Every " + milliseconds + " milliseconds on " + resources;
        }
    }
    
	/**
	 * Runs one check now on a single resource without adding an entry. Calling the task's run
	 * directly only starts the worker thread, so the returned text reports a start; the outcome
	 * goes to the log.
	 */
	public String runAssetInstanceReconciliator(String resourceName)
	{
		try
		{
			List<ResourceName> resources = new ArrayList<ResourceName>();
			resources.add(new ResourceName(resourceName));
			
			AssetInstanceReconciliator reconciliator = new ImmediateAssetInstanceReconciliator(resources);
			reconciliator.getTimerTask().run();
			return "Successfully started asset reconciliation on " + resourceName;
		}
		catch (Exception ex)
		{
			log.warn("Could not run asset reconciliation on " + resourceName, ex);
			return "Could not run asset reconciliation on " + resourceName;
		}
	}
	
	/**
	 * Appends a daily entry and restarts the timer so the entry takes effect. If Time rejects the
	 * string, the error is returned as text instead of being thrown. The restart also resets every
	 * periodic entry's countdown to a full period from now.
	 */
	public String addDailyAssetInstanceReconciliator(String resourceName, String time)
	{
		try
		{
			List<ResourceName> resources = new ArrayList<ResourceName>();
			resources.add(new ResourceName(resourceName));
			
			ScheduledAssetInstanceReconciliator reconciliator = new ScheduledAssetInstanceReconciliator(resources, new Time(time));
			assetInstanceReconciliators.add(reconciliator);
			this.pauseAssetInstanceReconciliation();
			this.startAssetInstanceReconciliation();
			return "Successfully added " + reconciliator + LINEFEED + LINEFEED + "New List:" + LINEFEED + listAssetInstanceReconciliators();
		}
		catch (Exception ex)
		{
			log.warn("Could not add asset, with time " + time + " and resource name " + resourceName, ex);
			return "Could not add asset, with time " + time + " and resource name " + resourceName + ": " + ex.getMessage();
		}
	}
	
	public String addPeriodicAssetInstanceReconciliator(String resourceName, long milliseconds)
	{
		try
		{
			List<ResourceName> resources = new ArrayList<ResourceName>();
			resources.add(new ResourceName(resourceName));

			// Timer.schedule rejects a non-positive period, so the value is checked before the
			// entry joins the list, where it would make every later start fail.
			if (milliseconds <= 0)
			{
				throw new IllegalArgumentException("The period must be greater than zero");
			}
			PeriodicAssetInstanceReconciliator reconciliator = new PeriodicAssetInstanceReconciliator(resources, milliseconds);
			assetInstanceReconciliators.add(reconciliator);
			this.pauseAssetInstanceReconciliation();
			this.startAssetInstanceReconciliation();
			return "Successfully added " + reconciliator + LINEFEED + LINEFEED + "New List:" + LINEFEED + listAssetInstanceReconciliators();
		}
		catch (Exception ex)
		{
			log.warn("Could not add asset, with milliseconds " + milliseconds + " and resource name " + resourceName, ex);
			return "Could not add asset, with milliseonds " + milliseconds + " and resource name " + resourceName + ": " + ex.getMessage();
		}
	}
	public String startAssetInstanceReconciliation()
	{
		// With an empty list the method returns here, so a timer that was just paused stays null.
		if (assetInstanceReconciliators.size() < 1)
		{
			log.info("No reconciliations to schedule.");
			return "No reconciliations to schedule.";
		}

		// An HA singleton: the entries run on the master node only, which starts them in startSingleton.
		if (!isMasterNode())
		{
			// Non-master nodes keep their list but schedule nothing. The entries run on this node
			// only once startSingleton is called.
			log.info("Not the master node; the master node runs the reconciliations.");
			return "Not the master node; the master node runs the reconciliations:" + LINEFEED + listAssetInstanceReconciliators();
		}
		log.info("Starting asset instance reconciliation with " + assetInstanceReconciliators.size() + " items.");
		// Cancels any running timer first, so entries are not scheduled twice when start is called
		// without a pause.
		if (assetReconciliationTimer != null)
		{
			assetReconciliationTimer.cancel();
		}
		assetReconciliationTimer = new Timer();
		for (AssetInstanceReconciliator reconciliator : assetInstanceReconciliators)
		{
			reconciliator.schedule(assetReconciliationTimer);
		}
		return "Started asset instance reconciliation with " + assetInstanceReconciliators.size() + " items:" + LINEFEED + listAssetInstanceReconciliators();
	}
	/**
	 * Stops future firings but not worker threads that have already started. The list is kept so
	 * that start can reschedule it.
	 */
	public String pauseAssetInstanceReconciliation()
	{
		log.info("Pausing asset instance reconciliation");
		if (assetReconciliationTimer != null)
		{
			assetReconciliationTimer.cancel();
		}
		assetReconciliationTimer = null;
		return "Paused asset instance reconciliation.  On start, the following will run:" + LINEFEED + listAssetInstanceReconciliators();
	}
	/**
	 * Unlike pause, this also empties the list. Later starts find nothing until entries are added
	 * again.
	 */
	public String cancelAssetInstanceReconciliation()
	{
		log.info("Removing all asset instance reconciliations");
		if (assetReconciliationTimer != null)
		{
			assetReconciliationTimer.cancel();
		}
		assetReconciliationTimer = null;
		assetInstanceReconciliators.clear();
		return "Removed all asset instance reconciliations";
	}
	public String listAssetInstanceReconciliators()
	{
		// Numbering starts at 0 to match cancelAssetInstanceReconciliator, and each entry prints
		// through its own toString.
		int i = 0;
		StringBuilder buffer = new StringBuilder();
		for (AssetInstanceReconciliator reconciliator : assetInstanceReconciliators)
		{
			buffer.append(i++);
			buffer.append(": ");
			buffer.append(reconciliator);
			buffer.append(LINEFEED);
		}
		return buffer.toString();
	}
	
	public String cancelAssetInstanceReconciliator(int index)
	{
		try
		{
			if (0 <= index && index < assetInstanceReconciliators.size())
			{
				// Pauses before removing so the timer stops running the old set, then start
				// reschedules what remains. If the list becomes empty, start leaves the timer off.
				this.pauseAssetInstanceReconciliation();
				AssetInstanceReconciliator reconciliator = assetInstanceReconciliators.remove(index);
				this.startAssetInstanceReconciliation();
				log.info("Successfully removed asset instance reconciliator #" + index + ": " + reconciliator);
				return "Successfully removed asset instance reconciliator #" + index + ": " + reconciliator + LINEFEED + LINEFEED + "New List:" + LINEFEED + listAssetInstanceReconciliators();
			}
			else
			{
				// The range shown is 0 to size minus one, for example [0 - 2] for three entries
				// and [0 - -1] for none.
				log.warn("Could not remove asset instance reconciliator #" + index + ". Index not found in [0 - " + (assetInstanceReconciliators.size() - 1) + "]" );
				return "Could not remove asset instance reconciliator #" + index + ". Index not found in [0 - " + (assetInstanceReconciliators.size() - 1) + "]";
			}
		}
		catch (Exception ex)
		{
			log.warn("Could not cancel asset instance reconciliation #" + index, ex);
			return "Error: " + ex.getMessage();
		}
	}
	
    // HA SINGLETON

    public void startSingleton()
    {
        super.startSingleton();
        // Called when this node takes over as master, and schedules the current list.
        startAssetInstanceReconciliation();
    }

    public void stopSingleton()
    {
        // Pauses before handing off mastership so this node stops firing. The entries stay listed
        // for a later startSingleton.
        pauseAssetInstanceReconciliation();
        super.stopSingleton();
    }

    // MBEAN SUPPORT
    
    public ObjectName getMediaDirectoryService()
    {
        return mediaDirectoryServiceName;
    }

    public void setMediaDirectoryService (ObjectName service)
    {
        this.mediaDirectoryServiceName = service;
        // Clearing the cached proxy makes mediaDirectoryService() build a new one for the new
        // name. That service's configuration is then read, and its entries are appended to the
        // list rather than replacing it.
        this.mediaDirectoryService = null;
		setConfiguration(mediaDirectoryService().getConfiguration());
    }
    
    
    public void setMediaAssetManagementConnectString(String connectStr)
    {
        this.mediaAssetManagementConnectString = connectStr;
    }
    
    public String getMediaAssetManagementConnectString()
    {
        return this.mediaAssetManagementConnectString;
    }
         
	/**	
	 * Utility method for getting a proxy to the MediaDirectoryServiceMBean
	 */
	private MediaDirectoryServiceMBean mediaDirectoryService()
	{
		// The proxy is created on first need and cached. If creation fails, a warning is logged,
		// null is returned, and the next call tries again.
		if (mediaDirectoryService == null)
		{
			try {
				mediaDirectoryService = (MediaDirectoryServiceMBean) MBeanProxy.get(
					MediaDirectoryServiceMBean.class, mediaDirectoryServiceName, getServer());
			} catch (MBeanProxyCreationException e) {
				log.warn("Could not get instance of MediaDirectoryService \"" + mediaDirectoryServiceName + "\"! - " + e.getMessage(), e);
			}
		}
		return mediaDirectoryService;
	}
	
	private void setConfiguration(Element configuration)
	{
		try
		{
			// The child is optional. When it is absent no entries are added. The entries are
			// scheduled when this node becomes the master node.
			Element assetInstanceReconciliationElement = MetaData.getOptionalChild(configuration, "AssetInstanceReconciliation");

			if (assetInstanceReconciliationElement != null)
			{
				// Recurring elements become periodic entries only if they have an Every child, a
				// non-empty resource list and a positive period; any others are skipped silently.
				// All Recurring entries are added before any Daily entry, which fixes their list
				// indexes.
				for (Iterator<?> it = MetaData.getChildrenByTagName(assetInstanceReconciliationElement, "Recurring"); it.hasNext();)
				{
					Element recurringElement = (Element)it.next();
					List<ResourceName> resourceNames = this.getResourceNames(recurringElement);
					Element timeElement = MetaData.getOptionalChild(recurringElement, "Every");
					if (timeElement != null && resourceNames != null && !resourceNames.isEmpty())
					{
						long milliseconds = XmlElementUtils.getMillisForConfigTimeElement(timeElement);
						if (milliseconds > 0)
						{
							assetInstanceReconciliators.add(new PeriodicAssetInstanceReconciliator(resourceNames, milliseconds));
						}
					}
				}
				for (Iterator<?> it = MetaData.getChildrenByTagName(assetInstanceReconciliationElement, "Daily"); it.hasNext();)
				{
					Element dailyElement = (Element)it.next();
					List<ResourceName> resourceNames = getResourceNames(dailyElement);
					Time time = getTimeElement(dailyElement);
					// A Daily element needs a Time value and at least one ResourceName, or it is
					// skipped.
					if (time != null && resourceNames != null && !resourceNames.isEmpty())
					{
						assetInstanceReconciliators.add(new ScheduledAssetInstanceReconciliator(resourceNames, time));
					}
				}
			}
		}
		catch (Throwable t)
		{
			// Anything thrown stops parsing, and entries added before the failure stay in the
			// list.
			log.warn("Could not configure Asset Instance Reconciliation)", t);
		}
	}
	
	
	/**
	 * Utility method to create a MediaAssetManagementBean from a connect string
	 */
	private MediaAssetManagement mediaAssetManagement()
	{
		// Lazy like mediaDirectoryService(). The connect string must be set before the first
		// reconciliation needs the client, and a failed creation is retried on the next call.
		if (mediaAssetManagementBean == null)
		{
			try
	        {
	        	mediaAssetManagementBean = (MediaAssetManagement)
	        	TransporterClient.createTransporterClient(mediaAssetManagementConnectString, MediaAssetManagement.class);
	        }
	        catch (Throwable e)
	        {
	            log.warn("Could not get connection to MediaAssetsAndProviders \"" + mediaAssetManagementConnectString + "\"! - " + e.getMessage(), e);
	        }
		}
        return mediaAssetManagementBean;
	}
	
	/**
	 * Build a mapping from umid to TrackedItems.
	 */
	private Map<UMID, List<TrackedItem>> buildMap(List<TrackedItem> trackedItems)
	{
		Map<UMID, List<TrackedItem>> map = new HashMap<UMID, List<TrackedItem>>();
		
		for (TrackedItem item : trackedItems)
		{
			// Items without a UMID cannot be grouped, so they are dropped and take part in no
			// comparison.
			if (item != null && item.getUMID() != null)
			{
				UMID umid = item.getUMID();
				List<TrackedItem> items = map.get(umid);
				// The first item for a UMID creates its list, and later items are appended in
				// input order.
				if (items == null)
				{
					items = new ArrayList<TrackedItem>();
					map.put(umid, items);
				}
				items.add(item);
			}
		}
		return map;
	}
	
    private Time getTimeElement(Element parent)
    {
    	return XmlElementUtils.getConfigChild(parent, Time.class, "Time");
    }
    private List<ResourceName> getResourceNames(Element element)
    {
    	return XmlElementUtils.getConfigChildren(element, ResourceName.class, "ResourceName");
    }
}
