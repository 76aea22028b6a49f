package framework.view.keyboard;

/**
 * Label is fixed at construction; the code stays null until setCode, so an unset code reads as
 * null, not zero.
 */
public class KeyTag {

    private Integer code;
    private String label;
    private int color;

    public KeyTag(String label) {
        this.code = null;
        this.color = 0xFF888888;
        this.label = label;
    }
    
	public Integer getCode() {
		return code;
	}

	public String getLabel() {
		return label;
	}

	public int getColor() {
		return color;
	}
	
	public void setCode(int code) {
		this.code = code;
	}
	
	public void setColor(int color){
		this.color = color;
	}
}
