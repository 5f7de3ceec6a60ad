package net.ralsatia.android.calldirection.adapter;

/**
 * Holder for one option. Only setChecked changes the checked flag after construction.
 */
public class CacheOption {

    /**
     * string description of the option
     * */
    public String desc = null;
    public String descLong = null;
    public String shared = null;
    public boolean checked = false;

    /**
     * constructor;
     */
    public CacheOption(String desc, String descLong, String shared){
        this.desc = desc;
        this.descLong = descLong;
        this.shared = shared;
    }
    
    // -- Methods

    /**
     * set the checked property of this option
     * @param checked boolean state of the this option
     */
    void setChecked (boolean checked){
        this.checked = checked;
    }

}
