package com.solrotix.marcus.db;

import javax.naming.NamingException;

import org.hibernate.ReplicationMode;
import org.hibernate.ejb.HibernateEntityManager;

/**
 * Persistence manager of a replica: a Hibernate JPA persistence unit that holds copies of
 * another unit's objects under the same ids.
 * @param <T> the type of the objects
 */
public class HibernateJPAReplicationManager<T> extends EJB3PersistenceManager<T>
{
	public HibernateJPAReplicationManager(String persistenceUnitName) throws NamingException
	{
		super(persistenceUnitName);
	}

	/** Stores a copy of the object under its own id, overwriting an earlier copy. */
	public T submit(String id, final T object) throws Exception
	{
		return execute(entityManager -> {
			((HibernateEntityManager) entityManager).getSession().replicate(object, ReplicationMode.OVERWRITE);
			return object;
		});
	}
}
