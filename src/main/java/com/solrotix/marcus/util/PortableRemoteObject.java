package com.solrotix.marcus.util;

import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.RemoteObject;
import java.rmi.server.UnicastRemoteObject;

/**
 * Base of remote objects that are exported over JRMP when they are constructed.
 */
public class PortableRemoteObject implements Remote {

	/**
	 * Exports this object on an anonymous port.
	 * @throws RemoteException when the export fails
	 */
	protected PortableRemoteObject() throws RemoteException {
		UnicastRemoteObject.exportObject(this, 0);
	}

	/**
	 * @return the stub of an exported object
	 * @throws NoSuchObjectException when obj is not exported
	 */
	public static Remote toStub(Remote obj) throws NoSuchObjectException {
		return RemoteObject.toStub(obj);
	}
}
