package com.solrotix.util;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

/**
 * Writes objects of a set of JAXB classes as XML and reads them back. The context is shared;
 * a marshaller or unmarshaller is made for each call, so one instance serves many threads.
 */
public class JAXBUtil {

	private final JAXBContext context;

	public JAXBUtil(Class<?>[] classes) throws JAXBException {
		context = JAXBContext.newInstance(classes);
	}

	public String toXML(Object o) throws JAXBException {
		StringWriter writer = new StringWriter();
		toXML(o, writer);
		return writer.toString();
	}

	public void toXML(Object o, Writer writer) throws JAXBException {
		marshaller().marshal(o, writer);
	}

	public void toXML(Object o, OutputStream out) throws JAXBException {
		marshaller().marshal(o, out);
	}

	public Object loadFromXML(CharSequence xml) throws JAXBException {
		return loadFromXML(new StringReader(xml.toString()));
	}

	public Object loadFromXML(Reader reader) throws JAXBException {
		return context.createUnmarshaller().unmarshal(reader);
	}

	public Object loadFromXML(InputStream in) throws JAXBException {
		return context.createUnmarshaller().unmarshal(in);
	}

	private Marshaller marshaller() throws JAXBException {
		Marshaller marshaller = context.createMarshaller();
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
		return marshaller;
	}
}
