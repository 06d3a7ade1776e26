/*
 * Stand-in for the JBoss AS 4.2 EJB3 deployer's handling of persistence units, which is not
 * served. For each persistence unit that a META-INF/persistence.xml of the class path declares,
 * it builds the unit's EntityManagerFactory with the served Hibernate EntityManager on the H2
 * database that ConnectionUrl names, and binds it in JNDI where the project's persistence
 * managers look it up (JPAPersistenceManager.JNDI_PREFIX and the unit's name). The transaction
 * manager that JTA work uses is the served one, bound by the host configuration.
 */
package com.solrotix.marcus.stubs;

import com.solrotix.marcus.db.JPAPersistenceManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.CompositeName;
import javax.naming.InitialContext;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jboss.system.ServiceMBeanSupport;
import org.jboss.util.naming.NonSerializableFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PersistenceUnitService extends ServiceMBeanSupport implements PersistenceUnitServiceMBean {

	private String connectionUrl;

	private final Map<String, EntityManagerFactory> factories = new HashMap<String, EntityManagerFactory>();

	public String getConnectionUrl() {
		return connectionUrl;
	}

	public void setConnectionUrl(String connectionUrl) {
		this.connectionUrl = connectionUrl;
	}

	protected void startService() throws Exception {
		Map<String, String> database = new HashMap<String, String>();
		database.put("hibernate.connection.driver_class", "org.h2.Driver");
		database.put("hibernate.connection.url", connectionUrl);
		database.put("hibernate.connection.username", "sa");
		database.put("hibernate.connection.password", "");
		database.put("hibernate.dialect", "org.hibernate.dialect.H2Dialect");
		database.put("hibernate.hbm2ddl.auto", "update");
		for (String unit : unitNames()) {
			EntityManagerFactory factory = Persistence.createEntityManagerFactory(unit, database);
			factories.put(unit, factory);
			NonSerializableFactory.rebind(new CompositeName(JPAPersistenceManager.JNDI_PREFIX + unit), factory, true);
			log.info("Bound persistence unit " + unit + " at " + JPAPersistenceManager.JNDI_PREFIX + unit);
		}
	}

	protected void stopService() throws Exception {
		for (Map.Entry<String, EntityManagerFactory> entry : factories.entrySet()) {
			String name = JPAPersistenceManager.JNDI_PREFIX + entry.getKey();
			NonSerializableFactory.unbind(name);
			new InitialContext().unbind(name);
			entry.getValue().close();
		}
		factories.clear();
	}

	/** @return the names of the persistence units that the class path declares */
	private static List<String> unitNames() throws Exception {
		List<String> names = new ArrayList<String>();
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		for (Enumeration<URL> e = loader.getResources("META-INF/persistence.xml"); e.hasMoreElements();) {
			NodeList units = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(e.nextElement().toString())
					.getElementsByTagName("persistence-unit");
			for (int i = 0; i < units.getLength(); i++) {
				names.add(((Element) units.item(i)).getAttribute("name"));
			}
		}
		return names;
	}
}
