/*
 * Client-side RMI stub whose handleNotification sends one notification to a remote
 * RMINotificationListenerInvoker. The class initializer checks once whether RemoteRef offers
 * invoke(Remote, Method, Object[], long). If it does, each call passes the Method and a method
 * hash. If not, each call builds a RemoteCall from operation number 0 and the interface hash,
 * writes the argument itself and then finishes the call.
 */
package com.solrotix.marcus.agent.notification.rmi;

import com.solrotix.marcus.agent.notification.AgentNotification;

import java.io.IOException;
import java.io.ObjectOutput;
import java.lang.reflect.Method;
import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

/**
 * Custom RMI Stub.
 * 
 */
public final class RMINotificationListenerInvoker_Stub 
	extends RemoteStub 
	implements IRMINotificationListener, Remote {
	
	private static final Operation[] operations = new Operation[] {
		new Operation("void handleNotification(com.solrotix.marcus.agent.notification.AgentNotification)")
	};
	private static final long interfaceHash = 462991333068080862L;
	private static final long serialVersionUID = 2L;

	private static boolean useNewInvoke;
	private static java.lang.reflect.Method handleNotificationMethod;
	
	static {
		// If getMethod throws NoSuchMethodException, handleNotificationMethod stays null, but it
		// is read only on the path where useNewInvoke is true.
		try {
			loadClass("java.rmi.server.RemoteRef").getMethod("invoke", new Class[] {loadClass("java.rmi.Remote"), loadClass("java.lang.reflect.Method"),
			loadClass("[Ljava.lang.Object;"), long.class});
			useNewInvoke = true;
			handleNotificationMethod = loadClass("com.solrotix.marcus.agent.notification.rmi.IRMINotificationListener").getMethod("handleNotification", new Class[] {loadClass("com.solrotix.marcus.agent.notification.AgentNotification")});
		} catch (NoSuchMethodException ex) {
			useNewInvoke = false;
		}
	}
	
	public RMINotificationListenerInvoker_Stub() 
		{
	}
	
	public RMINotificationListenerInvoker_Stub(RemoteRef ref) 
		{
		super(ref);
	}
	
	/**
	 * A missing class becomes NoClassDefFoundError. Inside the static initializer, that error
	 * stops the class from loading rather than being caught by the NoSuchMethodException handler.
	 */
	static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}
	
	public void handleNotification(AgentNotification notification) 
		throws Exception, RemoteException {
		
		if (useNewInvoke) {
			ref.invoke(this, handleNotificationMethod, new Object[] {notification}, -2446796105943966305L);
		} else {
			RemoteCall call = ref.newCall(this, operations, 0, 462991333068080862L);
			try {
				ObjectOutput objectOutput = call.getOutputStream();
				objectOutput.writeObject(notification);
			} catch (IOException e) {
				throw new MarshalException("error marshalling arguments", e);
			}
			// A marshalling failure throws MarshalException before this point, so neither invoke
			// nor done runs in that case.
			ref.invoke(call);
			ref.done(call);
		}
	}
}
