/*
 * Publishes a small JAX-WS calculator endpoint on a free local port, calls it through a client
 * proxy built from the published WSDL, and checks that a WebServiceException thrown on the server
 * reaches the client with its message, cause message and cause stack text in the fault detail. The
 * EclipseWebServiceClient annotation on the endpoint supplies the service name and namespace for
 * the client's QName, so the test first checks those values, including an empty wsdlNameHint when
 * it is not set. The endpoint is stopped in a finally block so a failed assertion does not leave
 * it published.
 */
package com.obnedor.framework.webserviceutilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.net.URL;

import javax.jws.WebService;
import javax.xml.namespace.QName;
import javax.xml.ws.Endpoint;
import javax.xml.ws.Service;

import org.junit.Test;

public class WebServiceExceptionTest {
	static final String NAMESPACE = "http://calculator.example/";

	@WebService(targetNamespace = NAMESPACE)
	public interface Calculator {
		/**
		 * The throws clause makes JAX-WS describe WebServiceException as a fault of this
		 * operation, which lets the client proxy rethrow it by type.
		 */
		int half(int value) throws WebServiceException;
	}

	@WebService(targetNamespace = NAMESPACE, serviceName = "CalculatorService",
			endpointInterface = "com.obnedor.framework.webserviceutilities.WebServiceExceptionTest$Calculator")
	@EclipseWebServiceClient(webServiceName = "CalculatorService", targetNamespace = NAMESPACE)
	public static class CalculatorEndpoint implements Calculator {
		public int half(final int value) throws WebServiceException {
			// Odd input fails: 7 % 2 is 1, so half(7) throws with cause message "7 is odd", while
			// half(8) returns 4.
			if (value % 2 != 0)
				throw new WebServiceException("Cannot halve " + value, new ArithmeticException(value + " is odd"));
			return value / 2;
		}
	}

	@Test
	public void endpointFaultReachesTheClientWithItsDetail() throws Exception {
		final EclipseWebServiceClient client = CalculatorEndpoint.class.getAnnotation(EclipseWebServiceClient.class);
		assertEquals("CalculatorService", client.webServiceName());
		assertEquals(NAMESPACE, client.targetNamespace());
		assertEquals("", client.wsdlNameHint());

		final int port;
		// Binding port 0 lets the operating system pick a free port; the socket is closed again
		// before publishing so the endpoint can bind that number.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		final String address = "http://127.0.0.1:" + port + "/calculator";
		final Endpoint endpoint = Endpoint.publish(address, new CalculatorEndpoint());
		try {
			// The QName must match the service name and namespace in the published WSDL for the
			// service lookup to succeed.
			final Calculator calculator = Service.create(new URL(address + "?wsdl"),
					new QName(client.targetNamespace(), client.webServiceName())).getPort(Calculator.class);
			assertEquals(4, calculator.half(8));
			try {
				calculator.half(7);
				fail("No fault for an odd value");
			} catch (WebServiceException wsx) {
				final ServiceFaultDetail detail = wsx.getFaultInfo();
				assertEquals("Cannot halve 7", detail.getExceptionMessage());
				assertEquals("7 is odd", detail.getCauseMessage());
				// The cause's stack text is expected to begin like its toString() and to include
				// the server-side frame where it was thrown.
				assertTrue(detail.getCauseStackInfo(), detail.getCauseStackInfo().startsWith("java.lang.ArithmeticException: 7 is odd"));
				assertTrue(detail.getCauseStackInfo(), detail.getCauseStackInfo().contains("CalculatorEndpoint.half"));
			}
		} finally {
			endpoint.stop();
		}
	}
}
