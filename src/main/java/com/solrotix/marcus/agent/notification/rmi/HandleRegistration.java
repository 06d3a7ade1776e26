/*
 * Serializable record kept in distributed state: a listener handle, its owning node's name or
 * "UNASSIGNED", and its properties.
 */
package com.solrotix.marcus.agent.notification.rmi;

import java.io.Serializable;
import java.util.Map;

public class HandleRegistration implements Serializable
{
	public RemoteListenerHandle handle;
	public String nodeName;
	public Map props;

	public HandleRegistration(RemoteListenerHandle handle, String nodeName, Map props)
	{
		this.handle = handle;
		this.nodeName = nodeName;
		this.props = props;
	}
}
