package com.solrotix.marcus.locator.ejb;

import com.solrotix.marcus.locator.NameNotFoundException;
import com.solrotix.marcus.locator.Resource;
import com.solrotix.marcus.locator.ResourceName;

import java.util.Collection;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;

/** A Locator interface to match Locator remotely.
 */
@WebService
public interface LocatorWS extends EListSourcesWS {
	/**
	 The WSDL namespace of the locator web service.
	 */
	public static final String NAMESPACE = "http://ejb.locator.marcus.solrotix.com/";

	/** Lists all parent Resources above the named Resource (inclusive of the named Resource)
	 * @param resourceName ResourceName the root ResourceName where to begin listing
	 * @return Collection<Resource> of Resources above and including the named Resource
	 * @throws NameNotFoundException
	 */
	@WebMethod
	@WebResult(
		targetNamespace="http://ejb.locator.marcus.solrotix.com/",
		name="Resource"
	)
	Collection<Resource> ancestors(
		@WebParam(
			targetNamespace="http://ejb.locator.marcus.solrotix.com/",
			name="name"
		) ResourceName resourceName
	) throws NameNotFoundException;

	/** Lists all direct children of the resource name (not inclusive of the named Resource) that
	 * match the specified pattern
	 * @param name - the root ResourceName where to begin listing translated to direct children
	 * @param resourcePattern - a pattern of values to match
	 * @return Collection<Resource> of the direct children of the named Resource
	 * @throws NameNotFoundException
	 */
	@WebMethod
	@WebResult(
		targetNamespace="http://ejb.locator.marcus.solrotix.com/",
		name="Resource"
	)
	Collection<Resource> children(
		@WebParam(
			targetNamespace="http://ejb.locator.marcus.solrotix.com/",
			name="name"
		) ResourceName name,
		@WebParam(
			targetNamespace="http://ejb.locator.marcus.solrotix.com/",
			name="pattern"
		) ResourceName resourcePattern
	) throws NameNotFoundException;

	/** Gets a simple display name from the ResourceName
	 * @param name ResourceName the name for which to get a display name
	 * @return String - a representative display name
	 * @throws NameNotFoundException
	 */
	@WebMethod
	@WebResult(
		targetNamespace="http://ejb.locator.marcus.solrotix.com/",
		name="String"
	)
	String getDisplayName(
		@WebParam(
			targetNamespace="http://ejb.locator.marcus.solrotix.com/",
			name="name"
		) ResourceName name
	) throws NameNotFoundException;

	/** Gets a short, more technical display name from the ResourceName
	 * @param name ResourceName the name for which to get a display name
	 * @return String - a representative short display name
	 * @throws NameNotFoundException
	 */
	@WebMethod
	@WebResult(
		targetNamespace="http://ejb.locator.marcus.solrotix.com/",
		name="String"
	)
	String getShortDisplayName(
		@WebParam(
			targetNamespace="http://ejb.locator.marcus.solrotix.com/",
			name="name"
		) ResourceName name
	) throws NameNotFoundException;

	/**
	 * Every operation, parameter and result in this interface repeats the NAMESPACE string.
	 * Changing one occurrence without the others splits the published contract across namespaces.
	 * The WebParam name, not the Java parameter name, is what appears on the wire.
	 */
	@WebMethod
	@WebResult(
		targetNamespace="http://ejb.locator.marcus.solrotix.com/",
		name="Resource"
	)
	Collection<Resource> listDeviceHosts(
		@WebParam(
			targetNamespace="http://ejb.locator.marcus.solrotix.com/",
			name="parent"
		) ResourceName parent
	) throws NameNotFoundException;

	/**
	 * Collection results are named "Resource", so each element of the collection is published
	 * under that name.
	 */
	@WebMethod
	@WebResult(
		targetNamespace="http://ejb.locator.marcus.solrotix.com/",
		name="Resource"
	)
	Collection<Resource> listPlayDevices(
		@WebParam(
			targetNamespace="http://ejb.locator.marcus.solrotix.com/",
			name="parent"
		) ResourceName parent
	) throws NameNotFoundException;

	/**
	 * The parent is the root where listing begins. May raise NameNotFoundException for that
	 * parent.
	 */
	@WebMethod
	@WebResult(
		targetNamespace="http://ejb.locator.marcus.solrotix.com/",
		name="Resource" 
	)
	Collection<Resource> listRecordDevices(
		@WebParam(
			targetNamespace="http://ejb.locator.marcus.solrotix.com/",
			name="parent"
		) ResourceName parent
	) throws NameNotFoundException;

