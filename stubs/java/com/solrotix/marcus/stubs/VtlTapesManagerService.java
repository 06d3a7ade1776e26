/*
 * Stand-in for the VTL application, an outside server that is not served. It publishes a
 * TapesManagerBeanService with the served JAX-WS run time at Address and records the UMID each tape
 * is given; the UMIDs are read back through the Umids attribute.
 */
package com.solrotix.marcus.stubs;

import com.solrotix.esc.vtl.ejb.TapesManagerBean;

import java.util.Map;
import java.util.TreeMap;

import javax.jws.WebService;
import javax.xml.ws.Endpoint;

import org.jboss.system.ServiceMBeanSupport;

public class VtlTapesManagerService extends ServiceMBeanSupport implements VtlTapesManagerServiceMBean {

	private String address;

	private Endpoint endpoint;

	private final Map<String, String> umids = new TreeMap<String, String>();

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public synchronized Map<String, String> getUmids() {
		return new TreeMap<String, String>(umids);
	}

	protected void startService() throws Exception {
		endpoint = Endpoint.publish(address, new TapesManager());
	}

	protected void stopService() throws Exception {
		endpoint.stop();
	}

	@WebService(serviceName = "TapesManagerBeanService", portName = "TapesManagerBeanPort",
		targetNamespace = "http://ejb.vtl.esc.solrotix.com/", endpointInterface = "com.solrotix.esc.vtl.ejb.TapesManagerBean")
	public class TapesManager implements TapesManagerBean {

		/** @return "TRUE" when the tape number and UMID are given, "FALSE" otherwise */
		public String setUmidForTape(String tapeNumber, String umid, String user) {
			if (tapeNumber == null || tapeNumber.length() == 0 || umid == null || umid.length() == 0) {
				return "FALSE";
			}
			synchronized (VtlTapesManagerService.this) {
				umids.put(tapeNumber, umid);
			}
			log.info(user + " set the UMID of tape " + tapeNumber + " to " + umid);
			return "TRUE";
		}
	}
}
