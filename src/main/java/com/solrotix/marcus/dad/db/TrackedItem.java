package com.solrotix.marcus.dad.db;

import com.solrotix.marcus.locator.ResourceName;
import com.solrotix.marcus.media.UMID;

import java.io.Serializable;

/**
 * A media item instance that the media asset management server tracks for an asset.
 */
public class TrackedItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private final ResourceName resourceName;
	private final UMID umid;

	public TrackedItem(ResourceName resourceName, UMID umid) {
		this.resourceName = resourceName;
		this.umid = umid;
	}

	public ResourceName getResourceName() {
		return resourceName;
	}

	public UMID getUMID() {
		return umid;
	}
}
