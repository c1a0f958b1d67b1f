package com.obnedor.framework.webserviceutilities.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Base64;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.junit.Test;

public class NonPrintableCharAdapterTest {

	@XmlRootElement
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Message {
		@XmlJavaTypeAdapter(NonPrintableCharAdapter.class)
		private String text;
	}

	@Test
	public void controlCharactersSurviveJaxb() throws Exception {
		final Message message = new Message();
		message.text = "a\u0001b\u0007\u001Bc\u00E9";
		final JAXBContext context = JAXBContext.newInstance(Message.class);

		final StringWriter xml = new StringWriter();
		context.createMarshaller().marshal(message, xml);
		final String base64 = Base64.getEncoder().encodeToString(message.text.getBytes("ISO-8859-1"));
		assertTrue(xml.toString(), xml.toString().contains("<text>" + base64 + "</text>"));

		final Message copy = (Message) context.createUnmarshaller().unmarshal(new StringReader(xml.toString()));
		assertEquals(message.text, copy.text);
	}
}
