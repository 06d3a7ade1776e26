package com.solrotix.marcus.locator.remoting.ejb;

import com.solrotix.marcus.locator.remoting.RemoteReferenceProxy;

import javax.ejb.Remote;

/**
 * Interface for the remote EJB proxy for resource references.
 * 
 */
@Remote
public interface RemoteResourceReferenceEJBProxy extends RemoteReferenceProxy {
}
