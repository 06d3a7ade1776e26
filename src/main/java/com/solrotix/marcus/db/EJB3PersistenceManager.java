package com.solrotix.marcus.db;

import javax.naming.NamingException;
import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;

/**
 * Persistence manager of a JPA persistence unit that runs each call in a transaction of the
 * unit's own entity manager.
 * @param <T> the type of the objects
 */
public class EJB3PersistenceManager<T> extends JPAPersistenceManager<T>
{
	public EJB3PersistenceManager(String persistenceUnitName) throws NamingException
	{
		super(persistenceUnitName);
	}

	protected <R> R execute(Work<R> work) throws Exception
	{
		EntityManager entityManager = entityManagerFactory.createEntityManager();
		EntityTransaction transaction = entityManager.getTransaction();
		try
		{
			transaction.begin();
			R result = work.run(entityManager);
			transaction.commit();
			return result;
		}
		finally
		{
			if (transaction.isActive())
			{
				transaction.rollback();
			}
			entityManager.close();
		}
	}
}
