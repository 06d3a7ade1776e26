package com.solrotix.marcus.media.ejb;

import com.solrotix.marcus.media.MediaDirectory;

import javax.ejb.Remote;

/**
 * Remote EJB view of the media directory.
 */
@Remote
public interface MediaDirectoryRemote 
	extends MediaDirectory
{
	
}
