package com.solrotix.marcus.util;

import java.util.HashSet;
import java.util.Set;

/**
 * Small function objects over collections.
 */
public final class Functions {

	private Functions() {
	}

	/**
	 * Maps values of one type to values of another.
	 */
	public abstract static class Mapper<A, B> {

		public abstract B map(A value);

		/** @return the distinct results of mapping every value; empty for null */
		public Set<B> mapUniquely(Iterable<? extends A> values) {
			Set<B> results = new HashSet<B>();
			if (values != null) {
				for (A value : values) {
					results.add(map(value));
				}
			}
			return results;
		}
	}
}
