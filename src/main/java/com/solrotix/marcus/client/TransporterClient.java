package com.solrotix.marcus.client;

/**
 * Makes client proxies of remote objects that a JBoss Remoting transporter server serves.
 */
public final class TransporterClient {

	private TransporterClient() {
	}

	/**
	 * @param url the invoker locator URL of the transporter server
	 * @param iface the interface that the proxy implements
	 * @return a proxy that sends each call to the object served at url
	 * @throws Exception when the client cannot be made
	 */
	public static Object createTransporterClient(String url, Class<?> iface) throws Exception {
		return org.jboss.remoting.transporter.TransporterClient.createTransporterClient(url, iface);
	}
}
