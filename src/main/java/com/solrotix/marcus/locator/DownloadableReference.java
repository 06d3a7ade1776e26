/*
 * Exposes a client stub typed to a Referenceable keyed by K.
 */
package com.solrotix.marcus.locator;

public interface DownloadableReference<K,
		T extends Referenceable<K>>
{
	public T getClientStub();
}