	/**
	 * Takes the same parent element name as the other listing operations, so clients can call all
	 * of them with one request shape.
	 */
	@WebMethod
	@WebResult(
		targetNamespace="http://ejb.locator.marcus.solrotix.com/",
		name="Resource"
	)
	Collection<Resource> listAudioVideoDevices(
		@WebParam(
			targetNamespace="http://ejb.locator.marcus.solrotix.com/",
			name="parent"
		) ResourceName parent
	) throws NameNotFoundException;

	/**
	 * The Java signature matches listStorageDevices in LocatorRemote, minus RemoteException.
	 */
	@WebMethod
	@WebResult(
		targetNamespace="http://ejb.locator.marcus.solrotix.com/",
		name="Resource"
	)
	Collection<Resource> listStorageDevices(
		@WebParam(
			targetNamespace="http://ejb.locator.marcus.solrotix.com/",
			name="parent"
		) ResourceName parent
	) throws NameNotFoundException;


	/** Lists all Resources that match the specified name and pattern
	 * @param patternName - a LocatorName representing the resource pattern to be searched, note that
	 * wildcards and single tokens can be used
	 */
	@WebMethod
	@WebResult(
		targetNamespace="http://ejb.locator.marcus.solrotix.com/",
		name="Resource"
	)
	Collection<Resource> matches(
		@WebParam(
			targetNamespace="http://ejb.locator.marcus.solrotix.com/",
			name="name"
		) ResourceName patternName,

		@WebParam(
			targetNamespace="http://ejb.locator.marcus.solrotix.com/",
			name="pattern"
		) ResourceName pattern
	);

	/**
	 * The Java parameter is called patternName, but the wire name is "name", matching ancestors
	 * and getDisplayName. Returns a single Resource rather than a collection.
	 */
	@WebMethod
	@WebResult(
		targetNamespace="http://ejb.locator.marcus.solrotix.com/",
		name="Resource"
	)
	Resource parent(
		@WebParam(
			targetNamespace="http://ejb.locator.marcus.solrotix.com/",
			name="name"
		) ResourceName patternName
	) throws NameNotFoundException;

	/** Determines if there are any Resource matching the value of the specified name and pattern
	 * @param name ResourceName the ResourceName to fetch and check if exists
	 * @param pattern ResourceName a pattern of values to match
	 * @return boolean - true if a at least one matching resource exists, false if not
	 */
	@WebMethod
	@WebResult(
		targetNamespace="http://ejb.locator.marcus.solrotix.com/",
		name="boolean"
	)
	boolean has(
		@WebParam(
			targetNamespace="http://ejb.locator.marcus.solrotix.com/",
			name="name"
		) ResourceName name,
		@WebParam(
			targetNamespace="http://ejb.locator.marcus.solrotix.com/",
			name="pattern"
		) ResourceName pattern
	);

	/** Lists registered domains - a root iteration of all Domains known by ResourceName instances
	 */
	@WebMethod
	@WebResult(
		targetNamespace="http://ejb.locator.marcus.solrotix.com/",
		name="Resource"
	)
	Collection<ResourceName> listDomains();

	/** Lists registered domains that match the specified pattern
	 * @param pattern - a ResourceName containing at least the domain value to match, or a single "*" for all
	 */
	@WebMethod
	@WebResult(
		targetNamespace="http://ejb.locator.marcus.solrotix.com/",
		name="Resource"
	)
	Collection<ResourceName> listDomainsMatching(
		@WebParam(
			targetNamespace="http://ejb.locator.marcus.solrotix.com/",
			name="pattern"
		) ResourceName pattern
	);

	/** Lists all Groups - a root iteration of all Group ResourceName instances
	 */
	@WebMethod
	@WebResult(
		targetNamespace="http://ejb.locator.marcus.solrotix.com/",
		name="Resource"
	)
	Collection<Resource> listGroups() throws NameNotFoundException;

	/** Lists all Groups matching the specified pattern - an iteration of all Group matching
	 * ResourceName instances
	 * @param pattern - a ResourceName containing at least the group value to match, or a single "*" for all
	 */
	@WebMethod
	@WebResult(
		targetNamespace="http://ejb.locator.marcus.solrotix.com/",
		name="Resource"
	)
	Collection<Resource> listGroupsMatching(
		@WebParam(
			targetNamespace="http://ejb.locator.marcus.solrotix.com/",
			name="pattern"
		) ResourceName pattern
	) throws NameNotFoundException;

}
