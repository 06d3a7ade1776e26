/*
 * Stand-in for the JBoss AS 4.2 Hibernate deployer, which is not served. It builds a Hibernate
 * SessionFactory from the project's mapping files on the H2 database that ConnectionUrl names,
 * updates the schema to the mapping, and binds the factory in JNDI under JndiName, where the
 * project's services look it up.
 */
package com.solrotix.marcus.stubs;

import javax.naming.CompositeName;
import javax.naming.InitialContext;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.jboss.system.ServiceMBeanSupport;
import org.jboss.util.naming.NonSerializableFactory;

public class HibernateSessionFactoryService extends ServiceMBeanSupport implements HibernateSessionFactoryServiceMBean {

	private String jndiName;

	private String mappingResources;

	private String connectionUrl;

	private SessionFactory sessionFactory;

	public String getJndiName() {
		return jndiName;
	}

	public void setJndiName(String jndiName) {
		this.jndiName = jndiName;
	}

	public String getMappingResources() {
		return mappingResources;
	}

	public void setMappingResources(String mappingResources) {
		this.mappingResources = mappingResources;
	}

	public String getConnectionUrl() {
		return connectionUrl;
	}

	public void setConnectionUrl(String connectionUrl) {
		this.connectionUrl = connectionUrl;
	}

	protected void startService() throws Exception {
		Configuration configuration = new Configuration()
				.setProperty("hibernate.connection.driver_class", "org.h2.Driver")
				.setProperty("hibernate.connection.url", connectionUrl)
				.setProperty("hibernate.connection.username", "sa")
				.setProperty("hibernate.connection.password", "")
				// Outside a transaction a JBoss data source commits each statement.
				.setProperty("hibernate.connection.autocommit", "true")
				.setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect")
				.setProperty("hibernate.hbm2ddl.auto", "update");
		for (String resource : mappingResources.split("[,\\s]+")) {
			if (resource.length() > 0) {
				configuration.addResource(resource, Thread.currentThread().getContextClassLoader());
			}
		}
		sessionFactory = configuration.buildSessionFactory();
		NonSerializableFactory.rebind(new CompositeName(jndiName), sessionFactory, true);
	}

	protected void stopService() throws Exception {
		NonSerializableFactory.unbind(jndiName);
		new InitialContext().unbind(jndiName);
		sessionFactory.close();
	}
}
