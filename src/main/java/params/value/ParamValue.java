/*
 * Base for values parsed out of a text response. Each subclass supplies a digit count and its own
 * parsing. getKey combines that count with the type through ObdUtils to form the prefix that
 * subclasses search for before they read their hex data.
 */
package params.value;

import obd.ObdUtils;

public abstract class ParamValue {
	
	private int type;
	
	public ParamValue(){
		// The type stays 0 until a subclass constructor calls setType.
		type = 0;
	}// ---------------------------------------------------------------------
	
	/**
	 * The key depends on both type and getDigits, so the type must be set before parseValue can
	 * find the right prefix.
	 */
	public String getKey(){
		return ObdUtils.getDataResponseCode(getType(), getDigits());
	}// ---------------------------------------------------------------------
	
	public abstract Object getValue();// ---------------------------------------------------------------------
	
	public abstract void parseValue(String p_value);// ---------------------------------------------------------------------
	
	public abstract int getDigits();// ---------------------------------------------------------------------
	
	/**
	 * {@link #type}
	 */
	public int getType() {
		return type;
	}// ---------------------------------------------------------------------
	
	/**
	 * {@link #type}
	 */
	public void setType(int type) {
		this.type = type;
	}// ---------------------------------------------------------------------

}// #########################################################################
