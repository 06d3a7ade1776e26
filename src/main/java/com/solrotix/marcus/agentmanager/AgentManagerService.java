/*
 * Runs agents across a cluster partition. The resource master picks a node for each agent through
 * the agent's factory, and that node creates, registers and launches the agent. A tick thread then
 * drives every local agent on a fixed interval. Node assignments, owners, properties, types and
 * last tick times are kept in a distributed state shared by all nodes, next to a local agent cache
 * and a factory map. One bounded executor runs launchers, tick runners, asynchronous status
 * inserts and restarts after members leave. Agents and this manager are exposed through JRMP
 * proxies bound in JNDI, and status changes are broadcast as cluster notifications.
 */
package com.solrotix.marcus.agentmanager;

import com.solrotix.marcus.agent.AgentException;
import com.solrotix.marcus.agent.AgentFactoryMBean;
import com.solrotix.marcus.agent.AgentMBean;
import com.solrotix.marcus.agent.AgentNotFoundException;
import com.solrotix.marcus.agent.AgentState;
import com.solrotix.marcus.agent.InvalidAgentException;
import com.solrotix.marcus.agent.Status;
import com.solrotix.marcus.agent.db.AgentStatus;
import com.solrotix.marcus.agent.notification.AgentEvent;
import com.solrotix.marcus.agent.notification.AgentNotification;
import com.solrotix.marcus.agent.notification.AgentStatusEvent;
import com.solrotix.marcus.agent.notification.IAgentNotificationFilter;
import com.solrotix.marcus.agent.notification.rmi.RemoteListenerHandle;
import com.solrotix.marcus.services.BaseClusteredSingletonService;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

import org.apache.commons.pool.BasePoolableObjectFactory;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;
import org.jboss.ha.framework.interfaces.ClusterNode;
import org.jboss.ha.framework.interfaces.HAPartition;
import org.jboss.invocation.jrmp.server.JRMPProxyFactoryMBean;
import org.jboss.jmx.adaptor.rmi.RMIAdaptor;
import org.jboss.mx.util.MBeanProxy;
import org.jboss.mx.util.MBeanProxyCreationException;
import org.jboss.system.ServiceContext;
import org.jboss.system.ServiceControllerMBean;
import org.jboss.util.naming.Util;
import org.w3c.dom.Element;

/**
 * <p>
 * Clustered Service used by controller to route requests to Agent Factories running in the cluster.
 * </p>
 */
