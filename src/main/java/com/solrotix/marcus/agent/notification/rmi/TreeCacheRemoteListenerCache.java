/*
 * Keeps remote notification listener registrations as attributes of a single node in a shared
 * JBoss TreeCache, keyed by a registration key and holding a HandleRegistration that names the
 * cluster node it is assigned to. Each public operation first calls initCache, which on its first
 * run gets an MBean proxy, registers this object as a cache listener, creates the root node if
 * needed and loads localMap from it. Writes go straight to the tree cache; after that first load,
 * localMap changes only through the listener callbacks, which call nodeDiffs to compare the cached
 * and local sets of keys owned by this node and tell the service about each gained or lost
 * assignment. assignToNode and stop move registrations between this node's name and "UNASSIGNED".
 * localMap is always accessed while synchronized on itself.
 */
package com.solrotix.marcus.agent.notification.rmi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.ObjectName;

import org.jboss.cache.CacheException;
import org.jboss.cache.DataNode;
import org.jboss.cache.Fqn;
import org.jboss.cache.TreeCache;
import org.jboss.cache.TreeCacheListener;
import org.jboss.cache.TreeCacheMBean;
import org.jboss.logging.Logger;
import org.jboss.mx.util.MBeanProxy;
import org.jboss.mx.util.MBeanProxyCreationException;
import org.jboss.mx.util.MBeanServerLocator;
import org.jboss.util.id.GUID;
import org.jgroups.View;

/** A RemoteListenerCache class that stores the listeners in a distributed tree cache.
 */
