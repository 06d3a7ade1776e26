/*
 * Keeps one dynamic proxy for each remote notification listener, pings every listener that has a
 * proxy, and tells an owner when its listener stops answering. activateProxy creates the proxy,
 * registers the listener with the shared Ping runner and records its disconnect listener;
 * deactivateProxy undoes all three. A daemon thread started at class load runs Ping. Every five
 * seconds it sends each listed listener a PingNotification and passes any listener whose call
 * throws to notifyDisconnect. The maps and the ping list are static and shared across the JVM, and
 * this class changes the two maps only while holding the proxyMap lock.
 */
package com.solrotix.marcus.agent.notification.rmi;

import com.solrotix.marcus.util.SimpleInvocationHandler;

import java.io.Serializable;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jboss.logging.Logger;

/**
 * A generic RMI listener proxy.  This class is used to create a proxy 
 * for a given listener type.  Proxies are typically used to detect the 
 * unregistering of a notification listener.
 * 
 */
public class RMINotificationListenerProxy {
	private static transient Logger log = Logger.getLogger(RMINotificationListenerProxy.class.getName());
	
	protected static Map connectionListenerMap = new HashMap();
	protected static Map proxyMap = new HashMap();
	protected static Ping pinger = new Ping();
	protected static Thread pingerThread = new Thread(pinger, "MARCuS Thread - RMI Proxy Pinger");
	
	static {
		// A daemon thread, so the pinger does not keep the JVM running.
		pingerThread.setDaemon(true);
		pingerThread.start();
	}
	
	/**
	 * If a proxy already exists for an equal remoteListener, it is returned and nothing else is
	 * registered, so the connectionListener passed in that call is ignored.
	 */
	public static Object activateProxy(
		IRMINotificationListener remoteListener,
		Class localInterfaceClass,
		IRMINotificationDisconnectListener connectionListener) {

		Object proxy = null;

		synchronized (proxyMap) {
			proxy = getProxy(remoteListener);
			if (proxy == null) {
				if (log.isDebugEnabled()) {
					StringBuffer msg = new StringBuffer();
					msg.append("Activating proxy").append("\n");
					msg.append("  Type: ").append(localInterfaceClass.getName());
					log.debug(msg.toString());
				}
			} else {
				return proxy;
			}

			// Wraps remoteListener in a SimpleInvocationHandler; getRemoteListener later recovers
			// the listener through that handler's getTarget.
			proxy =
				Proxy.newProxyInstance(
					localInterfaceClass.getClassLoader(),
					new Class[] { localInterfaceClass },
					new SimpleInvocationHandler(remoteListener));

			proxyMap.put(remoteListener, proxy);
			
			// Add the new remote listener to the pinger.
			pinger.addRemoteListener(remoteListener);
			
			// Associate the new remote listener with a connection listener.
			// This connection listener will be notified if its associated
			// remote listener disconnects.
			addConnectionListener(remoteListener, connectionListener);
		
			if (log.isDebugEnabled()) {
				StringBuffer msg = new StringBuffer();
				msg.append("Proxy Activated").append("\n");
				msg.append("  NewProxyCount: ").append(proxyMap.size());
				log.debug(msg.toString());
			}
		}

		return proxy;
	}
	
	/**
	 * Returns the removed proxy. If none was registered, it returns null and nothing changes.
	 */
	public static Object deactivateProxy(IRMINotificationListener remoteListener) {
		Object proxy;
		
		synchronized (proxyMap) {
			proxy = getProxy(remoteListener);
			
			if (proxy != null) {
				log.debug("Deactivating proxy");
				// Remove the registered remote listener from the pinger.
				pinger.removeRemoteListener(remoteListener);
				proxyMap.remove(remoteListener);
				
				connectionListenerMap.remove(remoteListener);
				
				if (log.isDebugEnabled()) {
					StringBuffer msg = new StringBuffer();
					msg.append("Proxy Deactivated").append("\n");
					msg.append("  NewProxyCount: ").append(proxyMap.size());
					log.debug(msg.toString());
				}
			}
		}
		
		return proxy;
	}

	public static Object getProxy(IRMINotificationListener remoteListener) {
		return proxyMap.get(remoteListener);
	}
	
	public static IRMINotificationListener getRemoteListener(Object proxy) {
		IRMINotificationListener remoteListener = null;

		// Only JDK dynamic proxies pass this test. A proxy whose handler is not a
		// SimpleInvocationHandler fails the cast with ClassCastException.
		if (Proxy.isProxyClass(proxy.getClass())) {
			SimpleInvocationHandler invocationHandler = (SimpleInvocationHandler)Proxy.getInvocationHandler(proxy);
			remoteListener = (IRMINotificationListener)invocationHandler.getTarget();
		} else {
			throw new IllegalArgumentException("Parameter is not a proxy created by this class.");
		}

		return remoteListener;
	}
	
