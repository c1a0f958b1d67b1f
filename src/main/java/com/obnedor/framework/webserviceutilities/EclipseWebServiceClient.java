package com.obnedor.framework.webserviceutilities;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class as a web service implementation. The annotation is retained at runtime
 * so that it can be read from the class.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface EclipseWebServiceClient {

	/**  
	 * The name of the web service.
	 * 
	 * @return the web service name
	 */
	public String webServiceName();
	
	/**
	 * Optional element: an annotation may leave it out, while webServiceName and targetNamespace
	 * must be given on every use.
	 */
	public String wsdlNameHint() default "";
	
	/**
	 * The target namespace of the web service.
	 * 
	 * @return the target namespace
	 */
	public String targetNamespace();

}
