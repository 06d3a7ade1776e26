/*
 * Stand-in for JBoss AS 4.2's twiddle (bin/twiddle.sh), which is not served: a small command line
 * client of a server's MBean server over the RMI JMX adaptor at jmx/rmi/RMIAdaptor.
 *
 *   twiddle.sh [-s host:port] query PATTERN
 *   twiddle.sh [-s host:port] get NAME ATTRIBUTE...
 *   twiddle.sh [-s host:port] set NAME ATTRIBUTE VALUE
 *   twiddle.sh [-s host:port] invoke NAME OPERATION [ARGUMENT...]
 *
 * Arguments are converted to the operation's parameter types with the JBoss property editors; a
 * java.util.Map is given as key=value pairs separated by commas, and an object of a JAXB class as
 * its XML, with the classes that the system property twiddle.jaxb names (comma separated) when
 * the parameter's type is abstract. Results of a JAXB class are printed as XML.
 */
package com.solrotix.marcus.stubs;

import java.io.StringReader;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.management.Attribute;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanOperationInfo;
import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlRootElement;

import org.jboss.jmx.adaptor.rmi.RMIAdaptor;
import org.jboss.util.propertyeditor.PropertyEditors;

public class Twiddle {

	public static void main(String[] args) throws Exception {
		String server = "127.0.0.1:1099";
		int first = 0;
		if (args.length > 1 && args[0].equals("-s")) {
			server = args[1];
			first = 2;
		}
		if (args.length < first + 2) {
			System.err.println("usage: twiddle.sh [-s host:port] query|get|set|invoke NAME ...");
			System.exit(2);
		}
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.PROVIDER_URL, "jnp://" + server);
		RMIAdaptor mbeans = (RMIAdaptor) new InitialContext(env).lookup("jmx/rmi/RMIAdaptor");
		String command = args[first];
		ObjectName name = new ObjectName(args[first + 1]);
		String[] rest = Arrays.copyOfRange(args, first + 2, args.length);
		if (command.equals("query")) {
			print(mbeans.queryNames(name, null));
		} else if (command.equals("get")) {
			for (String attribute : rest) {
				System.out.print(attribute + "=");
				print(mbeans.getAttribute(name, attribute));
			}
		} else if (command.equals("set")) {
			for (MBeanAttributeInfo info : mbeans.getMBeanInfo(name).getAttributes()) {
				if (info.getName().equals(rest[0])) {
					mbeans.setAttribute(name, new Attribute(rest[0], convert(rest[1], info.getType())));
				}
			}
		} else if (command.equals("invoke")) {
			for (MBeanOperationInfo info : mbeans.getMBeanInfo(name).getOperations()) {
				if (info.getName().equals(rest[0]) && info.getSignature().length == rest.length - 1) {
					Object[] values = new Object[rest.length - 1];
					String[] types = new String[values.length];
					try {
						for (int i = 0; i < values.length; i++) {
							types[i] = info.getSignature()[i].getType();
							values[i] = convert(rest[i + 1], types[i]);
						}
					} catch (Exception e) {
						continue; // an overload whose parameters the arguments do not fit
					}
					print(mbeans.invoke(name, rest[0], values, types));
					return;
				}
			}
			System.err.println("No operation " + rest[0] + " with " + (rest.length - 1) + " arguments on " + name);
			System.exit(1);
		} else {
			System.err.println("Unknown command " + command);
			System.exit(2);
		}
	}

	private static Object convert(String text, String type) throws Exception {
		if (type.equals(Map.class.getName())) {
			Map<String, String> map = new HashMap<String, String>();
			for (String pair : text.split(",")) {
				int index = pair.indexOf('=');
				if (index > 0) {
					map.put(pair.substring(0, index).trim(), pair.substring(index + 1).trim());
				}
			}
			return map;
		}
		if (text.startsWith("<")) {
			List<Class<?>> classes = new ArrayList<Class<?>>();
			Class<?> typeClass = Class.forName(type);
			if (!typeClass.isInterface()) {
				classes.add(typeClass);
			}
			for (String name : System.getProperty("twiddle.jaxb", "").split(",")) {
				if (name.trim().length() > 0) {
					classes.add(Class.forName(name.trim()));
				}
			}
			return typeClass.cast(JAXBContext.newInstance(classes.toArray(new Class<?>[0])).createUnmarshaller()
					.unmarshal(new StringReader(text)));
		}
		return PropertyEditors.convertValue(text, type);
	}

	private static void print(Object value) {
		if (value != null && value.getClass().isArray()) {
			for (int i = 0; i < Array.getLength(value); i++) {
				print(Array.get(value, i));
			}
		} else if (value instanceof Collection) {
			for (Object element : (Collection<?>) value) {
				print(element);
			}
		} else if (value != null && value.getClass().isAnnotationPresent(XmlRootElement.class)) {
			try {
				Marshaller marshaller = JAXBContext.newInstance(value.getClass()).createMarshaller();
				marshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
				marshaller.marshal(value, System.out);
				System.out.println();
			} catch (JAXBException e) {
				System.out.println(value);
			}
		} else {
			System.out.println(value);
		}
	}
}
