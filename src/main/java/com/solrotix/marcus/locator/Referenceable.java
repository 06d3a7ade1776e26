/*
 * Anything identified by a key of type T.
 */
package com.solrotix.marcus.locator;

public interface Referenceable<T>
{
	public T getObjectKey();
}
