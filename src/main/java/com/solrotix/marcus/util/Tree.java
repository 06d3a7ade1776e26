package com.solrotix.marcus.util;

import java.io.Serializable;

/**
 * A node of a tree of values.
 * @param <V> the type of the values
 */
public interface Tree<V> extends Serializable {

	/** @return the value of this node */
	V getValue();

	/** @param value the value of this node */
	void setValue(V value);
}
