package com.solrotix.marcus.media.ejb;

import com.solrotix.marcus.media.MediaManagement;

import javax.ejb.Remote;

/**
 * Remote EJB view of media management
 */
@Remote
public interface MediaManagementRemote 
	extends MediaManagement
{
	
}
