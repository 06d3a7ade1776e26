/*
 * Contract for reaching streamed media: a caller can ask which MediaFormats a named media resource
 * offers, then retrieve a MediaStreamContext for one of them, waiting at most the given number of
 * seconds.
 */
package com.solrotix.marcus.media.streaming;

import com.solrotix.marcus.locator.ResourceName;
import com.solrotix.marcus.locator.ResourceReference;
import com.solrotix.marcus.media.format.MediaFormat;
import com.solrotix.marcus.util.TimeoutException;

import java.util.List;

/**
 * Handles streams of Media from MediaResources.
 */
public interface MediaStreamPortal extends ResourceReference {

	public List<MediaFormat> determineFormats(ResourceName mediaResourceLocation) throws MediaStreamPortalException;
	
	public MediaStreamContext retrieve(
		ResourceName mediaResourceLocation,
		MediaFormat format,
		long timeoutInSeconds
		) throws MediaStreamPortalException, TimeoutException;
	
}
