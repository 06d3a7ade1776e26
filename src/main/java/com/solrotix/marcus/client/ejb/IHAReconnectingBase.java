package com.solrotix.marcus.client.ejb;

/**
 * Marks a remote interface whose client reconnects to another cluster node when its node fails.
 */
public interface IHAReconnectingBase {
}
