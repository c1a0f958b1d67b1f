/*
 * Holds three strings that describe a failure: a message, the cause's message and the cause's full
 * stack trace. They are captured once, in the constructor, and then read or replaced through
 * bean-style getters and setters. It is Serializable and has a no-argument constructor, so it can
 * travel as a fault payload.
 */
package com.obnedor.framework.webserviceutilities;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;

public class ServiceFaultDetail implements Serializable {
	private static final long serialVersionUID = 1L;

	private String exceptionMessage = null;
	private String causeMessage = null;
	private String causeStackInfo = null;
	
	

	/**
	 * Delegates with an empty message and no cause, so the fields become "", the fixed no-cause
	 * text and "".
	 */
	public ServiceFaultDetail() {
		this("", null);
	}
	
	public ServiceFaultDetail(String exceptionMessage) {
		this(exceptionMessage, null);
	}

	public ServiceFaultDetail(String exceptionMessage, Throwable cause) {

		this.exceptionMessage = exceptionMessage;
		
		// Without a cause, both cause fields get non-null placeholder values instead of staying
		// null.
		if( cause == null ) {
			this.causeMessage = "No cause exception given";
			this.causeStackInfo = "";
		} else {
			// The stack trace is printed into an in-memory buffer so it can be stored as plain
			// text. The cause message may still be null, because getMessage can return null.
			StringWriter outs = new StringWriter();
			cause.printStackTrace(new PrintWriter(outs));
			
			this.causeMessage = cause.getMessage();
			this.causeStackInfo = outs.toString();
		}
			
	}


	/**
	 * @return the exceptionMessage
	 */
	public String getExceptionMessage() {
		return exceptionMessage;
	}


	/**
	 * @param exceptionMessage the exceptionMessage to set
	 */
	public void setExceptionMessage(String exceptionMessage) {
		this.exceptionMessage = exceptionMessage;
	}


	/**
	 * @return the causeMessage
	 */
	public String getCauseMessage() {
		return causeMessage;
	}


	/**
	 * @param causeMessage the causeMessage to set
	 */
	public void setCauseMessage(String causeMessage) {
		this.causeMessage = causeMessage;
	}


	/**
	 * @return the causeStackInfo
	 */
	public String getCauseStackInfo() {
		return causeStackInfo;
	}


	/**
	 * @param causeStackInfo the causeStackInfo to set
	 */
	public void setCauseStackInfo(String causeStackInfo) {
		this.causeStackInfo = causeStackInfo;
	}

	
	

}
