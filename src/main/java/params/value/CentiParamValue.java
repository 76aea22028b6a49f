/*
 * Reads an integer from the hex text that follows this value's key in a response string; its digit
 * count of 0 goes into the key built by ParamValue.
 */
package params.value;

import app.text.CommonUtils;

public class CentiParamValue extends ParamValue{

	private int value;
	
	public CentiParamValue(int type){
		setType(type);
	}//---------------------------------------------------------------------
	
	@Override
	public int getDigits() {
		return 0;
	}//---------------------------------------------------------------------

	@Override
	public Object getValue() {
		return value;
	}//---------------------------------------------------------------------

	@Override
	public void parseValue(String p_value) {
		// Type 1 reads four hex characters and divides by 100 with integer truncation, so 03E8 is
		// 1000 and gives 10. Other types read two characters as they are. Unparsable text yields
		// -1, which the type 1 division turns into 0.
		p_value = p_value.substring(p_value.indexOf(getKey())+getKey().length());
		value = getType() == 1 ? CommonUtils.parseHexIntOrDefault(p_value.substring(0, 4), -1)/100
				: CommonUtils.parseHexIntOrDefault(p_value.substring(0, 2), -1);
	}//---------------------------------------------------------------------

}//#########################################################################
