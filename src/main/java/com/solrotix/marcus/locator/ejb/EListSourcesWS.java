package com.solrotix.marcus.locator.ejb;

import com.solrotix.marcus.locator.NameNotFoundException;
import com.solrotix.marcus.locator.ResourceName;
import com.solrotix.marcus.locator.ResourceTree;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;

/** A Locator interface for listing sources as hierarchies.
 */
@WebService(
		targetNamespace="http://ejb.locator.marcus.solrotix.com/"
	)
public interface EListSourcesWS {

	/** Builds a tree structure of all resources at and below the specified resource that match the
	 * specified pattern find all device hosts, audio video devices, and storage devices at and below
	 * the siteline ResourceName.
	 * @param parent The parent wherein to begin constructing a hierarchy
	 * @param pattern The pattern such as "*;*;resourcetype=AVDEVICE;*" to indicate to get all audio video devices
	 * @return ResourceTree - a tree of resources for the parent plus children
	 */
	@WebMethod
	@WebResult(
		targetNamespace="http://ejb.locator.marcus.solrotix.com/",
		name="Hierarchy"
	)
	ResourceTree getHierarchy(
		@WebParam(
			targetNamespace="http://ejb.locator.marcus.solrotix.com/",
			name="parent"
		) ResourceName parent,
		@WebParam(
			targetNamespace="http://ejb.locator.marcus.solrotix.com/",
			name="pattern"
		) ResourceName pattern
	) throws NameNotFoundException;

	/** Builds a tree structure of all resources at and below the specified ResourceName that are
	 * instanceof Provider and resourcetype=NJOMEDIA
	 * @param parent The parent wherein to begin constructing a hierarchy
	 * @return ResourceTree - a tree of resources for the parent plus children
	 */
	@WebMethod
	@WebResult(
		targetNamespace="http://ejb.locator.marcus.solrotix.com/",
		name="Hierarchy"
	)
	ResourceTree getProviderHierarchy(
		@WebParam(
			targetNamespace="http://ejb.locator.marcus.solrotix.com/",
			name="parent"
		)ResourceName parent
	) throws NameNotFoundException;

	/** Builds a tree structure of all ResourceName hosts at and below the specified ResourceName that
	 * are instanceof DeviceHost and resourcetype=NJOMEDIA.<br>
	 * Note that since the DeviceHost is a really an Actor doing the same thing that the
	 * Provider is doing, we create a special hierarchy of nodes for the DeviceHost that
	 * contain children that are AudioVideoDevice's or MediaStorageDevice's
	 * @param parent The parent wherein to begin constructing a hierarchy
	 * @return ResourceTree - a tree of resources for the parent plus children
	 */
	@WebMethod
	@WebResult(
		targetNamespace="http://ejb.locator.marcus.solrotix.com/",
		name="Hierarchy"
	)
	ResourceTree getDeviceHostHierarchy(
		@WebParam(
			targetNamespace="http://ejb.locator.marcus.solrotix.com/",
			name="parent"
		)ResourceName parent
	) throws NameNotFoundException;

	/** Builds a tree structure of all Resources at and below the specified Resource that are
	 * instanceof MediaStorageDevice and ResourceUsageType == MEDIASTORAGE.
	 * @param parent The parent wherein to begin constructing a hierarchy
	 * @return ResourceTree - a tree of resources for the parent plus children
	 */
	@WebMethod
	@WebResult(
		targetNamespace="http://ejb.locator.marcus.solrotix.com/",
		name="Hierarchy"
	)
	ResourceTree getStorageDeviceHierarchy(
		@WebParam(
			targetNamespace="http://ejb.locator.marcus.solrotix.com/",
			name="parent"
		)ResourceName parent
	) throws NameNotFoundException;

	/** Builds a tree structure of all Resources at and below the specified Resource that are
	 * instanceof AudioVideoDevice.
	 * @param parent The parent wherein to begin constructing a hierarchy
	 * @return ResourceTree - a tree of resources for the parent plus children
	 */
	@WebMethod
	@WebResult(
		targetNamespace="http://ejb.locator.marcus.solrotix.com/",
		name="Hierarchy"
	)
	ResourceTree getAudioVideoDeviceHierarchy(
		@WebParam(
			targetNamespace="http://ejb.locator.marcus.solrotix.com/",
			name="parent"
		)ResourceName parent
	) throws NameNotFoundException;
	
	
}