public class TreeCacheRemoteListenerCache
    extends RemoteListenerCache
    implements TreeCacheListener
{
    private static Logger log = Logger.getLogger(TreeCacheRemoteListenerCache.class);


    /**
     * JMX name of the cache MBean; it is resolved to a proxy in initCache and again, separately,
     * in clear.
     */
    protected ObjectName treeCacheName = null;
    /**
     * Null until initCache succeeds and set back to null by stop, so the next operation after stop
     * runs initCache again.
     */
    protected TreeCacheMBean treeCache = null;

    /**
     * Every registration is an attribute of this one node, so one put or remove touches only one
     * key of the node.
     */
    protected Fqn rootFqn = null;
    /**
     * Written into the nodeName of registrations this node takes; nodeDiffs and stop compare
     * against it to find this node's entries.
     */
    protected String clusterNodeName = null;
    /**
     * Local snapshot of key to copied HandleRegistration, read by getReg, findListener and
     * getRegistrations instead of querying the cache.
     */
    protected Map localMap = new HashMap();
    
    public TreeCacheRemoteListenerCache(RemoteNotificationService service, ObjectName treeCacheName, String nodeName, String keyPrefix)
    {
        super(service,true);
        this.clusterNodeName = nodeName;
        this.treeCacheName = treeCacheName;
        // For keyPrefix "/notif" the root becomes "/notif/listeners"; no cache access happens
        // here.
        this.rootFqn = Fqn.fromString(keyPrefix+"/listeners");
    }


    protected void initCache()
        throws CacheException
    {
        // Does work only while no proxy is held; otherwise returns at once.
        if( treeCache == null )
        {
            try
            {
                treeCache  = (TreeCacheMBean)MBeanProxy.get(TreeCacheMBean.class,treeCacheName,MBeanServerLocator.locate());
            }
            catch( MBeanProxyCreationException e )
            {
                throw new CacheException("Could not get reference to TreeCacheMBean",e);
            }

            // Registering before the first read lets changes made after this point reach
            // nodeDiffs.
            treeCache.addTreeCacheListener(this);

            // Ensure our working set is in the tree cache
            DataNode rootNode = treeCache.get(rootFqn);
            // A root with null data is treated like a missing one: an empty map creates it, then
            // the node is read again to get a DataNode.
            if( rootNode == null || rootNode.getData() == null )
            {
                treeCache.put(rootFqn,new HashMap());
                rootNode = treeCache.get(rootFqn);
            }

            synchronized( localMap )
            {
                // Dropping old entries keeps a re-initialisation after stop from keeping
                // registrations from the earlier run.
                localMap.clear();
                Map data = rootNode.getData();
                _putLocalAll(data);
            }
        }
    }


    private void _putLocal(Object key, HandleRegistration reg)
    {
        // Clone the reg in case it's from the tree cache
        HandleRegistration copy = new HandleRegistration(reg.handle,reg.nodeName,reg.props);
        // Because localMap holds copies, in-place edits of the cache's objects, as done by
        // assignToNode and stop, don't change localMap until nodeDiffs sees them.
        localMap.put(key,copy);
    }


    /**
     * Callers hold the localMap lock; each value must be a HandleRegistration or the cast fails.
     */
    private void _putLocalAll(Map regs)
    {
        Iterator it = regs.entrySet().iterator();
        while( it.hasNext() )
        {
            Map.Entry entry = (Map.Entry)it.next();
            _putLocal(entry.getKey(),(HandleRegistration)entry.getValue());
        }        
    }



    /**
     * Returns the key stored in the cache, or null after a CacheException; other exceptions reach
     * the caller. A handle already known locally, matched by equals, keeps its key; otherwise a
     * new GUID string is used.
     */
    public String addListener(RemoteListenerHandle handle, Map props)
        throws Exception
    {
        String key = null;

        try
        {
            initCache();

            HandleRegistration reg = null;
            
            key = findListener(handle);
            if( key != null )
            {
                // A copy, so that the local copy keeps its owner and nodeDiffs counts the key as
                // new to this node and calls listenerAssigned for it.
                reg = getReg(key);
                reg = new HandleRegistration(reg.handle,clusterNodeName,reg.props);
            }
            else
            {
                key = GUID.asString();
                reg = new HandleRegistration(handle,clusterNodeName,props);
            }

            // localMap is not written here; it takes up the entry once the cache reports the
            // change to the root node.
            putReg(key,reg);
            
        }
        catch( CacheException e )
        {
            log.error("Caught "+e.getClass().getName() + ", with message: "+e.getMessage(), e);
            key = null;
        }
        
        return key;
    }
    
    
    protected void putReg(String key, HandleRegistration reg)
        throws CacheException
    {
        // Lock counts are read only at debug level; if more locks are held after the put than
        // before, the cache's lock table is logged.
        int lockCount = 0;
        if( log.isDebugEnabled() )
        {
            lockCount = treeCache.getNumberOfLocksHeld();
            log.debug("Locks held before put(): "+lockCount);
        }

        treeCache.put(rootFqn,key,reg);

        if( log.isDebugEnabled() )
        {
            int newLockCount = treeCache.getNumberOfLocksHeld();
            log.debug("Locks held after put(): "+treeCache.getNumberOfLocksHeld());
            if( newLockCount > lockCount )
                log.debug(treeCache.printLockInfo());
        }
    }

    protected HandleRegistration getReg(String key)
        throws CacheException
    {
        // Reads the local snapshot only, so keys not yet reported by a cache callback return null.
        synchronized(localMap)
        {
            return (HandleRegistration)localMap.get(key);
        }
    }


    protected HandleRegistration removeReg(String key)
        throws CacheException
    {
        int lockCount = 0;
        if( log.isDebugEnabled() )
        {
            lockCount = treeCache.getNumberOfLocksHeld();
            log.debug("Locks held before remove(): "+lockCount);
        }

        // The return value is whatever the cache held under the key, which may be null.
        HandleRegistration reg = (HandleRegistration)treeCache.remove(rootFqn,key);            

        if( log.isDebugEnabled() )
        {
            int newLockCount = treeCache.getNumberOfLocksHeld();
            log.debug("Locks held after remove(): "+treeCache.getNumberOfLocksHeld());
            if( newLockCount > lockCount )
                log.debug(treeCache.printLockInfo());
        }

        return reg;
    }


    public RemoteListenerHandle removeListener(RemoteListenerHandle handle)
    {
        try
        {
            initCache();

            // Lookup uses localMap, so only keys this node has already seen can be removed.
            String key = findListener(handle);
            if( key == null )
                return null;
            
            HandleRegistration reg = removeReg(key);
            
            // Another node may have removed it from the cache already.
            return reg != null ? reg.handle : null;
        }
        catch( CacheException e )
        {
            log.warn("Caught "+e.getClass().getName() + ", with message: "+e.getMessage(), e);
        }

        return null;
    }


    protected Map _getNodeData()
        throws CacheException
    {
        if( log.isDebugEnabled() )
        {
            log.debug("Locks held before get(): "+treeCache.getNumberOfLocksHeld());
        }
        Map data = treeCache.get(rootFqn).getData();
        if( log.isDebugEnabled() )
        {
            log.debug("Locks held after get(): "+treeCache.getNumberOfLocksHeld());
        }

        // The returned map is the root node's own data when present; callers edit its values in
        // place and write the map back with _putNodeData.
        return data != null ? data : new HashMap();
    }


    protected void _putNodeData(Map data)
        throws CacheException
    {
        // Writes the edited map into the node and then stores it again through the cache's put.
        DataNode node = treeCache.get(rootFqn);
        node.put(data,true);
        treeCache.put(node.getFqn(),data);
    }


    /** Clear the cache state entirely. */
    public void clear()
    {
        // This local proxy shadows the field, so clear works without initCache and leaves the
        // field unchanged.
        TreeCacheMBean treeCache;
        try
        {
            treeCache  = (TreeCacheMBean)MBeanProxy.get(TreeCacheMBean.class,treeCacheName,MBeanServerLocator.locate());
            try
            {
                treeCache.removeData(rootFqn);
            }
            catch( Exception e )
            {
                log.error("Caught "+e.getClass().getName() + ", with message: "+e.getMessage(), e);
            }
        }
        catch( MBeanProxyCreationException e )
        {
            log.error("Caught "+e.getClass().getName() + ", with message: "+e.getMessage(), e);
        }
    }


    public String findListener(RemoteListenerHandle handle)
    {
        String key = null;
        try
        {
            initCache();
            synchronized( localMap )
            {
                // Linear scan; if two keys share an equal handle, the first in HashMap iteration
                // order wins. Returns null when none matches or a CacheException occurs.
                Iterator it = localMap.entrySet().iterator();
                while( it.hasNext() )
                {
                    Map.Entry entry = (Map.Entry)it.next();
                    HandleRegistration reg = (HandleRegistration)entry.getValue();
                    if( reg.handle.equals(handle) )
                    {
                        key = (String)entry.getKey();
                        break;
                    }
                }
            }
        }
        catch( CacheException e )
        {
            log.error("Caught "+e.getClass().getName() + ", with message: "+e.getMessage(), e);
        }

        return key;
    }


    /**
     * With all true every registration is taken by this node; otherwise only those marked
     * "UNASSIGNED". Example: A on "n1", B and C "UNASSIGNED", this node "n2", all false: B and C
     * become "n2", the result is [B.handle, C.handle] and A is untouched.
     */
    public List assignToNode(boolean all)
    {
        List listeners = new ArrayList();
        
        try
        {
            initCache();

            Map data = _getNodeData();
            Iterator it = data.entrySet().iterator();
            while(it.hasNext())
            {
                Map.Entry entry = (Map.Entry)it.next();
                HandleRegistration reg = (HandleRegistration)entry.getValue();
            
                if( all || reg.nodeName.equals("UNASSIGNED") )
                {
                    reg.nodeName = clusterNodeName;
                    listeners.add(reg.handle);
                }
            }

            // Writing the edited map back makes the cache report a change to the root, so
            // nodeDiffs then treats the claimed keys as new to this node.
            _putNodeData(data);
        }
        catch( CacheException e )
        {
            log.error("Caught "+e.getClass().getName() + ", with message: "+e.getMessage(), e);
            // After a failure an empty list is returned even if some entries were edited in place.
            listeners.clear(); 
        }
        
        return listeners;
    }


    /**
     * Releases this node's registrations to "UNASSIGNED", where another node's assignToNode(false)
     * can take them, then drops the cache listener and the proxy. The listener is removed even
     * when the cache update failed.
     */
    public void stop()
    {
        try
        {
            initCache();

            Map data = _getNodeData();
            Iterator it = data.entrySet().iterator();
            while(it.hasNext())
            {
                Map.Entry entry = (Map.Entry)it.next();
                HandleRegistration reg = (HandleRegistration)entry.getValue();
            
                if( reg.nodeName.equals(clusterNodeName) )
                    reg.nodeName = "UNASSIGNED";
            }

            _putNodeData(data);
        }
        catch( CacheException e )
        {
            log.error("Caught "+e.getClass().getName() + ", with message: "+e.getMessage(), e);
        }

        if( treeCache != null )
        {
            treeCache.removeTreeCacheListener(this);
            treeCache = null;
        }
    }


    /** Return a list of the locally known registrations. The list is a new List instance. */
    public List<HandleRegistration> getRegistrations()
    {
        // The values are copied under the lock; initCache is not called, so before the first
        // initialisation the list is empty.
        List<HandleRegistration> regs = new ArrayList<HandleRegistration>();
        try
        {
            synchronized( localMap )
            {
                regs.addAll(localMap.values());
            }
        }
        catch( Exception e )
        {
            log.error("Caught "+e.getClass().getName() + ", with message: "+e.getMessage(), e);         
        }

        return regs;
    }


    /**
     * Only entries whose nodeName equals this node's name count on either side. Example: cache has
     * k1 and k2 owned here, localMap has k2 and k3 owned here: newKeys is {k1}, deadKeys is {k3},
     * so k1 is copied in with listenerAssigned and k3 removed with listenerUnassigned. Service
     * calls run while holding the localMap lock.
     */
    protected void nodeDiffs(Map nodeData)
    {
        synchronized( localMap )
        {
            Set cacheKeySet = new HashSet();
            Iterator it = nodeData.entrySet().iterator();
            while( it.hasNext() )
            {
                Map.Entry entry = (Map.Entry)it.next();
                HandleRegistration reg = (HandleRegistration)entry.getValue();
                if( reg.nodeName.equals(clusterNodeName) )
                    cacheKeySet.add(entry.getKey());
            }

            Set localKeySet = new HashSet();
            Iterator it1 = localMap.entrySet().iterator();
            while( it1.hasNext() )
            {
                Map.Entry entry = (Map.Entry)it1.next();
                HandleRegistration reg = (HandleRegistration)entry.getValue();
                if( reg.nodeName.equals(clusterNodeName))
                    localKeySet.add(entry.getKey());
            }

            Set newKeys = new HashSet(cacheKeySet);
            newKeys.removeAll(localKeySet);

            Set deadKeys = new HashSet(localKeySet);
            deadKeys.removeAll(cacheKeySet);

            Iterator it2 = newKeys.iterator();
            while( it2.hasNext() )
            {
                Object key = it2.next();
                // New keys are read from the cache data; dead keys are read from localMap below
                // because they are absent from nodeData.
                HandleRegistration reg = (HandleRegistration)nodeData.get(key);

                if( log.isDebugEnabled() )
                {
                    log.debug("New remote listener assignment detected in cache.");
                    try
                    {
                        // A failing hostString only skips that debug line; the assignment still
                        // proceeds.
                        log.debug("  Host String: "+reg.handle.hostString());
                    }
                    catch( Exception e )
                    {
                    }
                }

                _putLocal(key,reg);
                // The props passed on are the cache entry's, which for a re-added handle are the
                // ones first registered.
                service.listenerAssigned(reg.handle,reg.props);
            }

            Iterator it3 = deadKeys.iterator();
            while( it3.hasNext() )
            {
                Object key = it3.next();
                // Entries owned by other nodes stay in localMap; only this node's dead keys are
                // removed.
                HandleRegistration reg = (HandleRegistration)localMap.get(key);

                if( log.isDebugEnabled() )
                {
                    log.debug("Remote listener assignment removal detected in cache.");
                    try
                    {
                        log.debug("  Host String: "+reg.handle.hostString());
                    }
                    catch( Exception e )
                    {
                    }
                }

                localMap.remove(key);
                service.listenerUnassigned(reg.handle);
            }
        }
    }


    //
    // TreeCacheListener interface methods
    //


    public void cacheStarted(TreeCache cache) {}
    public void cacheStopped(TreeCache cache) {}

    public void nodeCreated(Fqn fqn)
    {
        try
        {
        
            // Events for other Fqns are ignored; only the registration root triggers a diff.
            if( fqn.equals(rootFqn) )
            {
                if( log.isDebugEnabled() )
                    log.debug("nodeCreated "+fqn.toString());

                Map nodeData = treeCache.get(fqn).getData();
                if( nodeData != null )
                    nodeDiffs(nodeData);
            }
        }
        catch( CacheException e )
        {
            log.error("Caught "+e.getClass().getName() + ", with message: "+e.getMessage(), e);
        }
    }


    public void nodeEvicted(Fqn fqn)
    {
        try
        {
            if( fqn.equals(rootFqn) )
            {
                if( log.isDebugEnabled() )
                    log.debug("nodeEvicted "+fqn.toString());

                // Eviction is handled as if the root had no registrations, so every key this node
                // owns locally is unassigned.
                nodeDiffs(new HashMap());
            }
        }
        catch( Exception e )
        {
            log.error("Caught "+e.getClass().getName() + ", with message: "+e.getMessage(), e);         
        }
    }


    public void nodeLoaded(Fqn fqn) {}


    public void nodeModified(Fqn fqn)
    {
        try
        {
            if( fqn.equals(rootFqn) )
            {
                if( log.isDebugEnabled() )
                    log.debug("nodeModified "+fqn.toString());

                // A root whose data is null is skipped rather than treated as empty.
                Map nodeData = treeCache.get(fqn).getData();
                if( nodeData != null )
                    nodeDiffs(nodeData);
            }
        }
        catch( CacheException e )
        {
            log.error("Caught "+e.getClass().getName() + ", with message: "+e.getMessage(), e);
        }
    }
        


    public void nodeRemoved(Fqn fqn)
    {
        try
        {
            if( fqn.equals(rootFqn) )
            {
                if( log.isDebugEnabled() )
                    log.debug("nodeRemoved "+fqn.toString());

                // As with eviction, removal of the root unassigns every registration this node
                // holds locally.
                nodeDiffs(new HashMap());
            }
        }
        catch( Exception e )
        {
            log.error("Caught "+e.getClass().getName() + ", with message: "+e.getMessage(), e);         
        }
    }
    
    
    public void nodeVisited(Fqn fqn) {}


    /**
     * Membership changes do nothing here; registrations of a node that left keep its name until
     * stop or assignToNode(true) changes them.
     */
    public void viewChange(View new_view) {}    
}
