/*
 * A tree node whose value is a media element, using AbstractTree for structure and JAXB for XML.
 * The value is kept in an annotated field, so it is read and written as a list, container or item
 * element. loadFromXML rebuilds a tree from text, and toString prints an indented outline of it.
 */
package com.solrotix.marcus.media;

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
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name="MediaTree")
@XmlType(name="MediaTree")
@XmlAccessorType(XmlAccessType.NONE)
public final class MediaTree extends AbstractTree<MediaTree, MediaElement> {

	private static final long serialVersionUID = 200802251417L;

	@XmlElementRefs(value = {
			@XmlElementRef(type = MediaListImpl.class),
			@XmlElementRef(type = MediaContainerImpl.class),
			@XmlElementRef(type = MediaItemImpl.class)
	})
	private MediaElement mediaElement;
	
	public MediaTree() {
		super();
	}

	public MediaTree(final Collection<MediaElement> ancestors, final MediaElement value){
		super(ancestors, value);
	}

	public MediaTree(final MediaElement value) {
		super(value);
	}

	public MediaTree(final MediaTree parent, final MediaElement value) {
		super(parent, value);
	}
	
	@Override
	public MediaElement getValue() {
		return mediaElement;
	}
	
	@Override
	public void setValue(MediaElement value) {
		this.mediaElement = value;
	}

	public static Tree loadFromXML(final CharSequence xml) throws JAXBException {
		final Class<?> beanClass = MediaTree.class;
		// A new context is built on each call, and it lists the element implementations so the
		// element refs on mediaElement can be resolved during unmarshalling.
		final JAXBContext jaxb = JAXBContext.newInstance(beanClass, MediaElementImpl.class, MediaItemImpl.class, MediaContainerImpl.class, MediaListImpl.class);
		final Unmarshaller unmarshaller = jaxb.createUnmarshaller();
		
		return (Tree)unmarshaller.unmarshal(new StringReader(xml.toString()));
	}
	
	@Override
	public String toString() {
		final StringBuilder retval = new StringBuilder();
		
		traverse(getRoot(), new TraverseAction<MediaTree>() {
			@Override
			public int action(MediaTree node, int level) {
				// Indents by one tab fewer than the level, e.g. level 1 gets no tab and level 3
				// gets two.
				for (int index = 1; index < level; index++) {
					retval.append("\t");
				}
				// MediaTree is final, so this always prints MediaTree, followed by the title of
				// the node's value.
				retval.append(node.getClass().getSimpleName()).append(" [");
				if (node.getValue() != null) {
					retval.append(node.getValue().getTitle());
				} else {
					retval.append("null");
				}
				retval.append("]\n");
				return 0;
			}
		});
		
		return retval.toString();
	}

}
