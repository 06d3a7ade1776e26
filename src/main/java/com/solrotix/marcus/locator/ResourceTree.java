package com.solrotix.marcus.locator;

import com.solrotix.marcus.util.AbstractTree;
import com.solrotix.marcus.util.Tree;

import java.io.StringReader;
import java.util.Collection;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Object for storing a tree of {@link com.solrotix.marcus.locator.Resource}s. 
 */
@XmlRootElement(name = "ResourceTree")
@XmlType(name = "ResourceTree")
@XmlAccessorType(XmlAccessType.NONE)
public final class ResourceTree
	extends AbstractTree<ResourceTree,Resource>
{
	/** The version of this class. */
	private static final long serialVersionUID = 200802251417L;

	/** The resource associated with this tree value. */
    @XmlElementRef(name = "Resource", type=ResourceImpl.class)
	private Resource resource;
	
	/**
	 * Construct a new <code>ResourceTree</code>
	 * with a value of <code>null</code>.
	 */
	public ResourceTree() {
		// Do nothing
	}

	/**
	 * Construct a new <code>ResourceTree</code>
	 * with a value of <code>value</code>.
	 * @param value the value of this node
	 */
	public ResourceTree(final Resource value) {
		super(value);
	}

	/**
	 * Construct a new <code>ResourceTree</code>
	 * with a value of <code>value</code>.
	 * @param parent the immediate parent of the new node
	 * @param value the value of this node
	 */
	public ResourceTree(final ResourceTree parent, final Resource value) {
		super(parent, value);
	}

	/**
	 * Construct a new <code>ResourceTree</code>
	 * with a value of <code>value</code>.
	 * @param ancestors the parents of the new node
	 * @param value the value of this node
	 */
	public ResourceTree(final Collection<Resource> ancestors, final Resource value) {
		super(ancestors, value);
	}
	
	/**
	 * Return the value of this tree node.
	 * @return the value of this tree node
	 */
	@Override
	public Resource getValue() {
		// The value is kept in this class's own field. With access type NONE, JAXB binds only
		// annotated members, so the @XmlElementRef field is what gets marshalled.
		return resource;
	}

	/**
	 * Set the value of this tree node.
	 * @param value the value of this tree node
	 */
	@Override
	public void setValue(final Resource value) {
		this.resource = value;
	}

    /**
     * Load a <code>ResourceTree</code> from XML.
     * @param xml the xml to be loaded
     * @return the loaded <code>ResourceTree</code>
     * @throws JAXBException when this class cannot be loaded from XML
     */
	public static Tree loadFromXML(final CharSequence xml) throws JAXBException 
    {
    	JAXBContext context;

    		// Both classes are registered so the context knows the tree and its resource values.
    		context = JAXBContext.newInstance(ResourceTree.class,ResourceImpl.class);
    		    	
	    final Unmarshaller  unmarshaller = context.createUnmarshaller();

	    // Parse without DTDs or external entities
	    final XMLInputFactory inputFactory = XMLInputFactory.newFactory();
	    // External entities and DTDs are switched off, so parsing never fetches outside content or
	    // expands declared entities from the input.
	    inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
	    inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);

	    final XMLStreamReader reader;
	    try
	    {
	    	reader = inputFactory.createXMLStreamReader(new StringReader(xml.toString()));
	    }
	    catch (final XMLStreamException e)
	    {
	    	// Reader creation errors are wrapped so callers handle only JAXBException.
	    	throw new JAXBException(e);
	    }
	    	 
    	// The root element decides the object returned; the cast requires it to be a Tree.
    	return (Tree)unmarshaller.unmarshal(reader);

    }
}
