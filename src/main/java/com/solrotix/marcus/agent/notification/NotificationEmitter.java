package com.solrotix.marcus.agent.notification;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.jboss.logging.Logger;

/**
 * The base class NotificationEmitter that manages the notifications to Agent Listeners
 * internal to the jvm
 */
public abstract class NotificationEmitter {

    // our logger
    protected static Logger log = Logger.getLogger(NotificationEmitter.class);

    // our thread pool manager
    public static int MIN_POOL_SIZE = 5;
    /**
     * These fields are static and shared by every emitter. The pool reads them once at class load,
     * except that DEFAULT_MAX_POOL_SIZE is read again on each add and remove.
     */
    public static int DEFAULT_MAX_POOL_SIZE = 20;
    public static int KEEP_ALIVE_SECONDS = 30;

    private static ThreadGroup threadGroup = new ThreadGroup("NotificationEmitter Threads");
    /**
     * Daemon threads, so the pool never keeps the JVM alive on its own.
     */
    private static ThreadFactory threadFactory = new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(threadGroup, r);
            thread.setName("Notification Emitter Thread " + (threadGroup.activeCount() + 1));
            thread.setDaemon(true);
            return thread;
        }
    };
    /**
     * Unbounded. ThreadPoolExecutor starts threads beyond core size only when the queue refuses a
     * task, so extra work waits here rather than growing the pool past MIN_POOL_SIZE.
     */
    private static LinkedBlockingQueue executorQueue = new LinkedBlockingQueue();
    /**
     * One static pool serves every emitter in the JVM.
     */
    private static ThreadPoolExecutor executorService = new ThreadPoolExecutor(MIN_POOL_SIZE, DEFAULT_MAX_POOL_SIZE, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS, executorQueue, threadFactory);

    static {
        // Core threads start at class load rather than on the first task.
        executorService.prestartAllCoreThreads();
    }

    /**
     * Keyed by the listener object, so there is one work per listener by the listener's equals and
     * hashCode.
     */
    private Map<Object, NotificationWork> workMap = Collections.synchronizedMap(new HashMap<Object, NotificationWork>());
    /**
     * Snapshot of the map values, replaced on every add and remove so sendNotification can iterate
     * without locking. It is never null and starts empty.
     */
    private volatile NotificationWork[] workers = new NotificationWork[0];

    /**
     * The main constructor
     */
    public NotificationEmitter() {
        if (log.isDebugEnabled()) {
            log.debug("NotificationEmitter.<ctor>");
        }
    }

    /**
     * Method used to create the NotificationWork object to be executed within the execution service.
     *
     * @param listener       the listener that can possible be used to optimize the notification flow.
     * @return the NotificationWork that will handling the push of notifications.
     */
    protected abstract NotificationWork createWork(Object listener, Map filters, EventFailureListener failureListener);

    /**
     * Registers the supplied Listeners to the Emitter in order to start receiving notifications.
     *
     * @param target the object used to notify the Listener of State changes.
     */
    public void addListener(Object target, EventFailureListener failureListener) {
        // An empty filter map is passed to createWork.
        this.addListener(target, Collections.EMPTY_MAP, failureListener);
    }

    /**
     * Registers the supplied Object as a target to be notified of events.
     * The supplied filters are used to define what types of events this emitter expects.
     *
     * @param listener the target for this emitter to push events.
     * @param filters  the filters used to indicate the types of events this emitter wants.
     */
    public void addListener(Object listener, Map filters, EventFailureListener failureListener) {
        this._addListener(listener, filters, failureListener);
    }

    /**
     * Invokes and returns the created NotificationWork based on the supplied listener and filters.
     *
     * @param listener the target for this emitter to push events.
     * @param filters  the filters used to indicate the types of events this emitter wants.
     */
    protected NotificationWork _addListener(Object listener, Map filters, EventFailureListener failureListener) {
        if (log.isDebugEnabled()) {
            log.debug("Adding Listener: " + listener);
        }
        // The work is created before any lock is taken, so createWork runs outside the map's
        // monitor.
        NotificationWork work = createWork(listener, filters, failureListener);
        if (log.isDebugEnabled()) {
            log.debug("Listeners in Work Map: " + workers.length);
            log.debug("Listener exists in Work Map: " + workMap.containsKey(listener));
        }
        addWorker(listener, work);
        if (log.isDebugEnabled()) {
            log.debug("Added Listener. Work Map size: " + workers.length);
        }
        return work;
    }

    /**
     * Removes the supplied Listeners from the Emitter's push notification list.
     *
     * @param listeners the Listeners to be removed.
     */
    public void removeListener(Object listeners) {
        this._removeListener(listeners);
    }

    /**
     * Invokes and returns the removed NotificationWork based on the supplied listener.
     *
     * @param listeners the Listeners to be removed.
     */
    public NotificationWork _removeListener(Object listeners) {
        if (log.isDebugEnabled()) {
            log.debug("Removing Listener: " + listeners);
            log.debug("Listeners in Work Map: " + workers.length);
        }
        // The work leaves the map and snapshot before stop(). A send already iterating the old
        // snapshot may still push to it.
        NotificationWork work = removeWorker(listeners);
        if (work != null) {
            if (log.isDebugEnabled()) {
                log.debug("Listener found in Work Map. Remaining in Work Map: " + workers.length);
            }
            work.stop();
        } else {
            if (log.isDebugEnabled()) {
                log.debug("Listener not found in Work Map.");
            }
        }
        return work;
    }

    /**
     * Removes all registered Listeners from the Emitter's push notification list.
     */
    public List removeAllListeners() {
        List listeners = null;
        // Copies the keys so that removal does not disturb the walk. The returned list holds every
        // listener present at the start.
        listeners = new ArrayList(workMap.keySet());
        if (listeners != null && listeners.size() > 0) {
            Object[] listenerList = listeners.toArray();
            for (int i = 0; i < listenerList.length; i++) {
                try {
                    // A failure stopping one work is logged, and the remaining listeners are still
                    // removed.
                    this._removeListener(listenerList[i]);
                } catch (Exception e) {
                    log.error("Error stopping Notification Worker.", e);
                }
            }
        }
        return listeners;
    }

    /**
     * Returns all of the registered Listeners to the Emitter's push notification list.
     */
    public List getListeners() {
        // Returns a copy, so later registrations are not reflected.
        return new ArrayList(workMap.keySet());
    }

    /**
     * Returns the number of registered Listeners to the Emitter's push notification list.
     */
    public int count() {
        return workers.length;
    }

    /**
     * Method to be invoked by implementors in order to push events to each interested Listener.
     * The supplied type should match the NotificationType values in the Listener's Filter while
     * the supplied parameters are the actual values to be sent to each Listener.
     *
     * @param type   the notification type used to match a Listener's supported notifications
     * @param params the notification parameters to be sent to the interested Listeners
     */
    public void sendNotification(int type, Object[] params) {
        sendNotification(type, params, false);
    }

    /**
     * Method to be invoked by implementors in order to push events to each interested Listener.
     * The supplied type should match the NotificationType values in the Listener's Filter while
     * the supplied parameters are the actual values to be sent to each Listener.
     *
     * @param type         the notification type used to match a Listener's supported notifications
     * @param params       the notification parameters to be sent to the interested Listeners
     * @param stateMessage indicates whether this event should be considered a State related event and
     *                     placed in the appropriate notification work queue.
     */
    public void sendNotification(int type, Object[] params, boolean stateMessage) {
        try {
            if (log.isDebugEnabled()) {
                log.debug("Pushing notification to " + workers.length + " workers");
            }
            // Reads the snapshot once, so a concurrent add or remove swaps in a new array without
            // affecting this loop.
            NotificationWork[] nodes = this.workers;
            Event event = new Event(type, params, stateMessage);
            for (int i = 0; i < nodes.length; i++) {
                if (nodes[i].interested(event)) {
                    // Push comes before the isProcessing check so a work already running can pick
                    // up the event; only idle work is handed to the pool.
                    nodes[i].push(event);
                    if (!nodes[i].isProcessing()) {
                        executorService.execute(nodes[i]);
                    }
                    try {
                        // Thread.sleep(0) gives other threads a chance to run between deliveries.
                        Thread.sleep(0);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        } catch (Exception e) {
            // Any exception ends delivery of this event to the remaining workers and is only
            // logged; callers never see it.
            log.warn("Error sending notification - " + e.getMessage(), e);
        }
        try {
            Thread.sleep(0);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private synchronized NotificationWork removeWorker(Object listener) {
        NotificationWork work;
        // The map's monitor must be held while toArray walks values() of a synchronizedMap.
        synchronized (workMap) {
            work = workMap.remove(listener);
            Collection workCollection = workMap.values();
            workers = (NotificationWork[]) workCollection.toArray(new NotificationWork[workCollection.size()]);
        }
        // Keeps the maximum at no less than the worker count and never below
        // DEFAULT_MAX_POOL_SIZE. Example: 25 workers give 25, and 3 workers give 20.
        executorService.setMaximumPoolSize(Math.max(workers.length, DEFAULT_MAX_POOL_SIZE));
        return work;
    }

    private synchronized void addWorker(Object listener, NotificationWork work) {
        synchronized (workMap) {
            workMap.put(listener, work);
            Collection workCollection = workMap.values();
            workers = (NotificationWork[]) workCollection.toArray(new NotificationWork[workCollection.size()]);
        }
        executorService.setMaximumPoolSize(Math.max(workers.length, DEFAULT_MAX_POOL_SIZE));
    }
}