public class AgentManagerService extends BaseClusteredSingletonService implements AgentManagerServiceMBean,
                                                                                  HAPartition.HAMembershipListener {

  /**
   * Constant used to signal an Agent that is "frozen".
   */
  public static final     long    DEAD_AGENT_THRESHOLD         = 1000 * 60 * 5;

  public static final     String  NOTIFICATION_LISTENERS_KEY   = "notificationListeners";

  /**
   * Stores references to each Agent running on this machine.
   */
  protected HashMap               agentRegistry                = new HashMap();

  /**
   * Interceptor stack used on Agent methods.
   */
  protected Element               agentInterceptors;

  /**
   * Interceptor stack used by clients when invoking methods on the Agent Manager.
   */
  protected Element               interceptors;

  /**
   * Name of partition associated with this Clustered Service.
   */
  protected ObjectName            partitionObjectName;

  /**
   * MBean Name of the Thread Pool used for processing Agent Notifications.
   */
  protected ObjectName            threadPoolName;

  /**
   * Milliseconds between tick passes. The tick thread waits with this value and adds it to the
   * start time of each pass to get the next pass time, so a change applies from the next pass
   * without a restart.
   */
  protected int                   tickInterval                 = 5000;

  protected int                   managerTickInterval          = 15000;

  /**
   * Runnable that effectsively drives Agents via the <i>tick</i> method.
   */
  protected AgentTickThread       tickRunnable;

  /**
   * Thread that runs tickRunnable. It is created and started at the end of startService, and
   * isAlive and destroyService inspect it.
   */
  protected Thread                tickThread;

  /**
   * Name given to the Hibernate Session Factory in JNDI to use for Agent management.
   */
  protected String                sessionFactoryName;

  /**
   * Looked up from JNDI under sessionFactoryName in startService. Every status save and history
   * query opens its sessions from it through openSession.
   */
  protected SessionFactory        sessionFactory;

  /**
   * Set at the start of each tick pass, before any agent is visited. It starts at construction
   * time, so it holds a value before the first pass.
   */
  protected long                  lastTickTime                 = System.currentTimeMillis();

  /**
   * Service used for managing registered notification listeners
   */
  protected AgentRemoteNotificationService agentListenerService;

  /**
   * ObjectName under which registerAgentManager creates the client-facing JRMP proxy factory
   * MBean. unregisterAgentManager stops, destroys and removes that same MBean.
   */
  private ObjectName              jrmpProxyFactoryName;

  // Data fields for jndi ------------------------------------------------------
  private ObjectName              invokerName;

  /**
   * When null, no client proxy is bound, startService skips the ClientInterceptors and InvokerName
   * checks, and registerAgentManager does nothing. getRemoteAgentManagerProxy looks up this same
   * name on each node.
   */
  private String                  jndiName;

  /**
   * Pool of Launchers used to start Agents.
   */
  private GenericObjectPool       launcherPool;

  /**
   * Maps the ObjectName of each registered Agent Factory to its proxy.
   */
  private Map                     agentFactories               = Collections.synchronizedMap(new HashMap());

  /**
   * Abstraction of DistributedState to manage agent attributes and state
   */
  private DistributedStateManager dsManager;

  /**
   * Local Agent map (cache)
   */
  private HashMap                 localAgentCache              = new HashMap();

  private long                    tickThreadStartTimeout       = 30 * 1000;

  private long                    tickThreadCompletionTimeout  = 60 * 1000;

  /**
   * Set in startService to agent/manager/ followed by the service name. In this class it is only
   * returned by getMasterJndiName.
   */
  private String                  masterJndiName;

  /**
   * A SynchronousQueue holds no tasks. The executor therefore runs a task only when a pool thread
   * is idle or one more thread can be created below the maximum; otherwise execute throws instead
   * of buffering.
   */
  private SynchronousQueue<Runnable> executorQueue        = new SynchronousQueue<Runnable>();

  /**
   * Factory used by ThreadPool to create new Threads
   */
  protected ThreadFactory                   statusThreadFactory  = new ThreadFactory() {
    // Every thread made by this factory joins this one group, and the group's active count feeds
    // the thread names.
    ThreadGroup threadGroup = new ThreadGroup("AgentManager Threads");

    public Thread newThread(Runnable r) {
      Thread t = new Thread(threadGroup, r);
      // Name numbers come from the live thread count, so they can repeat. With two group threads
      // alive, the new thread is named AgentManager Threads - Thread (3), and that number comes
      // back once threads have exited.
      t.setName(threadGroup.getName() + " - Thread (" + (threadGroup.activeCount() + 1) + ")");
      // Daemon threads do not keep the JVM alive, so pending status inserts or ticks are dropped
      // if the process exits.
      t.setDaemon(true);

      return t;
    }
  };

  /**
   * Thread pool used to start and tick Agents and to post Agent status changes to the database
   */
  protected ThreadPoolExecutor              executorService;

  /**
   * Default Constructor
   * @throws MalformedObjectNameException
   */
  public AgentManagerService() throws MalformedObjectNameException {
    // The pool has to exist before its factory, because the factory hands the pool to each
    // Launcher so the Launcher can return itself after running.
    this.launcherPool = new GenericObjectPool();

    this.launcherPool.setFactory(new LauncherPoolableObjectFactory(launcherPool));
    // Idle launchers are checked every 10 seconds and evicted once idle for 30 seconds. At most
    // 100 may be borrowed at once, and a borrow beyond that blocks until one is returned.
    this.launcherPool.setTimeBetweenEvictionRunsMillis(10 * 1000);
    this.launcherPool.setMinEvictableIdleTimeMillis(30 * 1000);
    this.launcherPool.setMaxActive(100);
    this.launcherPool.setWhenExhaustedAction(GenericObjectPool.WHEN_EXHAUSTED_BLOCK);
  }

  public void setSessionFactoryName(String sessionFactoryName) {
    // JNDI name that startService resolves to the Hibernate SessionFactory; start-up fails when it
    // is not set.
    this.sessionFactoryName = sessionFactoryName;
  }

  public String getSessionFactoryName() {
    return sessionFactoryName;
  }

  /**
   * Set the default interval at which the Agents are polled
   * @jmx:managed-attribute
   */
  public void setTickInterval(int interval) {
    // The tick loop reads this at each wait and each scheduling step, so the new value takes
    // effect on the running thread.
    tickInterval = interval;
  }

  /**
   * Get the default tick interval
   * @jmx:managed-attribute
   */
  public int getTickInterval() {
    return tickInterval;
  }

  /**
   * Set the default interval at which the Agent manager is polled (in milliseconds)
   * @jmx:managed-attribute
   */
  public void setManagerTickInterval(int interval) {
    managerTickInterval = interval;
  }

  /**
   * Get the default tick interval for the Manager
   * @jmx:managed-attribute
   */
  public int getManagerTickInterval() {
    return managerTickInterval;
  }

  /**
   * Set the object name of the JRMP proxy factory which is dynamically loaded
   * @jmx:managed-attribute
   */
  public void setJRMPProxyFactoryName(ObjectName name) {
    jrmpProxyFactoryName = name;
  }

  /**
   * Return the object name of the JRMP proxy factory which is dynamically loaded
   * @jmx:managed-attribute
   */
  public ObjectName getJRMPProxyFactoryName() {
    return jrmpProxyFactoryName;
  }

  /**
   * Sets the ObjectName of the Service that manages Thread groups and Thread pools.
   * @jmx:managed-attribute
   */
  public void setThreadPoolName(ObjectName name) {
    threadPoolName = name;
  }

  /**
   * Returns the ObjectName of the Service that manages Thread groups and Thread pools.
   * @jmx:managed-attribute
   */
  public ObjectName getThreadPoolName() {
    return threadPoolName;
  }

  /**
   * Interceptors used for Agent Proxies
   * @jmx:managed-attribute
   */
  public void setAgentInterceptors(Element interceptors) {
    // Applied as client interceptors on every agent's JRMP proxy that registerAgent creates;
    // startService refuses to start without it.
    this.agentInterceptors = interceptors;
  }

  /**
   * Agent interceptors to be used to create proxies.
   * @jmx:managed-attribute
   */
  public Element getAgentInterceptors() {
    return agentInterceptors;
  }

  /**
   * Client interceptors to be used to create a proxy.
   * @jmx:managed-attribute
   */
  public void setClientInterceptors(Element interceptors) {
    // Applied to the manager's own client proxy in registerAgentManager, and required only when a
    // JNDI name is set.
    this.interceptors = interceptors;
  }

  /**
   * Client interceptors to be used to create a proxy.
   * @jmx:managed-attribute
   */
  public Element getClientInterceptors() {
    return interceptors;
  }

  /**
   * Get the invoker which is used to locate a target MBean by providing an <code>ObjectName</code> name.
   * @jmx:managed-attribute
   */
  public ObjectName getInvokerName() {
    return this.invokerName;
  }

  /**
   * Set the name of the invoker which is used to locate a target MBean by providing an <code>ObjectName</code> name.
   * @jmx:managed-attribute
   */
  public void setInvokerName(ObjectName name) {
    // Invoker set on both the manager's proxy factory and every agent's proxy factory.
    this.invokerName = name;
  }

  /**
   * Get jndi name
   * @jmx:managed-attribute
   */
  public String getJndiName() {
    return jndiName;
  }

  /**
   * set jndi name
   * @jmx:managed-attribute
   */
  public void setJndiName(String name) {
    this.jndiName = name;
  }

  /**
   * Return the ObjectName of the partition that this class belongs to.
   * @jmx:managed-attribute
   */
  public ObjectName getPartitionObjectName() {
    return partitionObjectName;
  }

  public long getTickThreadCompletionTimeout() {
    return tickThreadCompletionTimeout;
  }

  /**
   * Tick thread completion timeout
   * @jmx:managed-attribute
   */
  public void setTickThreadCompletionTimeout(long tickThreadCompletionTimeout) {
    this.tickThreadCompletionTimeout = tickThreadCompletionTimeout;
  }

  public long getTickThreadStartTimeout() {
    return tickThreadStartTimeout;
  }

  /**
   * Tick thread start timeout
   * @jmx:managed-attribute
   */
  public void setTickThreadStartTimeout(long tickThreadStartTimeout) {
    this.tickThreadStartTimeout = tickThreadStartTimeout;
  }

  /**
   * Sets the ObjectName of the partition that this class belongs to.
   * @jmx:managed-attribute
   */
  public void setPartitionObjectName(ObjectName partitionObjectName) throws AttributeNotFoundException,
                                                                    InstanceNotFoundException, MBeanException,
                                                                    ReflectionException {
    // Only stored here; startService reads the PartitionName attribute from this MBean to name the
    // partition.
    this.partitionObjectName = partitionObjectName;
  }

  /**
   * Delegates to the base singleton start.
   * @jmx:managed-operation
   */
  public void startSingleton() {
    super.startSingleton();
  }

  /**
   * Delegates to the base singleton stop.
   * @jmx:managed-operation
   */
  public void stopSingleton() {
    super.stopSingleton();
  }

  protected void createService() throws Exception {
    super.createService();
  }

  /**
   * Destroy service and make sure the tick thread dies.
   */
  protected void destroyService() throws Exception {
    super.destroyService();
    // The tick thread is asked to stop only when it is alive and has not already been told to
    // exit. The wait of up to 3 seconds ends early on the notifyAll the tick loop issues after its
    // last pass, and an interrupt simply ends the wait.
    if (tickThread != null && tickThread.isAlive() && tickRunnable != null && !tickRunnable.exit) {
      tickRunnable.stop();
      try {
        synchronized (tickRunnable) {
          tickRunnable.wait(3 * 1000);
        }
      } catch (InterruptedException ie) {
      }
    }
  }

  /**
   * Starts the Agent Manager
   * @jmx:managed-operation
   */
  protected void startService() throws Exception {
    // Required attributes are checked before anything is created, so a misconfigured service fails
    // before it joins the partition.
    if (agentInterceptors == null) throw new Exception("AgentInterceptors attribute is not specified.");
    if (sessionFactoryName == null) throw new Exception("SessionFactoryName attribute is not specified.");
    if (threadPoolName == null) throw new Exception("ThreadPoolName attribute is not specified.");
    if (partitionObjectName == null) throw new Exception("PartitionObjectName attribute is not specified.");
    if (jndiName != null) {
      if (interceptors == null) throw new Exception("ClientInterceptors attribute is not specified.");
      if (invokerName == null) throw new Exception("InvokerName attribute is not specified.");
    }
    // Core size 1, up to 50 threads, and extra threads end after 60 idle seconds. The same pool
    // runs launchers, tick runners, status inserts and membership restarts, so a burst in one of
    // them can cause rejections in the others.
    executorService = new ThreadPoolExecutor(1, 50, 60, TimeUnit.SECONDS, executorQueue, statusThreadFactory);

    // Look up partition name
    super.setPartitionName((String) getServer().getAttribute(partitionObjectName, "PartitionName"));
    // The partition name must be read from the partition MBean before the base service starts, and
    // the master JNDI name is derived from the service name.
    this.masterJndiName = "agent/manager/" + getServiceName();

    // Call super class and then process
    super.startService();

    // Create Distributed State Manager
    this.dsManager = new DistributedStateManager(this.getClusterNodeName(), getPartition().getDistributedStateService());

    // Get the local session factory to be used
    InitialContext iniCtx = null;

    // If the session factory cannot be found, start-up aborts with a NamingException after the
    // base service and the distributed state manager are already in place.
    iniCtx = new InitialContext();
    sessionFactory = (SessionFactory) iniCtx.lookup(sessionFactoryName);

    // Listen for cluster membership changes.
    getPartition().registerMembershipListener(this);
    // Registers this object under its service name, so partition calls addressed by that name are
    // dispatched to its methods.
    getPartition().registerRPCHandler(this.getServiceName().toString(), this);

    // Create proxies to receive invocations and deploy
    registerAgentManager();

    // Construct and bind Remote Notification Listener Service
    agentListenerService = new AgentRemoteNotificationService(getPartition());

    // The tick thread starts last, once the distributed state, session factory, proxies and
    // notification service it uses all exist.
    this.tickRunnable = new AgentTickThread();
    tickThread = new Thread(tickRunnable, "MARCuS Thread - Agent Ticker");
    tickThread.start();
  }

  protected void stopService() throws Exception {
    super.stopService();

    // Stop order: the base service stops first, then the tick loop is signalled but not joined.
    // The executor refuses new tasks but lets running ones finish, then membership callbacks end
    // and the client proxy is removed.
    tickRunnable.stop();
    executorService.shutdown();

    // Unregister from cluster membership
    getPartition().unregisterMembershipListener(this);

    // Remove the client proxy factory
    unregisterAgentManager();
  }

  public boolean isAlive() {
    // Reports whether the tick thread still runs; it ends after kill or stopService makes its loop
    // exit.
    return tickThread.isAlive();
  }

  public void kill() {
    // Signals the tick loop to exit after its current pass, while the service itself stays
    // started.
    tickRunnable.stop();
  }

  public ObjectName[] getAgentURIs(ObjectName agentFactory) throws MalformedObjectNameException {
    return dsManager.getAgentURIs(agentFactory);
  }
  
  /**
   * Names of agents this node is creating right now, guarded by synchronizing on the map itself. A
   * second concurrent request for the same name gets that name back at once instead of creating a
   * duplicate.
   */
  protected Map<ObjectName, Boolean> agentsStarting = new HashMap<ObjectName, Boolean>();

  /**
   * Creates and starts an agent on this node when the factory MBean is registered here and
   * started, and returns the agent URI. It returns null when the factory is absent or not started.
   */
  public ObjectName executeOnThisNode(ObjectName agentFactory, Map props) throws MalformedObjectNameException, InvalidFactoryException, AgentException {
    AgentMBean mbean = null;
    AgentFactoryMBean factory = null;
    MBeanServer server = getServer();
    if (server.isRegistered(agentFactory)) {
      factory = getLocalAgentFactoryProxy(agentFactory);
      if (factory != null && factory.getState() == STARTED) {
        // The factory derives the agent's MBean name from the properties, so equal properties map
        // to the same agent. That name drives both the duplicate check and the local registration
        // check.
        ObjectName mbeanName = factory.objectName(props);
        
        synchronized(agentsStarting) {
          if (agentsStarting.get(mbeanName) != null) {
            // Agent is already starting elsewhere return the URI
            return mbeanName;
          } else {
            agentsStarting.put(mbeanName, Boolean.TRUE);
          }
        }
        
        try {
          // An agent already registered on this node is not recreated; a proxy to it is returned,
          // so repeated requests for the same agent do not launch it twice.
          if (!server.isRegistered(mbeanName)) {
            mbean = factory.newInstance(agentFactory, props);
            String node = getClusterNodeName();
            // The assignment is rewritten only when it names another node or none, for example
            // when the master gave an empty answer and the caller fell back to this node.
            String registered = dsManager.getNodeAssignment(mbeanName);
            if (!node.equals(registered)) {
              synchronized (dsManager) {
                this.dsManager.setNodeAssignment(mbeanName, getClusterNodeName());
              }
            }

            // Registration comes before the launch, so the agent is reachable and recorded in
            // distributed state by the time its start runs.
            registerAgent(mbean);

            log.info("Execute Agent: (" + '"' + agentFactory + '"' + ", " + props + ") as " + mbeanName
                     + " master node is " + getClusterNodeName());

            // Use pool of ThreadWorkers to start the execution of an Agent
            Launcher launcher = (Launcher) launcherPool.borrowObject();
            // Borrowing blocks while 100 launchers are out. After running, the launcher returns
            // itself to the pool whether the start succeeded or failed.
            launcher.setAgent(mbean);
            try {
              executorService.execute(launcher);
            } catch (RejectedExecutionException ree) {
              // A launcher that never runs never returns itself to the pool.
              launcherPool.returnObject(launcher);
              throw ree;
            }
          } else {
            mbean = getLocalAgentProxy(mbeanName);
          }
        } catch (Throwable t) {
          // Any failure after creation rolls back: the newly created agent is destroyed and
          // unregistered. The error is rethrown as an AgentException, and other throwables are
          // wrapped in one.
          log.error("Error creating and starting Agent \"" + mbeanName + "\" - " + t.getMessage(), t);
          if (mbean != null) {
            try {
              mbean.destroy();
              unregisterAgent(mbean);
            } catch (Throwable nested) {
              log.error("Error occurred while attempting to destroy and unregister Agent " + '"' + mbean
                        + '"' + ".", nested);
            }
          }
          if (t instanceof AgentException) {
            throw (AgentException) t;
          } else {
            throw new AgentException(t);
          }
        } finally {
          synchronized(agentsStarting) {
            // The marker is cleared on success and on failure, so a later request for the same
            // name can start the agent again.
            agentsStarting.remove(mbeanName);
          }
        }
      } else {
        log.warn("Factory " + '"' + agentFactory + '"' + " is not registered or is not started");
      }
    }

    // A null result means the factory MBean is not registered on this node or is not started.
    return mbean != null ? mbean.getURI() : null;
  }

  /**
   * Execute the agent on the cluster node chosen by the master, trying other nodes if that fails
   */
  public ObjectName execute(ObjectName agentFactory, Map props) throws AgentException, MalformedObjectNameException {
    ObjectName uri = null;
    if (log.isDebugEnabled()) {
      log.debug("execute(" + '"' + agentFactory + '"' + ", " + props + ")");
    }
    // The start time is taken only when debug logging is on, matching the only place it is read.
    long then = 0;
    if(log.isDebugEnabled()) {
      then = System.currentTimeMillis();
    }
    try {
      // Nodes that failed to execute the agent. It is null on the first call, so the master may
      // pick any member.
      List nodesFailedRegister = null;
      
      // The master chooses the node; registerReplica turns an empty answer into this node's name.
      String node = registerReplica(agentFactory, props, nodesFailedRegister);
      if (node.equals(getClusterNodeName())) {
        uri = executeOnThisNode(agentFactory, props);
      } else {
        // Each attempt asks the node chosen last, and the array only bounds the number of
        // attempts; it is not walked. On an AgentException the failing node is excluded and the
        // master chooses again. With three members, at most three attempts run, and each failed
        // node is removed from the candidates the factory sees. A repeat choice of this node goes
        // through the local JNDI context.
        ClusterNode nodes[] = getPartition().getClusterNodes();
        for (int i = 0; i < nodes.length; i++) {
          try {
            AgentManagerServiceMBean svc = getRemoteAgentManagerProxy(node);
            return svc.executeOnThisNode(agentFactory, props);
          } catch (AgentException remoteError) {
            if (nodesFailedRegister == null) {
              nodesFailedRegister = new ArrayList();
            }
            if (!nodesFailedRegister.contains(node)) {
              nodesFailedRegister.add(node);
            }
            node = registerReplica(agentFactory, props, nodesFailedRegister);
          }
        }
        // Reached when every attempt failed; the outer catch rewraps this exception like any
        // other.
        throw new AgentException("Could not successfull execute Agent!");
      }
    } catch (Throwable th) {
      // Every failure, an AgentException included, is replaced by a new AgentException carrying
      // only the message and stack trace; the original cause object is not attached.
      AgentException ae = new AgentException(th.getMessage());
      ae.setStackTrace(th.getStackTrace());
      throw ae;
    } finally {
      if(log.isDebugEnabled()) {
        log.debug("execute(" + '"' + agentFactory + '"' + ", " + props + ")"
                  + " - took " + (System.currentTimeMillis() - then) + " millis.");
      }
    }

    return uri;
  }

  /**
   * Computes the agent name through a locally registered factory. An unregistered factory raises
   * InvalidAgentException, and a null factory proxy yields null.
   */
  protected ObjectName agentObjectName(ObjectName agentFactory, Map props) throws Exception {
    ObjectName agentObjectName = null;
    AgentFactoryMBean factory = null;
    MBeanServer server = getServer();
    if (server.isRegistered(agentFactory)) {
      factory = getLocalAgentFactoryProxy(agentFactory);
      if (factory != null) {
        agentObjectName = factory.objectName(props);
      }
    } else {
      throw new InvalidAgentException("Factory MBean is not registered: " + agentFactory);
    }

    return agentObjectName;
  }

  /**
   * Asks the master to choose and record a node for the agent. A null or empty answer, which a
   * node that is not master returns, becomes this node's name.
   */
  protected String registerReplica(ObjectName agentFactory, Map props, List excludeNodes) throws Exception {
    String replicaMasterNode = (String) callMethodOnMaster("_registerReplica",
                                                           new Object[] { agentFactory, props, excludeNodes },
                                                           new Class[] { ObjectName.class, Map.class, List.class });
    if (replicaMasterNode == null || replicaMasterNode.length() == 0) {
      replicaMasterNode = this.getClusterNodeName();
    }

    return replicaMasterNode;
  }

  /**
   * Runs on the node that receives the master call. Only the resource master chooses and records a
   * node; any other node returns null.
   */
  public String _registerReplica(ObjectName agentFactory, Map props, List excludeNodes) {
    String replicaMasterNode = null;

    try {
      if (log.isTraceEnabled()) {
        log.trace("_registerReplica: isMaster=" + isResourceMaster());
      }
      if (isResourceMaster()) {
        ObjectName agentObjectName = null;
        AgentFactoryMBean factory = null;
        factory = getLocalAgentFactoryProxy(agentFactory);
        agentObjectName = factory.objectName(props);
        // The candidates are the current partition view minus the nodes that already failed, and
        // the factory chooses among them with access to the distributed state.
        List allMembers = new ArrayList(getPartition().getCurrentView());
        if (excludeNodes != null) {
          for (Iterator i = excludeNodes.iterator(); i.hasNext();) {
            allMembers.remove(i.next());
          }
        }
        replicaMasterNode = factory.chooseAgentMasterNode(props, allMembers, this.dsManager);
        if(log.isDebugEnabled()) {
          log.debug("Factory chose node assignment: " + replicaMasterNode + " for Agent " + agentObjectName);
        }
        
        // An empty choice from the factory defaults to the master's own node.
        if (replicaMasterNode == null || replicaMasterNode.length() == 0) {
          replicaMasterNode = this.getClusterNodeName();
        }
        
        if(log.isDebugEnabled()) {
          log.debug("New assignedNodeName: " + replicaMasterNode + " for Agent " + agentObjectName);
        }

        // Assignment writes are synchronized on the state manager, the same lock that
        // executeOnThisNode and _unregisterReplica use.
        synchronized (dsManager) {
          dsManager.setNodeAssignment(agentObjectName, replicaMasterNode);
        }
      }
    } catch (Throwable t) {
      // should never happen
      log.error("Error registering replica.", t);
    }

    // Null when this node is not master or when any step above threw, since errors are only
    // logged; the caller then uses its own node.
    return replicaMasterNode;
  }

  /**
   * Clears the assignment for the agent the factory names for these properties. It does nothing
   * when the factory is not registered locally, and it logs rather than throws when the lookup
   * fails.
   */
  protected void unregisterReplica(ObjectName agentFactory, Map props) throws Exception {
    AgentFactoryMBean factory = null;
    MBeanServer server = getServer();
    if (server.isRegistered(agentFactory)) {
      factory = getLocalAgentFactoryProxy(agentFactory);
      if (factory != null) {
        try {
          ObjectName mbeanName = factory.objectName(props);
          unregisterReplica(mbeanName);
        } catch (Throwable t) {
          // should never happen
          log.error("Error unregistering replica.", t);
        }
      }
    }
  }

  protected void unregisterReplica(ObjectName mbeanName) throws Exception {
    // Runs _unregisterReplica on the master, since only the master writes assignments.
    callMethodOnMaster("_unregisterReplica", new Object[] { mbeanName }, new Class[] { ObjectName.class });
  }

  public void _unregisterReplica(ObjectName mbeanName) throws Exception {
    if(log.isDebugEnabled()) {
      log.debug("_unregisterReplica: " + mbeanName);
    }
    try {
      if (isResourceMaster()) {
        synchronized (dsManager) {
          // A null assignment records that the agent is placed on no node.
          this.dsManager.setNodeAssignment(mbeanName, null);
        }
      }
    } catch (Throwable t) {
      // should never happen
      log.error("Error unregistering replica.", t);
    }
  }

  /**
   * MBeanServer already knows where the Agent is located
   */
  public AgentMBean getAgent(ObjectName agentFactory, Map props) throws AgentException {
    ObjectName mbeanName = null;
    try {
      // Any failure building the name, an unregistered factory included, surfaces as an
      // AgentException.
      mbeanName = agentObjectName(agentFactory, props);
    } catch (Throwable t) {
      throw new AgentException("Error constructing Agent ObjectName", t);
    }
    return getAgent(mbeanName);
  }

  /**
   * MBeanServer already knows where the Agent is located
   */
  public AgentMBean getAgent(ObjectName agentURI) throws AgentException {
    if(log.isDebugEnabled()) {
      log.debug("getAgent: " + agentURI);
    }
    try {
      // Always goes through getRemoteAgentProxy. Even for an agent owned by this node, it returns
      // the JNDI-bound proxy, not the raw MBean.
      return getRemoteAgentProxy(agentURI);
    } catch (Throwable t) {
      // The replacement exception keeps the message and stack trace but not the cause.
      AgentException ae = new AgentException(t.getMessage());
      ae.setStackTrace(t.getStackTrace());
      throw ae;
    }
  }

  /**
   * Only this node is considered. It answers when the type's MBean is registered locally, and any
   * error during the check counts as not found.
   */
  public AgentManagerServiceMBean getAgentManagerFor(ObjectName agentType) throws AgentNotFoundException {
    MBeanServer server = getServer();
    try {
      if (server.isRegistered(agentType)) {
        return this;
      }
    } catch (Throwable th) {
      // Ignore
    }
    throw new AgentNotFoundException("Could not find an Agent Manager that supports Agent Type " + '"' + agentType + '"'
                                     + ".");
  }

  public int getState(ObjectName uri) throws AgentException {
    // Tries the local proxy first, then the remote lookups; a missing agent raises AgentException.
    AgentMBean proxy = getAgentProxy(uri);
    return proxy.getLifeCycleState();
  }

  public String getClusterNodeName() {
    // This node's name is the key for node assignments and ownership in the distributed state.
    return getPartition().getClusterNode().getName();
  }

  public AgentState setAgentState(AgentMBean agent, Status status, String message, Throwable t) {
    // Takes the type, URI and lifecycle state from the agent itself.
    return setAgentState(agent.getAgentType(), agent.getURI(), agent.getLifeCycleState(), status, message, t);
  }

  public AgentState setAgentState(ObjectName agentType, ObjectName uri, int state, Status status, String message,
                                  Throwable t) {
    AgentStatus newState = new AgentStatus();
    Date now = new Date();
    StringWriter msg = null;

    // With a message over 255 characters, the record and the notification keep the first 255. The
    // full text plus a newline starts the buffer that becomes the notification's detail and, when
    // a throwable is given, the record's error text ahead of the stack trace.
    if (message != null && message.length() > 255) {
      msg = new StringWriter();
      msg.write(message + "\n");
      message = message.substring(0, 255);
    }

    if (uri != null) {
      newState.setAgentURI(uri.toString());
    }

    // The status is stored by its enum ordinal, so reordering the Status constants changes the
    // meaning of stored rows.
    newState.setStatus(status.ordinal());
    newState.setState(state);
    newState.setMessage(message);
    if (agentType != null) {
      newState.setAgentType(agentType.toString());
    }
    if (t != null) {
      if (msg == null) {
        msg = new StringWriter();
      }
      t.printStackTrace(new PrintWriter(msg));
      newState.setErrorText(msg.toString());
    }
    // The record and the notification share this one timestamp. If the executor rejects the insert
    // task below, the exception leaves this method before any notification is sent.
    newState.setCreateDate(now);

    // Insert the status record asynchronously
    executorService.execute(new Runnable() {
      // Runs on a pool thread with its own session, so the caller does not wait for the database;
      // save failures are only logged.
      public void run() {
        Session session = null;
        try {
          session = openSession(sessionFactory);
          session.save(newState);
        } catch (Throwable th) {
          log.error("Unable to commit transaction to create new agent status.", th);
        } finally {
          closeSession(session);
        }
      }
    });

    try {
      // Building the event calls toString on the URI and the type, so a null for either fails
      // here. The failure is logged and the record is still returned.
      AgentNotification notification = new AgentNotification(uri, agentType);
      notification.setUserData(new AgentStatusEvent(uri.toString(), agentType.toString(), state, status, message, msg != null
                                                                                                                     ? msg.toString()
                                                                                                                     : null,
                                                    now));
      sendAgentNotification(notification);
    } catch (Throwable th) {
      log.error("Error sending Agent Notification - " + th.getMessage(), th);
    }

    return newState;
  }

  public List<AgentState> getStateHistory(ObjectName uri) throws AgentException {
    List<AgentState> states = null;

    Session session = openSession(sessionFactory);
    try {
      // Loads the rows for the URI, newest first by creation date.
      states = session.createCriteria(AgentStatus.class).add(Expression.eq("agentURI", uri.toString())).addOrder(Order.desc("createDate")).list();
      // An empty history throws inside the try, so callers receive it wrapped in an AgentException
      // with the not-found message appended.
      if (states.size() == 0) {
        throw new AgentNotFoundException("No status history for agent " + '"' + uri + '"' + "!");
      }
    } catch (Throwable t) {
      throw new AgentException("Could not query status history for agent " + '"' + uri + '"' + "! - "
                               + t.getMessage(), t);
    } finally {
      closeSession(session);
    }

    return states;
  }

  public AgentState getAgentState(ObjectName uri) throws AgentException {
    AgentMBean agent = null;
    AgentState status = null;
    try {
      // A live agent, local or remote, is preferred over the database, and a failed lookup only
      // switches to the recorded history.
      agent = getAgentProxy(uri);
    } catch (AgentException ae) {
      // Swallowed
    }
    if (agent != null) {
      status = agent.getAgentState();
    } else {

      Session session = openSession(sessionFactory);
      try {
        // Agent not found; use the latest recorded status
        Criteria criteria = session.createCriteria(AgentStatus.class).add(Expression.eq("agentURI", uri.toString())).addOrder(Order.desc("createDate"));
        // Fetch size is only a JDBC hint, so the query may still return every row; the first row,
        // the newest, is used.
        criteria.setFetchSize(1);
        List states = criteria.list();
        if (states.size() == 0) {
          // With no live agent and no history, a placeholder is returned with the undefined state,
          // status OK and message "Unknown".
          status = new AgentStatus(uri == null ? null : uri.toString(), AgentState.STATE_UNDEFINED, Status.OK, "Unknown");
        } else {
          status = (AgentState) states.get(0);
        }
      } finally {
        closeSession(session);
      }
    }
    return status;
  }

  public void destroyAgent(ObjectName uri) throws AgentException {
    if(log.isDebugEnabled()) {
      log.debug("destroyAgent: " + uri);
    }
    // An agent of another node is destroyed and unregistered by that node's manager.
    String node = dsManager.getClusterNodeName(uri);
    // The request is forwarded only when another node owns the agent and the agent is not
    // registered here; otherwise this node handles it.
    if (node != null && !node.equals(getClusterNodeName()) && !getServer().isRegistered(uri)) {
      getRemoteAgentManagerProxy(node).destroyAgent(uri);
      return;
    }
    AgentMBean agent = null;
    try {
      // A missing agent is not an error; the method then does nothing.
      agent = getAgentProxy(uri);
    } catch (AgentException ae) {
      // swallowed
    }
    if (agent != null) {
      // Notify listeners before destroying
      AgentNotification notification = new AgentNotification(agent.getURI(), agent.getAgentType());
      // Listeners hear of the destruction before it happens, even if destroy then fails.
      notification.setUserData(new AgentEvent(AgentEvent.TYPE_DESTROYED));
      sendAgentNotification(notification);

      try {
        // Destroy comes before unregister, so the MBean is still reachable while the agent shuts
        // down.
        agent.destroy();
        unregisterAgent(agent);
      } catch (Throwable t) {
        AgentException ae = new AgentException(t.getMessage());
        ae.setStackTrace(t.getStackTrace());
        throw ae;
      }
    }
  }

  public void stopAgent(ObjectName uri) throws Exception {
    log.debug("Stopping Agent " + '"' + uri + '"' + ".");
    try {
      // Stops, destroys and unregisters in that order. Any failure is rethrown unchanged, which
      // TickRunner relies on to fall back to destroyAgent.
      AgentMBean agent = getAgentProxy(uri);
      if (agent != null) {
        agent.stop();
        agent.destroy();
        unregisterAgent(agent);
      }
    } catch (Throwable t) {
      throw t;
    }
  }

  /**
   * Relentlessly kill an Agent
   */
  public void killOrphan(String clusterNodeName, ObjectName uri) {
    // Reaches the node's MBean server through a jnp provider URL for that node and the
    // jmx/rmi/RMIAdaptor binding. It destroys the agent through a dynamic proxy and then
    // unregisters its MBean.
    Hashtable properties = new Hashtable();
    properties.put("java.naming.provider.url", "jnp://" + clusterNodeName);
    InitialContext ctx;
    try {
      ctx = new InitialContext(properties);
      Object obj = ctx.lookup("jmx/rmi/RMIAdaptor");
      RMIAdaptor remoteMBeanServer = (RMIAdaptor) PortableRemoteObject.narrow(obj, RMIAdaptor.class);
      if (remoteMBeanServer.isRegistered(uri)) {
        ProxyHandler handler = new ProxyHandler(remoteMBeanServer, uri);
        AgentMBean remote = (AgentMBean) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(),
                                                                new Class[] { AgentMBean.class }, handler);
        // Destroy errors are ignored so that the unregister still runs.
        try {
          remote.destroy();
        } catch (Throwable t) {
          // nothing
        }
        remoteMBeanServer.unregisterMBean(uri);
      }
    } catch (NamingException ne) {
      // ignore
    } catch (Throwable t) {
      // Naming failures, such as a lookup on a node that cannot be reached, are ignored silently;
      // other failures are logged as warnings.
      log.warn("Could not kill Orphan Agent " + '"' + uri + '"' + " on cluster node " + clusterNodeName + "!", t);
    }
  }

  /**
   * Creates and registers Agent Manager(s) in JNDI for usage by the outside world.
   */
  protected void registerAgentManager() throws Exception {
    // Create a JRMPProxyFactory to bind in JNDI to receive invocations
    if (jndiName != null) {
      MBeanServer server = getServer();

      String serviceName = getServiceName().getKeyProperty("name");
      if (serviceName == null) serviceName = getServiceName().getKeyProperty("service");
      if (serviceName == null) serviceName = this.getClass().getName();

      // Create Proxy Factory and set-attributes.
      ServiceControllerMBean serviceController = (ServiceControllerMBean) MBeanProxy.get(ServiceControllerMBean.class,
                                                                                         ServiceControllerMBean.OBJECT_NAME,
                                                                                         server);

      // Add this service as a dependency so the JRMPProxyFactoryMBean is started after it.
      ArrayList dependencies = new ArrayList();
      dependencies.add(getServiceName());

      // The proxy factory MBean is created with this deployment's class loader. It is set to
      // forward invocations to this service and to expose only the AgentManagerServiceMBean
      // interface.
      ObjectInstance objInstance = server.createMBean("org.jboss.invocation.jrmp.server.JRMPProxyFactory",
                                                      this.jrmpProxyFactoryName,
                                                      this.getDeploymentInfo().ucl.getObjectName());
      JRMPProxyFactoryMBean proxyFactory = (JRMPProxyFactoryMBean) MBeanProxy.get(JRMPProxyFactoryMBean.class,
                                                                                  objInstance.getObjectName(),
                                                                                  server);
      proxyFactory.setInvokerName(this.invokerName);
      proxyFactory.setJndiName(this.jndiName);
      proxyFactory.setTargetName(getServiceName());
      proxyFactory.setInvokeTargetMethod(true);
      proxyFactory.setExportedInterfaces(new Class[] { AgentManagerServiceMBean.class });
      proxyFactory.setClientInterceptors(this.interceptors);

      serviceController.create(jrmpProxyFactoryName, dependencies);

      // Since service is internal, starting it directly is ok
      ServiceContext ctx = serviceController.getServiceContext(jrmpProxyFactoryName);
      // The service context is forced to CONFIGURED before start. Start failures are logged at
      // info and do not fail startService.
      ctx.state = ServiceContext.CONFIGURED;
      try {
        serviceController.start(jrmpProxyFactoryName);
      } catch (Exception sse) {
        log.info(sse.getMessage(), sse);
      }
    }
  }

  /**
   * Tears down and removes any Agent Managers registered in JNDI by this call.
   */
  protected void unregisterAgentManager() {
    MBeanServer server = getServer();
    try {
      ServiceControllerMBean serviceController = (ServiceControllerMBean) MBeanProxy.get(ServiceControllerMBean.class,
                                                                                         ServiceControllerMBean.OBJECT_NAME,
                                                                                         server);
      // Stop, destroy and remove are each tried on their own, so one failure does not skip the
      // next step.
      if (jrmpProxyFactoryName != null) {
        try {
          serviceController.stop(jrmpProxyFactoryName);
        } catch (Throwable th) {
          log.warn("Could not stop service " + '"' + jrmpProxyFactoryName + '"' + ".", th);
        }
        try {
          serviceController.destroy(jrmpProxyFactoryName);
        } catch (Throwable th) {
          log.warn("Could not destroy service " + '"' + jrmpProxyFactoryName + '"' + ".", th);
        }
        try {
          serviceController.remove(jrmpProxyFactoryName);
        } catch (Throwable th) {
          log.warn("Could not remove MBean " + '"' + jrmpProxyFactoryName + '"' + ".", th);
        }
      }
    } catch (MBeanProxyCreationException e) {
      log.warn("Could not stop service " + '"' + jrmpProxyFactoryName + '"' + ".  Could not get ServiceController reference", e);
    }
  }

  /**
   * 1) Registers the MBean 2) Start the JRMPProxy and binds the Proxy into JNDI
   */
  protected synchronized void registerAgent(AgentMBean agent) throws Exception {
    // Each agent has three names: the local MBean name, the name of its JRMP proxy factory MBean,
    // and the JNDI name that factory binds.
    ObjectName localOBJ = agent.getLocalObjectName();
    ObjectName remoteOBJ = agent.getRemoteObjectName();
    String jndiName = agent.getJNDIName();

    if(log.isDebugEnabled()) {
      log.debug("Registering Agent - LocalName:" + localOBJ +
                ", RemoteName:" + remoteOBJ +
                ", jndiName:" + jndiName);
    }

    ServiceControllerMBean serviceController = (ServiceControllerMBean) MBeanProxy.get(ServiceControllerMBean.class,
                                                                                       ServiceControllerMBean.OBJECT_NAME,
                                                                                       server);

    // Unregister remote object Names
    try {
      // Leftovers from an earlier registration under the same names are torn down first, so
      // registering an agent again replaces the old entries instead of colliding with them.
      if (server.isRegistered(remoteOBJ)) {
        serviceController.stop(remoteOBJ);
        serviceController.destroy(remoteOBJ);
        serviceController.remove(remoteOBJ);
      }
    } catch (Throwable t) {
      log.error("Error unregistering remote Agent Proxy", t);
    }

    // Register local Agent MBean with server
    try {
      if (server.isRegistered(localOBJ)) {
        server.unregisterMBean(localOBJ);
      }
    } catch (Throwable t) {
      log.error("Error unregistering local Agent MBean", t);
    }

    // Errors from this registration are not caught here; in executeOnThisNode they lead to the
    // agent being destroyed and unregistered.
    server.registerMBean(agent, localOBJ);

    // Register and Deploy the Proxy
    if (server.isRegistered(remoteOBJ)) {
      serviceController.destroy(remoteOBJ);
      server.unregisterMBean(remoteOBJ);
    }

    try {
      InitialContext iniCtx = new InitialContext();
      // Any stale binding of the agent's JNDI name is removed first, and failures are logged only
      // at debug.
      Util.unbind(iniCtx, jndiName);
    } catch (Throwable t) {
      // Swallowed
      log.debug("Could not unbind RMI object for name " + '"' + jndiName + '"' + ".", t);
    }

    // The proxy factory exports the agent's own interface and targets the local MBean. It applies
    // the agent interceptor stack, not the client stack used for the manager's own proxy.
    ObjectInstance objInstance = server.createMBean("org.jboss.invocation.jrmp.server.JRMPProxyFactory", remoteOBJ,
                                                    this.getDeploymentInfo().ucl.getObjectName());
    JRMPProxyFactoryMBean proxyFactory = (JRMPProxyFactoryMBean) MBeanProxy.get(JRMPProxyFactoryMBean.class,
                                                                                objInstance.getObjectName(),
                                                                                server);
    proxyFactory.setInvokerName(this.getInvokerName());
    proxyFactory.setJndiName(jndiName);
    proxyFactory.setExportedInterface(agent.getAgentInterface());
    proxyFactory.setTargetName(localOBJ);
    proxyFactory.setInvokeTargetMethod(true);
    proxyFactory.setClientInterceptors(agentInterceptors);

    serviceController.register(remoteOBJ);
    serviceController.create(remoteOBJ);
    ServiceContext ctx = serviceController.getServiceContext(remoteOBJ);
    // Same CONFIGURED step as for the manager's proxy, after which the controller starts the proxy
    // factory.
    ctx.state = ServiceContext.CONFIGURED;
    serviceController.start(remoteOBJ);
    

    // Update state in Distributed State
    ObjectName uri = agent.getURI();
    // Properties, owner node, local name, type and an initial last tick are written so that other
    // nodes can find the agent and restart it after a node loss. The initial last tick also keeps
    // the tick loop from judging the agent frozen at once. The agent is then cached for
    // getLocalAgentProxy.
    this.dsManager.setAgentProperties(uri, agent.getProperties());
    this.dsManager.setClusterNodeName(uri, this.getClusterNodeName());
    this.dsManager.setLocalName(uri, localOBJ);
    this.dsManager.setAgentType(uri, agent.getAgentType());
    this.dsManager.setLastTick(uri, System.currentTimeMillis());

    // Add to local Agent Registry
    localAgentCache.put(uri, agent);
    if(log.isDebugEnabled()) {
      log.debug("Registered Agent - LocalName:" + localOBJ +
                ", RemoteName:" + remoteOBJ +
                ", jndiName:" + jndiName);
    }
  }

  /**
   * Removes the agent's MBeans, JNDI binding, cache entry, master assignment and distributed
   * state. The last four cleanups run whether the MBean removal succeeds or fails, each guarded so
   * one failure does not skip the rest. A removal failure is rethrown after them.
   */
  protected synchronized void unregisterAgent(final AgentMBean agent) throws Exception {
    final ObjectName uri = agent.getURI();
    log.debug("Unregistering Agent " + '"' + uri + '"' + ".");

    final String jndiName = agent.getJNDIName();
    final ObjectName remoteOBJ = agent.getRemoteObjectName();

    try {
      try {
        MBeanServer server = getServer();
        if (server.isRegistered(uri)) {
          server.unregisterMBean(uri);
        }

        // The agent's proxy factory is stopped, destroyed and removed through the service
        // controller.
        if (server.isRegistered(remoteOBJ)) {
          ServiceControllerMBean serviceController = (ServiceControllerMBean) MBeanProxy.get(ServiceControllerMBean.class,
                                                                                             ServiceControllerMBean.OBJECT_NAME,
                                                                                             server);
          serviceController.stop(remoteOBJ);
          serviceController.destroy(remoteOBJ);
          serviceController.remove(remoteOBJ);
        }
      } catch (UndeclaredThrowableException ute) {
        // Proxy calls can surface errors wrapped in UndeclaredThrowableException. A wrapped
        // InstanceNotFoundException counts as already removed; other wrapped exceptions are
        // unwrapped and rethrown.
        Throwable cause = ute.getCause();
        if (cause instanceof InstanceNotFoundException) {
          // Swallow it
        } else {
         
          if (cause instanceof Exception) {
            throw (Exception) ute.getCause();
          } else throw ute;
        }
      } catch (InstanceNotFoundException je) {
        // Swallowed
      }
    } catch (Throwable t) {
      try {
        InitialContext iniCtx = new InitialContext();
        Util.unbind(iniCtx, jndiName);
      } catch (Throwable t2) {
        // Swallow it
        log.debug("Could not unbind RMI object for name " + '"' + jndiName + '"' + ".", t2);
      }
      try {
        // Remove from local cache
        localAgentCache.remove(uri);
      } catch (Throwable t3) {
        // Should never happen
        log.error("Caught " + t3.getClass().getName() + ", with message: " + t3.getMessage(), t3);
      }
      try {
        unregisterReplica(uri);
      } catch (Throwable t3) {
        // Should never happen
        log.error("Caught " + t3.getClass().getName() + ", with message: " + t3.getMessage(), t3);
      }
      try {
        // Remove from distributed state
        dsManager.remove(uri);
      } catch (Throwable t3) {
        // Should never happen
        log.error("Caught " + t3.getClass().getName() + ", with message: " + t3.getMessage(), t3);
      }
      throw t;
    }

    try {
      InitialContext iniCtx = new InitialContext();
      Util.unbind(iniCtx, jndiName);
    } catch (Throwable t) {
      // Swallow it
      log.debug("Could not unbind RMI object for name " + '"' + jndiName + '"' + ".", t);
    }

    try {
      // Remove from local cache
      localAgentCache.remove(uri);
    } catch (Throwable t) {
      // Should never happen
      log.error("Caught " + t.getClass().getName() + ", with message: " + t.getMessage(), t);
    }

    try {
      unregisterReplica(uri);
    } catch (Throwable t) {
      // Should never happen
      log.error("Caught " + t.getClass().getName() + ", with message: " + t.getMessage(), t);
    }
    try {
      // Remove from distributed state
      dsManager.remove(uri);
    } catch (Throwable t3) {
      // Should never happen
      log.error("Caught " + t3.getClass().getName() + ", with message: " + t3.getMessage(), t3);
    }
  }

  /**
   * Checks this node first, then each member's MBean server in view order, stopping at the first
   * hit; any lookup error makes the answer false.
   */
  protected boolean isAgentRegisteredInCluster(ObjectName agent) {
    boolean registered = false;
    try {
      MBeanServer server = getServer();
      registered = server.isRegistered(agent);
      if (!registered) {
        ClusterNode[] members = getPartition().getClusterNodes();
        for (int i = 0; i < members.length; i++) {
          RMIAdaptor remoteServer = getRemoteMBeanServer(members[i].getName());
          registered = remoteServer.isRegistered(agent);

          if (registered) break;
        }
      }
    } catch (Throwable th) {
      log.error("Caught " + th.getClass().getName() + ", with message: " + th.getMessage(), th);
      registered = false;
    }

    return registered;
  }

  /**
   * A failed local lookup only triggers the remote search, and errors from that search are thrown.
   */
  protected AgentMBean getAgentProxy(ObjectName uri) throws AgentException {
    AgentMBean agent = null;
    try {
      agent = getLocalAgentProxy(uri);
    } catch (AgentException ae) {
      // Swallowed
    }
    if (agent == null) {
      agent = getRemoteAgentProxy(uri);
    }

    return agent;
  }

  protected AgentFactoryMBean getLocalAgentFactoryProxy(ObjectName factory) throws InvalidFactoryException {
    // Factories added by registerAgentFactory are served from the map. Any other factory gets a
    // fresh MBean proxy on each call, and that proxy is not cached.
    AgentFactoryMBean agentfactory = (AgentFactoryMBean) agentFactories.get(factory);
    if (agentfactory == null) {
      try {
        agentfactory = (AgentFactoryMBean) MBeanProxy.get(AgentFactoryMBean.class, factory, getServer());
      } catch (MBeanProxyCreationException e) {
        throw new InvalidFactoryException("Error looking up Agent Factory " + '"' + factory + '"' + "!", e);
      }
    }

    if (agentfactory == null) throw new InvalidFactoryException("Error looking up Agent Factory " + '"' + factory + '"'
                                                                + "!");

    return agentfactory;
  }

  protected AgentMBean getLocalAgentProxy(ObjectName uri) throws AgentException {
    // A cached registration wins; otherwise a proxy is built against the local MBean server.
    AgentMBean agent = (AgentMBean) localAgentCache.get(uri);
    if (agent == null) {
      try {
        agent = (AgentMBean) MBeanProxy.get(AgentMBean.class, uri, getServer());
      } catch (MBeanProxyCreationException e) {
        throw new AgentNotFoundException("Could not find Agent " + '"' + uri + '"' + "!", e);
      }
    }
    if (agent == null) {
      throw new AgentNotFoundException("Could not find Agent " + '"' + uri + '"' + "!");
    }
    return agent;
  }

  protected AgentManagerServiceMBean getRemoteAgentManagerProxy(String clusterNodeName) throws AgentException {
    AgentManagerServiceMBean agentManager = null;
    try {
      if (clusterNodeName != null && !clusterNodeName.equals(this.getClusterNodeName())) {
        log.debug("Getting AgentManager registered on cluster node " + '"' + clusterNodeName + '"' + ".");
        Hashtable properties = new Hashtable();
        properties.put("java.naming.provider.url", "jnp://" + clusterNodeName);
        InitialContext ctx = new InitialContext(properties);
        agentManager = (AgentManagerServiceMBean) PortableRemoteObject.narrow(ctx.lookup(this.getJndiName()),
                                                                              AgentManagerServiceMBean.class);
      } else {
        InitialContext ctx = new InitialContext();
        agentManager = (AgentManagerServiceMBean) PortableRemoteObject.narrow(ctx.lookup(this.getJndiName()),
                                                                              AgentManagerServiceMBean.class);
      }
    } catch (Throwable t) {
      if (t instanceof AgentException) {
        throw (AgentException) t;
      }
      throw new AgentException("Could not lookup remote Agent Manager on cluster node " + clusterNodeName + "!", t);
    }
    if (agentManager == null) {
      throw new AgentException("Could not find remote Agent Manager on on cluster node " + clusterNodeName + "!");
    }

    return agentManager;
  }

  protected AgentMBean getRemoteAgentProxy(ObjectName uri) throws AgentException {
    AgentMBean agent = null;
    RMIAdaptor remoteServer = null;
    // The owner recorded in distributed state decides the first try. A missing owner, this node,
    // or the literal string null leads to the local path.
    String clusterNode = this.dsManager.getClusterNodeName(uri);
    try {
      InitialContext ctx = null;
      Hashtable properties = new Hashtable();
      if (clusterNode != null && !clusterNode.equals(this.getClusterNodeName()) && !"null".equals(clusterNode)) {
        // Try to find Agent
        try {
          remoteServer = getRemoteMBeanServer(clusterNode);

          if (remoteServer.isRegistered(uri)) {
            try {
              log.debug("Agent " + '"' + uri + '"' + ", registerd on cluster node " + '"' + clusterNode + '"'
                        + ".");

              // The JNDI name is read through a dynamic proxy over the remote MBean server, and
              // the agent's remote proxy is then looked up in that node's JNDI tree.
              ProxyHandler handler = new ProxyHandler(remoteServer, uri);
              AgentMBean remote = (AgentMBean) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(),
                                                                      new Class[] { AgentMBean.class }, handler);
              String jndiName = remote.getJNDIName();

              // Lookup JNDI Name
              properties.clear();
              properties.put("java.naming.provider.url", "jnp://" + clusterNode);
              ctx = new InitialContext(properties);
              agent = (AgentMBean) PortableRemoteObject.narrow(ctx.lookup(jndiName), remote.getAgentInterface());
            } catch (Throwable th) {
              // Errors on the owner node are logged at debug only, leaving agent null so that the
              // full cluster search runs.
              log.debug("Error looking up Agent " + '"' + uri + '"' + " on node " + '"' + clusterNode + '"'
                         + " - " + th.getMessage(), th);
            }
          }
        } catch(Throwable t) {
          log.debug("Error connecting to remote MBean Server on node " + '"' + clusterNode + '"'
                    + " - " + t.getMessage());
        }
      } else {
        // An agent thought to be local must be in the cache or the local MBean server; a failure
        // here ends the lookup with an AgentException, without the cluster search.
        AgentMBean local = this.getLocalAgentProxy(uri);
        String jndiName = local.getJNDIName();

        ctx = new InitialContext();
        agent = (AgentMBean) PortableRemoteObject.narrow(ctx.lookup(jndiName), local.getAgentInterface());
      }      
      // Fallback search: every member is checked in view order, this node included, and the first
      // member with the agent registered supplies the proxy. A lookup error on any member ends the
      // search with an exception.
      if (agent == null) {
        // Search all cluster nodes for the Agent
        log.debug("Agent " + '"' + uri + '"' + ", NOT registerd on cluster node " + '"' + clusterNode + '"'
            + ", searching all nodes.");
        ClusterNode nodes[] = getPartition().getClusterNodes();
        for (int i = 0; i < nodes.length; i++) {
          remoteServer = getRemoteMBeanServer(nodes[i].getName());
          if (remoteServer.isRegistered(uri)) {
            log.debug("Agent " + '"' + uri + '"' + ", registerd on cluster node " + '"' + nodes[i].getName()
                    + '"' + ".");

            ProxyHandler handler = new ProxyHandler(remoteServer, uri);
            AgentMBean remote = (AgentMBean) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(),
                                                                    new Class[] { AgentMBean.class }, handler);
            String jndiName = remote.getJNDIName();

            // Lookup JNDI Name
            properties.clear();
            properties.put("java.naming.provider.url", "jnp://" + nodes[i].getName());
            ctx = new InitialContext(properties);
            agent = (AgentMBean) PortableRemoteObject.narrow(ctx.lookup(jndiName), remote.getAgentInterface());

            // Break out of loop once found
            break;
          }
          log.debug("Agent " + '"' + uri + '"' + ", NOT registerd on cluster node " + '"' + nodes[i].getName()
              + '"' + ", searching all nodes.");
        }
      }
    } catch (Throwable t) {
      if (t instanceof AgentException) {
        throw (AgentException) t;
      }
      throw new AgentException("Could not lookup remote Agent " + '"' + uri + '"' + " on cluster node "
                               + clusterNode + "!", t);
    }
    if (agent == null) {
      throw new AgentException("Could not find remote Agent " + '"' + uri + '"' + " on any node!");
    }

    return agent;
  }

  /**
   * Uses the node name as the host in a jnp URL and narrows the jmx/rmi/RMIAdaptor binding; any
   * failure becomes an AgentException naming the node.
   */
  protected static RMIAdaptor getRemoteMBeanServer(String clusterNodeName) throws AgentException {
    Hashtable properties = new Hashtable();
    properties.put("java.naming.provider.url", "jnp://" + clusterNodeName);
    InitialContext ctx;
    try {
      ctx = new InitialContext(properties);
      Object obj = ctx.lookup("jmx/rmi/RMIAdaptor");
      return (RMIAdaptor) PortableRemoteObject.narrow(obj, RMIAdaptor.class);
    } catch (Throwable t) {
      throw new AgentException("Could not lookup remote MBeanServer on cluster node " + clusterNodeName + " - "
                               + t.getMessage(), t);
    }
  }

  /**
   * Returns a list of all active Agents on this node.
   */
  protected ObjectName[] getLocalAgentURIs() throws MalformedObjectNameException {
    // Collects, for each registered factory, the local MBean names that match its search pattern.
    // With no registered factories the result is empty, and overlapping patterns can list a name
    // twice.
    ArrayList uris = new ArrayList();
    Collection factories = agentFactories.values();
    if (factories != null && factories.size() > 0) {
      AgentFactoryMBean[] factoryArray = (AgentFactoryMBean[]) factories.toArray(new AgentFactoryMBean[factories.size()]);
      for (int i = 0; i < factoryArray.length; i++) {
        String agentSearchPattern = factoryArray[i].objectNameSearchPattern();
        // A malformed pattern throws MalformedObjectNameException, which aborts the whole tick
        // pass in the tick loop's outer catch.
        Set agentNames = getServer().queryNames(new ObjectName(agentSearchPattern), null);
        for (Iterator j = agentNames.iterator(); j.hasNext();) {
          ObjectName agentName = (ObjectName) j.next();
          uris.add(agentName);
        }
      }
    }

    return (ObjectName[]) uris.toArray(new ObjectName[uris.size()]);
  }

  /**
   * When membership changes Agents that were running on dead members will be restarted on other machines.
   */
  public void membershipChanged(Vector deadMembers, Vector newMembers, Vector allMembers) {
    log.debug("Received membershipChanged: ");

    // Only departures trigger work. The restarts run on the executor, so the membership callback
    // returns at once.
    // Only the first node of the new view restarts them, so that each runs once.
    if (deadMembers != null && deadMembers.size() > 0 && allMembers != null && !allMembers.isEmpty()
        && getPartition().getClusterNode().equals(allMembers.get(0))) {
      // Fork a thread to perform the restarts
      executorService.execute(new MembershipChangeRunner(deadMembers, newMembers, allMembers));
    }
  }

  /**
   * adds a new remote listener filter
   * @jmx:managed-operation
   */
  public void addRemoteNotificationListener(RemoteListenerHandle handle, IAgentNotificationFilter filter) {
    // The handle and filter are kept by the notification service created in startService.
    agentListenerService.registerRemoteListener(handle, filter);
  }

  /**
   * removes a remote listener
   * @jmx:managed-operation
   */
  public void removeRemoteNotificationListener(RemoteListenerHandle id) {
    agentListenerService.unregisterRemoteListener(id);
  }

  /**
   * Register a new Agent Factory
   * @jmx:managed-operation
   */
  public void registerAgentFactory(ObjectName factoryName) throws AgentException {
    try {
      // The proxy is cached, so later factory lookups and getLocalAgentURIs use it. Every failure,
      // not found included, is rethrown as InvalidAgentException with the original as cause.
      AgentFactoryMBean agentFactory = getLocalAgentFactoryProxy(factoryName);
      if (agentFactory == null) {
        throw new AgentNotFoundException("Could not find Agent Factory " + '"' + factoryName + '"' + "!");
      }
      agentFactories.put(factoryName, agentFactory);
    } catch (Throwable t) {
      InvalidAgentException iaef = new InvalidAgentException("Error looking up Agent factory " + '"' + factoryName
                                                             + '"' + " - " + t.getMessage(), t);
      throw iaef;
    }
  }

  /**
   * Unregister an Agent Factory.
   * @jmx:managed-operation
   */
  public void unregisterAgentFactory(ObjectName factoryName) {
    // Removing the factory also hides its agents from getLocalAgentURIs, so the tick loop stops
    // visiting them.
    agentFactories.remove(factoryName);
  }

  /**
   * This is an async send (over the network) to every matching listener in the cluster
   * @jmx:managed-operation
   */
  public void sendAgentNotification(AgentNotification notification) {
    sendAgentNotification(notification, false);
  }

  /**
   * This is an async send (over the network) to every matching listener in the cluster
   * @jmx:managed-operation void
   */
  public void sendAgentNotification(AgentNotification notification, boolean vmSyncOnly) {
    // Local listeners are served first and synchronously. The trailing true on the cluster call
    // excludes this node, so its listeners are not notified twice.
    this._sendAgentNotification(notification, vmSyncOnly);
    try {

      this.getPartition().callAsynchMethodOnCluster(this.getServiceHAName(),
                                                    "_sendAgentNotification",
                                                    new Object[] { notification, Boolean.valueOf(vmSyncOnly) },
                                                    new Class[] { AgentNotification.class, Boolean.TYPE },
                                                    true);
    } catch (Throwable t) {
      // Should never happen as this is asynch
      log.error("Caught " + t.getClass().getName() + ", with message: " + t.getMessage(), t);
    }
  }

  public void _sendAgentNotification(AgentNotification notification, boolean vmSyncOnly) {
    // Forwards to the listener service; other nodes invoke this same method through the
    // asynchronous cluster call.
    agentListenerService.sendNotification(1,
                                          new Object[] { notification },
                                          vmSyncOnly);
  }

  /**
   * @jmx:managed-operation
   */
  public String printNotificationListeners(ObjectName agentType) {
    return agentListenerService.printListeners(agentType, null);
  }

  // Inner class ----------------------------------------------------------------------------------------------
  protected class AgentTickThread implements Runnable {

    protected boolean exit;

    /**
     * Pool of reusable TickRunner objects, each of which returns itself after running. Idle
     * runners are evicted after 30 seconds, checked every 10.
     */
    protected GenericObjectPool tickerPool = new GenericObjectPool();

    protected AgentTickThread() {
      tickerPool.setFactory(new TickerPoolableObjectFactory(tickerPool));
      tickerPool.setTimeBetweenEvictionRunsMillis(10 * 1000);
      tickerPool.setMinEvictableIdleTimeMillis(30 * 1000);
    }

    public void run() {
      long now = System.currentTimeMillis();
      // The first pass happens one interval after the thread starts.
      long nextTick = System.currentTimeMillis() + tickInterval;
      exit = false;
      while (exit == false) {
        try {
          // Waits in slices of at most one interval until the next pass time, and stop's notifyAll
          // ends a wait early. Leaving this wait because of exit still runs one more pass before
          // the outer loop ends.
          while (System.currentTimeMillis() < nextTick) {
            try {
              synchronized (this) {
                wait(tickInterval);
              }
            } catch (InterruptedException ie) {
              // Nothing
            }
            if (exit) {
              break;
            }
          }

          log.trace("Ticking Agents");
          now = System.currentTimeMillis();
          lastTickTime = System.currentTimeMillis();

          // Process all agent uris
          ObjectName uris[] = getLocalAgentURIs();
          AgentMBean agent = null;
          for (int i = 0; i < uris.length; i++) {
            log.trace("Preparing to tick Agent " + '"' + uris[i] + '"' + ".");
            try {
              agent = getLocalAgentProxy(uris[i]);
              // An agent already ticking is only checked for freezing. Any other agent is
              // finalized or ticked, unless it is starting or waiting to start.
              if (!agent.isTicking()) {
                if(!agent.isStarting() && !agent.isWaitingToStart()) {
                  AgentState status = agent.getAgentState();
                  // Agents that are finished, stopped or in error status are finalized: a
                  // TickRunner stops, destroys and unregisters them instead of ticking them.
                  boolean shouldFinalize = agent.isFinished() || agent.isStopped()
                      || (status != null && status.isError()); 
                 
                  if (shouldFinalize || agent.canTick()) {
                    if(shouldFinalize) {
                      log.warn("FINALIZE: agent " + '"' + uris[i] + '"' + 
                          ". isFinished[" + agent.isFinished() + "] isStopped[" + agent.isStopped() + 
                          "] agentStatus[" + (status == null ? "Unknown" : status.getMessage()) + "]");
                    }
                    // Borrowed runners are filled in place, and each runner returns itself to
                    // tickerPool after its run.
                    TickRunner ticker = (TickRunner) tickerPool.borrowObject();                
                    ticker.setObjectName(uris[i]);
                    ticker.setAgent(agent);
                    ticker.setFinalizer(shouldFinalize);
                    // The executor hands off through a SynchronousQueue with at most 50 threads.
                    // When all 50 are busy, execute() throws RejectedExecutionException, which is
                    // logged below as a tick error for this agent; the ticker that never runs goes
                    // back to its pool.
                    try {
                      executorService.execute(ticker);
                    } catch (RejectedExecutionException ree) {
                      tickerPool.returnObject(ticker);
                      throw ree;
                    }
                  } else {
                    // Agent cannot tick yet; record it as ticked so it isn't seen as frozen
                    dsManager.setLastTick(uris[i], now);
                  }
                }
              } else {
                // Frozen check for an agent still ticking. A missing or non-positive last tick
                // counts as now, so the agent is not judged frozen on that pass.
                long timeOfLastTick = dsManager.getLastTick(uris[i]);
                if (timeOfLastTick <= 0) {
                  timeOfLastTick = System.currentTimeMillis();
                }
                // DEAD_AGENT_THRESHOLD is 300000 ms, five minutes, so a last tick at 1,000,000 is
                // frozen once now passes 1,300,000. A frozen agent gets a WARNING state, then is
                // destroyed and unregistered, each step tried even if the previous one failed.
                if (timeOfLastTick + DEAD_AGENT_THRESHOLD < System.currentTimeMillis() && !agent.isStarting()
                    && !agent.isWaitingToStart()) {
                  try {
                    agent.setState(Status.WARNING, "Agent appears to have frozen! LastTick = "
                                                   + new Date(timeOfLastTick) + ", now = " + new Date());
                  } catch (Throwable t) {
                    log.error("Could not set status for Agent " + '"' + uris[i] + '"' + "!", t);
                  }
                  try {
                    agent.destroy();
                  } catch (Throwable th) {
                    log.error("Could not destroy Agent " + '"' + uris[i] + '"' + "!", th);
                  }
                  try {
                    unregisterAgent(agent);
                  } catch (Throwable th) {
                    log.error("Could not unregister Agent " + '"' + uris[i] + '"' + "!", th);
                  }
                }
              }
            } catch (RuntimeException re) {
              // A RuntimeException caused by InstanceNotFoundException is taken to mean the
              // agent's MBean is gone, and its distributed state is dropped. Any other
              // RuntimeException escapes to the outer catch and ends this pass for the remaining
              // agents.
              if (re.getCause() instanceof InstanceNotFoundException) {
                log.warn("Could not find Agent for " + '"' + uris[i] + '"' + ".");
                dsManager.remove(uris[i]);
              } else {
                throw re;
              }
            } catch (Throwable t) {
              // Other errors are logged, and the loop moves on to the next agent.
              log.error("Error ticking Agent " + '"' + uris[i] + '"' + "!", t);
            }
          }

          log.trace("AgentManager Tick processed " + uris.length + " agents in "
                    + (System.currentTimeMillis() - now) + " milliseconds");
        } catch (Throwable t) {
          // Do not remove catch!
          log.error("Error in AgentManagerTickThread!", t);
        }

        // The next pass is timed from the start of this one. With a 5000 ms interval, a pass
        // starting at 10,000 and lasting 2,000 ms schedules the next one for 15,000; a pass
        // lasting 7,000 ms makes the next one start without waiting.
        nextTick = now + tickInterval;
      }

      // Notify stopping object
      synchronized (this) {
        // Wakes destroyService, which waits on this object for up to 3 seconds.
        notifyAll();
      }

    }

    public synchronized void stop() {
      // Synchronized so that notifyAll can wake the loop's wait on this same object.
      exit = true;
      notifyAll();
    }

  }
  
  /**
   * Restarts on surviving nodes the agents that distributed state assigned to departed members. It
   * can first kill any copy still registered on a departed node.
   */
  protected class MembershipChangeRunner implements Runnable {

    protected Vector deadMembers;

    protected Vector newMembers;

    protected Vector allMembers;
    
    /**
     * When true, each agent is first removed from the departed node's MBean server through
     * killOrphan; the three-argument constructor, which membershipChanged uses, leaves it false.
     */
    protected boolean findOrphanAgents;

    /**
     * @param deadMembers
     * @param newMembers
     * @param allMembers
     */
    protected MembershipChangeRunner(Vector deadMembers, Vector newMembers, Vector allMembers) {
      this(deadMembers, newMembers, allMembers, false);
    }

    protected MembershipChangeRunner(Vector deadMembers, Vector newMembers, Vector allMembers, boolean findOrphanAgents) {
      this.deadMembers = deadMembers;
      this.newMembers = newMembers;
      this.allMembers = allMembers;
      this.findOrphanAgents = findOrphanAgents;
    }

    public void run() {
      // Departed members are handled one by one, and their agents are restarted one at a time on
      // this executor thread.
      for (Iterator i = deadMembers.iterator(); i.hasNext();) {
        Object member = i.next();
        String currentNodeId;
        // Members may arrive as ClusterNode objects or as other values; the resulting name is what
        // is looked up in distributed state.
        if (member instanceof ClusterNode) {
          currentNodeId = ((ClusterNode) member).getName();
        } else {
          currentNodeId = member.toString();
        }
        log.info("Cluster member died -> " + currentNodeId);

        // Get list of Agents missing
        ObjectName agentURIs[] = dsManager.getAgentURIsForClusterNode(currentNodeId);

        // Try to restart these agents
        for (int j = 0; j < agentURIs.length; j++) {
          ObjectName agentURI = agentURIs[j];
          log.info("Processing dead members (" + currentNodeId + ") agent " + '"' + agentURI + '"' + ".");

          if (findOrphanAgents) {
            killOrphan(currentNodeId, agentURI);
          }

          // The type is the factory ObjectName recorded at registration, and without it the agent
          // cannot be recreated.
          ObjectName agentType = dsManager.getAgentType(agentURI);
          try {
            if (agentType != null) {
              // The local manager accepts only types whose factory MBean is registered on this
              // node. execute then lets the master choose the new node and passes the stored
              // properties, or an empty map when none were stored.
              AgentManagerServiceMBean proxy = getAgentManagerFor(agentType);
              Map properties = dsManager.getAgentProperties(agentURIs[j]);
              if (properties == null) {
                properties = new HashMap();
              }
              proxy.execute(agentType, properties);
            } else {
              log.error("Could not restart Agent " + '"' + agentURI
                        + '"' + "!  Could not find its type in Distributed State!");
            }
          } catch (AgentNotFoundException ane) {
            log.error("Could not restart Agent " + '"' + agentURI
                      + '"'
                      + "!  Could not find AgentManager that can process agents of type " + '"' + agentType
                      + '"' + ".", ane);
          } catch (MalformedObjectNameException mone) {
            log.error("Could not restart Agent " + '"' + agentURIs[j] + '"' + "!", mone);
          } catch (AgentException ae) {
            log.error("Could not restart Agent " + '"' + agentURIs[j] + '"' + "!", ae);
          } catch (Throwable t) {
            // Failures are logged per agent, so the remaining agents and members are still
            // processed.
            log.error("Caught " + t.getClass().getName() + ", with message: " + t.getMessage(), t);
          }
        }

      }
    }
  }
  
  protected String getMasterJndiName() {
    return this.masterJndiName;
  }
  
  /**
   * Subclass could be throttling the JDBC Connection pool
   * or you could wrap use of the SessionFactory in another tx for example.
   * 
   * @return Session
   */
  protected Session openSession(SessionFactory sessionFactory) {
    // Hook for subclasses; every session this class opens comes from here and is released through
    // closeSession.
    return sessionFactory.openSession();
  }
  
  /**
   * Subclass could be throttling the JDBC Connection pool here
   * 
   * @param session Session
   */
  protected void closeSession(Session session) {
    // Null or already closed sessions are ignored. Pending changes are flushed before closing, and
    // close runs even when flush throws.
    if(session != null && session.isOpen()) {
      try {
        session.flush();
        session.clear();
      } finally {
        session.close();
      }
    }
  }

  /**
   * Makes TickRunner objects bound to the pool passed in, so each runner can return itself there
   * after running.
   */
  protected class TickerPoolableObjectFactory extends BasePoolableObjectFactory {

    protected GenericObjectPool tickerPool;

    protected TickerPoolableObjectFactory(GenericObjectPool tickerPool) {
      this.tickerPool = tickerPool;
    }

    /**
     * @see org.apache.commons.pool.PoolableObjectFactory#makeObject()
     */
    public Object makeObject() throws Exception {
      return new TickRunner(tickerPool);
    }
  }

  /**
   * Makes Launcher objects bound to the pool passed in; the service constructor supplies
   * launcherPool.
   */
  protected class LauncherPoolableObjectFactory extends BasePoolableObjectFactory {

    protected GenericObjectPool tickerPool;

    protected LauncherPoolableObjectFactory(GenericObjectPool tickerPool) {
      this.tickerPool = tickerPool;
    }

    /**
     * @see org.apache.commons.pool.PoolableObjectFactory#makeObject()
     */
    public Object makeObject() throws Exception {
      return new Launcher(tickerPool);
    }
  }

  /**
   * Reusable task that either ticks one agent or finalizes it, depending on finalizer, and then
   * returns itself to its pool.
   */
  protected class TickRunner implements Runnable {

    protected AgentMBean      agent;

    /**
     * Error from the last tick, cleared at the start of each run; finalize runs do not set it.
     */
    protected Throwable       t;

    /**
     * When true, the run stops or destroys the agent instead of ticking it.
     */
    protected boolean         finalizer;

    protected ObjectName      uri;

    protected GenericObjectPool tickerPool;

    protected TickRunner(GenericObjectPool tickerPool) {
      this.tickerPool = tickerPool;
    }

    protected void setAgent(AgentMBean agent) {
      this.agent = agent;
    }

    protected void setObjectName(ObjectName uri) {
      this.uri = uri;
    }

    protected void setFinalizer(boolean finalizer) {
      this.finalizer = finalizer;
    }

    protected boolean isError() {
      return t != null;
    }

    protected Throwable getThrowable() {
      return t;
    }

    public void run() {
      t = null;
      try {

        // Let the Agent tick
        if (finalizer) {
          try {
            log.debug("Stopping Agent " + '"' + uri + '"' + ".");
            // Stopping is tried first. If it fails, destroyAgent notifies listeners, destroys and
            // unregisters the agent, and its errors are dropped.
            stopAgent(uri);
          } catch (Throwable t) {
            try {
              log.debug("Destroying Agent " + '"' + uri + '"' + ".");              
              destroyAgent(uri);
            } catch (Throwable t2) {
              // Nothing
            }
          }
        } else {
          try {
            log.trace("Ticking Agent " + '"' + uri + '"' + ".");
            agent.tick();
            // The last tick is recorded only after a successful tick, and the tick loop's frozen
            // check reads this value.
            dsManager.setLastTick(uri, System.currentTimeMillis());
          } catch (Throwable nested) {
            t = nested;
            log.error("Error ticking agent " + '"' + uri + '"' + "!", nested);
          }
        }
      } catch (Throwable t) {
        // Should not happen
        log.error("Error in Tick Runner for " + '"' + uri + '"' + "!", t);
      }
      try {
        // Returned to the pool after either path, so a failed tick or finalize does not keep the
        // runner out of it.
        tickerPool.returnObject(this);
      } catch (Throwable t) {
        log.warn("Error returning Tick Runner to ObjectPool for " + '"' + uri + '"' + "!", t);
      }
    }

  }

  /**
   * Reusable task that starts one agent on a pool thread, so executeOnThisNode returns without
   * waiting for the start.
   */
  protected class Launcher implements Runnable {

    protected GenericObjectPool tickerPool;

    AgentMBean agent;

    protected Launcher(GenericObjectPool tickerPool) {
      this.tickerPool = tickerPool;
    }

    protected void setAgent(AgentMBean agent) {
      this.agent = agent;
    }

    protected AgentMBean getAgent() {
      return agent;
    }

    public void run() {
      try {
        // A start failure is recorded as an ERROR state, which setAgentState saves and broadcasts.
        // The tick loop finalizes agents whose status reports an error.
        agent.start();
      } catch (Throwable t) {
        setAgentState(agent, Status.ERROR, t.getMessage(), t);

        log.error("Error starting agent -> " + t.getMessage(), t);
      }

      try {
        // The launcher returns itself to launcherPool whether the start succeeded or not.
        tickerPool.returnObject(this);
      } catch (Throwable t) {
        log.warn("Error returning Launcher to ObjectPool for " + '"' + agent.getURI() + '"' + "!", t);
      }
    }
  }

}
