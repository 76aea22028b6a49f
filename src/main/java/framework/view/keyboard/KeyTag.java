package framework.view.keyboard;

/**
 * Label is fixed at construction; the background colour stays null until setBackgroundColor, so an
 * unset background colour reads as null, not zero.
 */
public class KeyTag {

    private Integer backgroundColor;
    private String label;
    private int color;

    public KeyTag(String label) {
        this.backgroundColor = null;
        this.color = 0xFF888888;
        this.label = label;
    }
    
	public Integer getBackgroundColor() {
		return backgroundColor;
	}

	public String getLabel() {
		return label;
	}

	public int getColor() {
		return color;
	}
	
	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}
	
	public void setColor(int color){
		this.color = color;
	}
}
