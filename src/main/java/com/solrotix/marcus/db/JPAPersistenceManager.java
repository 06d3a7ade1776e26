package com.solrotix.marcus.db;

import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Query;

/**
 * Base of the persistence managers of a JPA persistence unit, whose EntityManagerFactory the
 * EJB3 deployer binds in JNDI under {@link #JNDI_PREFIX} and the unit's name. Subclasses set the
 * transactions that the work runs in.
 * @param <T> the type of the objects
 */
public abstract class JPAPersistenceManager<T> implements PersistenceManager<T>
{
	/** Where a persistence unit's EntityManagerFactory is bound, followed by the unit's name. */
	public static final String JNDI_PREFIX = "java:/EntityManagerFactories/";

	/** Work done with an entity manager inside a transaction. */
	protected interface Work<R>
	{
		R run(EntityManager entityManager) throws Exception;
	}

	protected final String persistenceUnitName;

	protected final EntityManagerFactory entityManagerFactory;

	/**
	 * @throws NamingException when no EntityManagerFactory is bound for the unit
	 */
	protected JPAPersistenceManager(String persistenceUnitName) throws NamingException
	{
		this.persistenceUnitName = persistenceUnitName;
		this.entityManagerFactory = (EntityManagerFactory) new InitialContext().lookup(JNDI_PREFIX + persistenceUnitName);
	}

	/** Runs the work with a new entity manager in a transaction that commits when it returns. */
	protected abstract <R> R execute(Work<R> work) throws Exception;

	public boolean isOpen()
	{
		return entityManagerFactory.isOpen();
	}

	public String getPersistenceUnitName()
	{
		return persistenceUnitName;
	}

	public T submit(final String id, final T object) throws Exception
	{
		return execute(entityManager -> {
			if (id == null)
			{
				entityManager.persist(object);
				return object;
			}
			return entityManager.merge(object);
		});
	}

	public T load(final Class<T> type, final String id) throws Exception
	{
		return execute(entityManager -> entityManager.find(type, id));
	}

	public T loadFirst(final String query, final Map<String, Object> params) throws Exception
	{
		List<T> found = execute(entityManager -> query(entityManager, query, params).setMaxResults(1).getResultList());
		return found.isEmpty() ? null : found.get(0);
	}

	public List<T> list(final String query, final Map<String, Object> params) throws Exception
	{
		return execute(entityManager -> query(entityManager, query, params).getResultList());
	}

	private static Query query(EntityManager entityManager, String query, Map<String, Object> params)
	{
		Query q = entityManager.createQuery(query);
		if (params != null)
		{
			for (Map.Entry<String, Object> param : params.entrySet())
			{
				q.setParameter(param.getKey(), param.getValue());
			}
		}
		return q;
	}
}
