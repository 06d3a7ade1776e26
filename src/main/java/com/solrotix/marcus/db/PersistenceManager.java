package com.solrotix.marcus.db;

import java.util.List;
import java.util.Map;

/**
 * Stores and reads the objects of one persistence unit.
 * @param <T> the type of the objects
 */
public interface PersistenceManager<T>
{
	/** @return true while the persistence unit can be used */
	public boolean isOpen();

	/** @return the name of the persistence unit */
	public String getPersistenceUnitName();

	/**
	 * Inserts the object when id is null, else updates the object stored under id.
	 * @return the stored copy
	 */
	public T submit(String id, T object) throws Exception;

	/** @return the object stored under id, null when there is none */
	public T load(Class<T> type, String id) throws Exception;

	/**
	 * @param query a query of the persistence unit's query language
	 * @param params the values of the query's named parameters
	 * @return the first object that the query finds, null when it finds none
	 */
	public T loadFirst(String query, Map<String, Object> params) throws Exception;

	/** @return every object that the query finds */
	public List<T> list(String query, Map<String, Object> params) throws Exception;
}
