/*
 * A checked exception that always carries a ServiceFaultDetail, built from its message and cause
 * unless a detail object is passed in. Its @WebFault annotation and getFaultInfo let JAX-WS carry
 * that detail as the SOAP fault payload.
 */
package com.obnedor.framework.webserviceutilities;

import javax.xml.ws.WebFault;

@WebFault(name="GenericFaultDetail", targetNamespace= "http://www.vendor.example/services")
public class WebServiceException extends Exception {
	private static final long serialVersionUID = 1L;
	
	private ServiceFaultDetail faultDetails = null;
	

	/**
	 * @param message
	 */
	public WebServiceException(String message) {
		super(message);
		// With no cause, the detail gets the placeholder cause text.
		faultDetails = new ServiceFaultDetail(message);
	}

	/**
	 * @param cause
	 */
	public WebServiceException(Throwable cause) {
		super(cause);
		// The fault message is empty, while super(cause) makes the exception's own message from
		// the cause's toString.
		faultDetails = new ServiceFaultDetail("", cause);
	}

	/**
	 * @param message
	 * @param cause
	 */
	public WebServiceException(String message, Throwable cause) {
		super(message, cause);
		faultDetails = new ServiceFaultDetail(message, cause);
	}

	/**
	 * @param message
	 * @param details
	 */
	public WebServiceException(String message, ServiceFaultDetail details) {
		super(message);
		// If details is null, a detail is built from the message instead, so getFaultInfo never
		// returns null.
		if( details == null )
			faultDetails = new ServiceFaultDetail(message);
		else
			faultDetails = details;
	}

	/**
	 * @param message
	 * @param details
	 * @param cause
	 */
	public WebServiceException(String message, ServiceFaultDetail details, Throwable cause) {
		super(message, cause);
		if( details == null )
			faultDetails = new ServiceFaultDetail(message, cause);
		else
			faultDetails = details;
	}


	public ServiceFaultDetail getFaultInfo() {
		return faultDetails;
	}


}
