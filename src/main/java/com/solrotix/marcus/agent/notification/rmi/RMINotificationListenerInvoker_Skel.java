/*
 * Custom RMI skeleton that decodes an incoming remote call for RMINotificationListenerInvoker and
 * runs it. dispatch accepts two forms of call and checks the hash sent with each. It then reads
 * the single AgentNotification argument, calls handleNotification on the target, and opens the
 * result stream to report a void return.
 */
package com.solrotix.marcus.agent.notification.rmi;

import com.solrotix.marcus.agent.notification.AgentNotification;

import java.io.IOException;
import java.io.ObjectInput;
import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.UnmarshalException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.Skeleton;
import java.rmi.server.SkeletonMismatchException;

/**
 * Custom RMI Skeleton.
 * 
 */
public final class RMINotificationListenerInvoker_Skel implements Skeleton {
	
	// Methods that can be invoked on this remote listener
	private static final Operation[] operations = new Operation[] {
		new Operation("void handleNotification(com.solrotix.marcus.agent.notification.AgentNotification)")
	};
	
	// Interface hash 
	private static final long interfaceHash = 462991333068080862L;
	
	public void dispatch(Remote obj, RemoteCall call, int opnum, long hash)
		throws Exception {
		
		ObjectInput inputStream;
		
		// A negative opnum means the caller named the method by hash rather than by number. The
		// only hash accepted is the one RMINotificationListenerInvoker_Stub passes to ref.invoke,
		// and it maps to operation 0. A non-negative opnum must come with the interface hash that
		// the stub gives to newCall.
		if (opnum < 0) {
			if (hash == -2446796105943966305L) {
				opnum = 0;
			} else {
				throw new UnmarshalException("invalid method hash");
			}
		} else if (hash != 462991333068080862L) {
			throw new SkeletonMismatchException("interface hash mismatch");
		}
		RMINotificationListenerInvoker invoker = (RMINotificationListenerInvoker) obj;
		switch (opnum) {
			case 0: {
				AgentNotification notification;
				try {
					inputStream = call.getInputStream();
					notification = (AgentNotification) inputStream.readObject();
				} catch (IOException e) {
					throw new UnmarshalException("error unmarshalling arguments", e);
				} catch (ClassNotFoundException e) {
					throw new UnmarshalException("error unmarshalling arguments", e);
				} finally {
					// Runs in finally so that the input stream is released whether or not the
					// argument was read.
					call.releaseInputStream();
				}
				// Exceptions from handleNotification leave dispatch uncaught, so the result stream
				// is never opened for them.
				invoker.handleNotification(notification);
				try {
					call.getResultStream(true);
				} catch (IOException e) {
					throw new MarshalException("error marshalling return", e);
				}
				break;
			}
			
			default:
				throw new UnmarshalException("invalid method number");
		}
	}
	
	public Operation[] getOperations() {
		// Returns a copy so that callers cannot change the shared static array.
		return (Operation[]) operations.clone();
	}
}