	protected static void addConnectionListener(Object remoteListener, IRMINotificationDisconnectListener connectionListener) {
		synchronized(connectionListenerMap) {
			connectionListenerMap.put(remoteListener, connectionListener);
		}
	}
	
	/**
	 * The disconnect listener is looked up under the proxyMap lock but called after the lock is
	 * released. Listeners with no recorded entry, for example ones already deactivated, are
	 * skipped.
	 */
	protected static void notifyDisconnect(IRMINotificationListener remoteListener) {
		IRMINotificationDisconnectListener dconListener;
		synchronized (proxyMap) {
			dconListener = (IRMINotificationDisconnectListener)connectionListenerMap.get(remoteListener);
		}
		
		if (dconListener != null) {
			dconListener.listenerDisconnected(remoteListener);
		}
	}
	
	/**
	 * Collects the remote listeners whose recorded disconnect listener equals owner into a new
	 * list, which is empty if none match.
	 */
	public static List getRemoteListenersForOwner(IRMINotificationDisconnectListener owner) {
		if (owner == null) {
			throw new IllegalArgumentException("Owner parameter cannot be null.");
		}
		
		List remoteListeners = new ArrayList();
		
		synchronized(proxyMap) {
			Iterator<Map.Entry<IRMINotificationListener, IRMINotificationDisconnectListener>> it =
				connectionListenerMap.entrySet().iterator();
			
			while(it.hasNext()) {
				Map.Entry<IRMINotificationListener, IRMINotificationDisconnectListener> entry = it.next();
				IRMINotificationDisconnectListener dconListener = entry.getValue();
				if (owner.equals(dconListener)) {
					remoteListeners.add(entry.getKey());
				}
			}
		}
		
		return remoteListeners;
	}
	
	/**
	 * Pings a configurable list of remote listeners.
	 */
	protected static class Ping implements Runnable, Serializable {
		/**
		 * Keeps insertion order without duplicates, since addRemoteListener checks contains first;
		 * every access locks on this list.
		 */
		LinkedList remoteListenerList = new LinkedList();
		boolean running = true;
		
		public void addRemoteListener(IRMINotificationListener remoteListener) {
			synchronized (remoteListenerList) {
				if (!remoteListenerList.contains(remoteListener)) {
					remoteListenerList.addLast(remoteListener);
				}
			}
		}
		
		public void removeRemoteListener(IRMINotificationListener remoteListener) {
			synchronized (remoteListenerList) {
				remoteListenerList.remove(remoteListener);
			}
		}
	
		/**
		 * Each round of pings runs while holding the list lock, so add and remove calls wait until
		 * the round ends. Disconnect callbacks run after the lock is released.
		 */
		public void run() {
			while (running) {
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
				}
				
				List toBeRemoved = new ArrayList(); 
				
				synchronized (remoteListenerList) {
					Iterator it = remoteListenerList.iterator();
					
					while(it.hasNext()) {
						IRMINotificationListener remoteListener = (IRMINotificationListener)it.next();
						
						try {
							log.trace("Pinging Remote Listener");
							remoteListener.handleNotification(new PingNotification());
						} catch(Exception ex) {
							toBeRemoved.add(remoteListener);

							String hostString = RemoteListenerHandle.hostString(remoteListener);

							StringBuffer message = new StringBuffer();
							message.append(
								"Exception caught pinging remote listener of type "
									+ remoteListener.getClass().getName());
							message.append("\n");
							message.append(
								"  Host: " + hostString).append("\n");
							message.append("  Exception Chain: ").append("\n");
							Throwable cause = ex;
							// Walks the cause chain and records each throwable's class and message
							// until getCause returns null.
							do {
								message.append(
									"    Exception: "
										+ cause.getClass().getName())
									.append("\n");
								message.append(
									"    Message: " + cause.getMessage())
									.append("\n");
							} while ((cause = cause.getCause()) != null);
							log.info(message.toString());
						}
					}
				}
				
				// Failed listeners are not taken out of remoteListenerList here and are pinged
				// again next round until removeRemoteListener runs, for example through
				// deactivateProxy. Each notifyDisconnect failure is logged, so one bad callback
				// does not end the pinger loop.
				Iterator it = toBeRemoved.iterator();
				while(it.hasNext()) {
					IRMINotificationListener remoteListener = (IRMINotificationListener)it.next();

					try {
						notifyDisconnect(remoteListener);
					} catch(Throwable t) {
						log.error("Caught " + t.getClass().getName() + ", with message: " + t.getMessage(), t);
					}
				}
			}
		}
	}
}
