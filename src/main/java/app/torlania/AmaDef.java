/*
 * Holds one AMA definition: a start position fixed at construction, plus a type id, direction,
 * mode, names, a module list and selection and visibility flags set afterwards. Instances sort by
 * that start position through PkConverter.comparePk. getPk returns an optional override position
 * instead, so sort order and the returned position can differ once setPkOverride has been called.
 * The setters normalise their input: null names become empty strings, the modules string is split
 * on ';', and BAU and TPC modes are upper-cased.
 */
package app.torlania;

import app.mission.PkConverter;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * AMA Definition
 *
 */

public class AmaDef implements Comparable<AmaDef> {

    /**
     * Stored as passed to the constructor, and getPrDebut returns this same array.
     */
    private final Integer[] prDebut;

    private final List<String> modules = new ArrayList<String>();
    private int idType;
    private int sens;
    private String mode = "";
    private String shortName = "";
    private String longName = "";
    private boolean selected = false;
    private boolean visible = true;

    @SuppressWarnings("unused")
    private String note = "";

    // position used instead of prDebut when set
    private Integer[] pkOverride = null;

	public AmaDef(Integer[] pr)
    {
        prDebut = pr;
    }

    @Override
    public int compareTo(AmaDef b)
    {
        // Ordering uses prDebut only, so setting pkOverride never changes where an instance sorts.
        return PkConverter.comparePk(prDebut, b.prDebut);
    }

    public List<String> getModules()
    {
    	return modules;
    }

    public String getShortName()
    {
    	return shortName;
    }

    public String getLongName()
    {
        return longName;
    }

    public int getIdType()
    {
    	return idType;
    }

    public String getMode()
    {
        return mode;
    }

    public Integer[] getPrDebut()
    {
        return prDebut;
    }

    /* return the pk to use on my layer: the override when set, otherwise prDebut */
    public Integer[] getPk()
    {
        // A null override means "not set", so setPkOverride(null) falls back to prDebut.
        if(pkOverride != null)
            return pkOverride;
        return prDebut;
    }

    public int getSens()
    {
        return sens;
    }

    public boolean getVisible()
    {
    	return visible;
    }

    public boolean getSelected()
    {
    	return selected;
    }

    /**
     * Each call replaces the whole list. Null or empty input leaves it empty, and empty pieces are
     * dropped, so "a;;b" yields [a, b].
     */
    public void setModules(String modules) {

    	this.modules.clear();

        if ((modules == null) || modules.isEmpty())
            return;

        for (String module : modules.split(";")) {

        	if(!module.equals(""))
                this.modules.add(module);
        }
    }

    public void setVisible(boolean visible) {
    	this.visible = visible;
    }

    public void setShortName(String shortName) {
    	this.shortName = (shortName == null?"":shortName);
    }

    public void setLongName(String name) {
        this.longName = (name == null?"":name);
    }
    
    public void setSelected(boolean selected) {
    	this.selected = selected;
    }

    public void setIdType(int idType) {
    	this.idType = idType;
    }

    public void setNote(String note) {
        this.note = note;
    }

    /**
     * Matches case-insensitively, so "bau" is stored as "BAU"; any other value is kept unchanged.
     * The argument must not be null, because equalsIgnoreCase is called on it.
     */
    public void setMode(String mode) {
        if(mode.equalsIgnoreCase("BAU"))
            this.mode = "BAU";
        else if(mode.equalsIgnoreCase("TPC"))
            this.mode = "TPC";
        else
            this.mode = mode;
    }

    public void setPkOverride(Integer[] pkOverride) {
        this.pkOverride = pkOverride;
    }

    @Override
    public String toString() {
        return "Ama_Def{prDebut=" + prDebut + ", sens=" + sens
                + ", idType=" + idType + "}";
    }

	public void setSens(int sens)
	{
		this.sens = sens;
	}

	
	
}
