package com.solrotix.marcus.db;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.TransactionManager;

/**
 * Persistence manager of a JPA persistence unit that runs each call in a JTA transaction of the
 * JBoss transaction manager: the entity manager's work commits when that transaction commits and
 * is rolled back when it rolls back.
 * @param <T> the type of the objects
 */
public class JBossJTAPersistenceManager<T> extends JPAPersistenceManager<T>
{
	/** Where JBoss binds its transaction manager. */
	public static final String TRANSACTION_MANAGER = "java:/TransactionManager";

	private final TransactionManager transactionManager;

	public JBossJTAPersistenceManager(String persistenceUnitName) throws NamingException
	{
		super(persistenceUnitName);
		transactionManager = (TransactionManager) new InitialContext().lookup(TRANSACTION_MANAGER);
	}

	protected <R> R execute(Work<R> work) throws Exception
	{
		transactionManager.begin();
		try
		{
			final EntityManager entityManager = entityManagerFactory.createEntityManager();
			final EntityTransaction transaction = entityManager.getTransaction();
			transaction.begin();
			transactionManager.getTransaction().registerSynchronization(new Synchronization()
			{
				public void beforeCompletion()
				{
					transaction.commit();
				}

				public void afterCompletion(int status)
				{
					if (status != Status.STATUS_COMMITTED && transaction.isActive())
					{
						transaction.rollback();
					}
					entityManager.close();
				}
			});
			R result = work.run(entityManager);
			transactionManager.commit();
			return result;
		}
		finally
		{
			if (transactionManager.getTransaction() != null)
			{
				transactionManager.rollback();
			}
		}
	}
}
