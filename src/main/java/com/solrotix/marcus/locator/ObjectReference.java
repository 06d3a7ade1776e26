/*
 * Marks references whose object key is a JMX ObjectName.
 */
package com.solrotix.marcus.locator;

import javax.management.ObjectName;

public interface ObjectReference
	extends Referenceable<ObjectName>
{

}
