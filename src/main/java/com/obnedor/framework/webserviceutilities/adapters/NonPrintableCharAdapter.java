package com.obnedor.framework.webserviceutilities.adapters;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class NonPrintableCharAdapter extends XmlAdapter<byte[], String> {
	/**
	 * ISO-8859-1 maps each byte 0-255 to one char, so such text round-trips; other chars become
	 * '?' on marshal.
	 */
	private static final String STD_CHARSET = "ISO-8859-1";
	
	
	
	
	/**
     * Marshal a value. 
     *
     * @param value the value to be converted.
     * @return the converted value.
	 * @throws Exception 
     */
	@Override
	public byte[] marshal(String value) throws Exception {
		// Null goes out as an empty array, which comes back as "", not null.
		if(value == null)
			return new byte[]{};
		return value.getBytes(STD_CHARSET);
	}

	/**
     * Unmarshal a value.
     * @param value the value to be converted.
     * @return the converted value.
	 * @throws Exception 
     */
	@Override
	public String unmarshal(byte[] value) throws Exception {
		return new String(value, STD_CHARSET);
	}

}
