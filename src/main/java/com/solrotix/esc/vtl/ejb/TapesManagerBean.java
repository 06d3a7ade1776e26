package com.solrotix.esc.vtl.ejb;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;

/**
 * The JAX-WS client interface of the VTL application's TapesManagerBeanService.
 */
@WebService(name = "TapesManagerBean", targetNamespace = "http://ejb.vtl.esc.solrotix.com/")
public interface TapesManagerBean {

	/**
	 * Sets the UMID of the tape with the number.
	 *
	 * @return "TRUE" on success
	 */
	@WebMethod
	String setUmidForTape(@WebParam(name = "tapeNumber") String tapeNumber, @WebParam(name = "umid") String umid,
		@WebParam(name = "user") String user);
}
