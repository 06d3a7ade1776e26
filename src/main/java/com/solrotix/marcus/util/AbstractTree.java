package com.solrotix.marcus.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Base of the trees of values. A subclass keeps the value in a field of its own, bound for
 * JAXB, and reaches it through {@link #getValue()} and {@link #setValue(Object)}. The children
 * are written as nested elements of the subclass's own root element; the link to the parent is
 * not written, and is restored when the tree is read.
 * @param <T> the subclass
 * @param <V> the type of the values
 */
@XmlTransient
@XmlAccessorType(XmlAccessType.NONE)
public abstract class AbstractTree<T extends AbstractTree<T, V>, V> implements Tree<V> {

	private static final long serialVersionUID = 200802251417L;

	/** What {@link AbstractTree#traverse} does at each node. */
	public interface TraverseAction<T> {
		/**
		 * @param node the node visited
		 * @param level its depth, 1 for the node the traversal starts at
		 * @return 0 to go on, any other value to end the traversal with that value
		 */
		int action(T node, int level);
	}

	private T parent;

	@XmlAnyElement(lax = true)
	private List<Object> children = new ArrayList<Object>();

	protected AbstractTree() {
	}

	protected AbstractTree(final V value) {
		setValue(value);
	}

	/** Makes a node with the value and adds it to the children of parent. */
	protected AbstractTree(final T parent, final V value) {
		setValue(value);
		if (parent != null) {
			((AbstractTree<T, V>) parent).adopt(self());
		}
	}

	/**
	 * Makes a node with the value below a chain of new nodes that hold the ancestors, the first
	 * of them the root.
	 */
	protected AbstractTree(final Collection<V> ancestors, final V value) {
		setValue(value);
		T above = null;
		for (V ancestor : ancestors) {
			T node = newNode(ancestor);
			if (above != null) {
				((AbstractTree<T, V>) above).adopt(node);
			}
			above = node;
		}
		if (above != null) {
			((AbstractTree<T, V>) above).adopt(self());
		}
	}

	public abstract V getValue();

	public abstract void setValue(V value);

	/** @return the parent of this node, null for a root */
	public T getParent() {
		return parent;
	}

	/** @return the children of this node */
	@SuppressWarnings("unchecked")
	public List<T> getChildren() {
		return (List<T>) (List<?>) children;
	}

	/** @return the root of the tree that this node is in */
	public T getRoot() {
		T node = self();
		while (node.getParent() != null) {
			node = node.getParent();
		}
		return node;
	}

	/** Adds a new node with the value to the children of this node. */
	public T addChild(final V value) {
		T child = newNode(value);
		adopt(child);
		return child;
	}

	/**
	 * Visits node and then, in order, the subtrees of its children.
	 * @return 0, or the value that an action ended the traversal with
	 */
	public int traverse(final T node, final TraverseAction<T> action) {
		return traverse(node, action, 1);
	}

	private int traverse(final T node, final TraverseAction<T> action, final int level) {
		int result = action.action(node, level);
		for (int index = 0; result == 0 && index < node.getChildren().size(); index++) {
			result = traverse(node.getChildren().get(index), action, level + 1);
		}
		return result;
	}

	private void adopt(final T child) {
		((AbstractTree<T, V>) child).parent = self();
		children.add(child);
	}

	@SuppressWarnings("unchecked")
	private T self() {
		return (T) this;
	}

	@SuppressWarnings("unchecked")
	private T newNode(final V value) {
		try {
			T node = (T) getClass().getDeclaredConstructor().newInstance();
			node.setValue(value);
			return node;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(getClass() + " needs a constructor without arguments", e);
		}
	}

	/** Called by JAXB when this node has been read: links its children back to it. */
	void afterUnmarshal(final Unmarshaller unmarshaller, final Object container) {
		for (T child : getChildren()) {
			((AbstractTree<T, V>) child).parent = self();
		}
	}
}
