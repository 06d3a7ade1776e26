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
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

/**
 * Writes objects of a set of JAXB classes as XML and reads them back. The context is shared;
 * a marshaller or unmarshaller is made for each call, so one instance serves many threads.
 * Reading takes no DTDs and no external entities.
 */
public class JAXBUtil {

	private final JAXBContext context;

	private final XMLInputFactory inputFactory;

	public JAXBUtil(Class<?>[] classes) throws JAXBException {
		context = JAXBContext.newInstance(classes);
		inputFactory = XMLInputFactory.newFactory();
		inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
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
		Unmarshaller unmarshaller = context.createUnmarshaller();
		try {
			return unmarshaller.unmarshal(inputFactory.createXMLStreamReader(reader));
		} catch (XMLStreamException e) {
			throw new JAXBException(e);
		}
	}

	public Object loadFromXML(InputStream in) throws JAXBException {
		Unmarshaller unmarshaller = context.createUnmarshaller();
		try {
			return unmarshaller.unmarshal(inputFactory.createXMLStreamReader(in));
		} catch (XMLStreamException e) {
			throw new JAXBException(e);
		}
	}

	private Marshaller marshaller() throws JAXBException {
		Marshaller marshaller = context.createMarshaller();
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
		return marshaller;
	}
}
