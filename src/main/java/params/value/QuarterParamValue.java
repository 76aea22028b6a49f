/*
 * Parses a four-character hex count that follows this value's key and stores it in quarters; its
 * digit count of 1 goes into the key.
 */
package params.value;

import app.text.CommonUtils;

public class QuarterParamValue extends ParamValue{

	private int value;
	
	public QuarterParamValue(int type){
		setType(type);
	}//---------------------------------------------------------------------
	
	@Override
	public int getDigits() {
		return 1;
	}//---------------------------------------------------------------------

	@Override
	public Object getValue() {
		return value;
	}//---------------------------------------------------------------------

	@Override
	public void parseValue(String p_value) {
		p_value = p_value.substring(p_value.indexOf(getKey())+getKey().length());
		getType();
		// Integer division truncates, so 0064 is 100 and gives 25, and 0065 also gives 25;
		// unparsable text gives -1, which becomes 0.
		value = CommonUtils.parseHexIntOrDefault(p_value.substring(0, 4), -1) / 4;
	}//---------------------------------------------------------------------

}//#########################################################################
