package com.solrotix.marcus.media.server.actions;

import com.solrotix.esc.vtl.ejb.TapesManagerBean;
import com.solrotix.marcus.media.MediaAsset;
import com.solrotix.marcus.media.MediaItem;
import com.solrotix.marcus.media.server.PromoteMediaItemAction;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebServiceException;

import org.jboss.deployment.DeploymentException;
import org.jboss.logging.Logger;
import org.jboss.metadata.MetaData;
import org.w3c.dom.Element;

/**
 * Promote action for updating the VTL application with UMIDs.  It is configured as follows:
- <code><pre>
       &lt;PromoteAction class="com.solrotix.marcus.media.server.actions.VtlUmidAction"&gt;
         &lt;URL&gt;<i>WSDL location of the TapesManagerBeanService</i>&lt;/URL&gt;
         &lt;ServiceName&gt;TapesManagerBeanService&lt;/ServiceName&gt;
         &lt;NamespaceURI&gt;http://ejb.vtl.esc.solrotix.com/&lt;/NamespaceURI&gt;
         &lt;Username&gt;MARCuS&lt;/Username&gt;
       &lt;/PromoteAction&gt;
 * </pre></code>
 */
public class VtlUmidAction implements PromoteMediaItemAction {
	/** Logger */
	protected static final Logger log = Logger.getLogger(VtlUmidAction.class);	
	/** The name of the key in external references which points to the nest property */
	protected static final String VTL_TAPE_NBR_KEY = "VTL Tape Number";

	// TODO: Assumption that tapesManager is thread-safe
	private TapesManagerBean tapesManager;
	/**
	 * Default user sent with each UMID update; configure replaces it only when a Username element
	 * has content.
	 */
	private String userName = "MARCuS";
	private Element configElement;
	
	/** 
	 * Primary constructor.
	 * @param config The configuration element containing the URL, namespace and service name
	 * information for the VTL application.
	 */
	public VtlUmidAction(Element config) {
		// Kept so onPromote can run configure again while no port has been obtained.
		configElement = config;
		configure(configElement);
	}

	/* (non-Javadoc)
	 * @see com.solrotix.marcus.media.server.PromoteMediaItemAction#onPromote(com.solrotix.marcus.media.MediaItem, com.solrotix.marcus.media.MediaAsset)
	 */
	public void onPromote(MediaItem mediaItem, MediaAsset asset) {
		// A failed configure leaves tapesManager null, so each promote tries to connect again
		// until it succeeds.
		if (tapesManager == null) {
			configure(configElement);
		}

		// If we don't have everything we need here, fail without logging a message, it's
		// not an error.
		if (tapesManager == null || asset == null || asset.getExternalReferenceIds() == null ||
				asset.getUMID() == null) {
			// Nothing to update without a port, an asset, its reference map or a UMID; skipping
			// here is normal, not an error.
			return;
		}
		
		// Update all the VTL tapes associated with this asset
		Set<String> vtlTapeNumbers = asset.getExternalReferenceIds().get(VTL_TAPE_NBR_KEY);
		// If there are no VTL references on this asset there is nothing to do
		if (vtlTapeNumbers == null) {
			return;
		}
		
		// Each tape is updated on its own; any Throwable is caught per tape, so one failure does
		// not stop the rest.
		for (String vtlTapeNbr : vtlTapeNumbers) {
			try {
				String result = tapesManager.setUmidForTape(vtlTapeNbr, asset.getUMID().toString(), userName);
				// Only the string "TRUE", in any case, counts as success; any other result,
				// including null, is logged as a warning.
				if ("TRUE".equalsIgnoreCase(result)) {
					log.debug("Set the umid for " + VTL_TAPE_NBR_KEY + " '" + vtlTapeNbr + "' to '" + asset.getUMID() + "'.");
				}
				else {
					log.warn("Could not set the umid for " + VTL_TAPE_NBR_KEY + " '" + vtlTapeNbr + "' to '" + asset.getUMID() + "'. Result = '" + result + "'.");
				}
			} catch (Throwable t) {
				log.warn("Could not set the umid for " + VTL_TAPE_NBR_KEY + " '" + vtlTapeNbr + "' to '" + asset.getUMID() + "'.", t);
			}
		}
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("VtlUmidAction, username='").append(userName).append("', tapesManager='").append(tapesManager).append("'.");
		return sb.toString();
	}
	
	/**
	 * Reads the optional child elements and builds the JAX-WS port. On a DeploymentException, a
	 * bad URL or a service that cannot be reached it logs the error and leaves tapesManager as it was.
	 */
	private void configure(Element config) {
		log.info("Configuring VtlUmidAction");
		try {
			Element tmpElt = MetaData.getOptionalChild(config, "URL");
			String url = MetaData.getElementContent(tmpElt);
			log.info("\tURL: " + url);
			
			tmpElt = MetaData.getOptionalChild(config, "NamespaceURI");
			String namespaceURI = MetaData.getElementContent(tmpElt);
			log.info("\tNamespaceUri: " + namespaceURI);	
			
			tmpElt = MetaData.getOptionalChild(config, "ServiceName");
			String serviceName = MetaData.getElementContent(tmpElt);
			log.info("\tServiceName: " + serviceName);
			
			tmpElt = MetaData.getOptionalChild(config, "Username");
			String tmpValue = MetaData.getElementContent(tmpElt);
			log.info("\tUsername: " + tmpValue);
			// An absent or empty Username element keeps the current user name.
			if (tmpValue != null && tmpValue.length() > 0) {
				userName = tmpValue;		// Otherwise leave the default alone.
			}
			
		    URL wsdlLocation = new URL(url);
	        // note the use of the namepace in the call below!
	        QName serviceQName = new QName(namespaceURI, serviceName);
	        // create the JAX-WS service factory
	        Service service = Service.create(wsdlLocation, serviceQName);
	        // get the implementation port
	        tapesManager = service.getPort(TapesManagerBean.class);
	    	
	    	// If configuring the VTL connector fails we still continue, but warn users that the VTL
	    	// connector is not configured so they can check the log if they see VTL tapes not getting updated
		} catch (DeploymentException de) {
			log.error("Could not configure the " + VtlUmidAction.class.getSimpleName() + ".", de);
		} catch (MalformedURLException mue) {
			log.error("Could not configure the " + VtlUmidAction.class.getSimpleName() + ".", mue);
		} catch (WebServiceException wse) {
			log.error("Could not configure the " + VtlUmidAction.class.getSimpleName() + ".", wse);
		}		
	}
}
