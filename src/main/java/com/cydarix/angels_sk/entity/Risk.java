/*
 * Holds one risk: an ID, a name, a description and a critical level, all of which can be changed,
 * plus a category that is fixed when the object is built because no setter exists for it.
 */
package com.cydarix.angels_sk.entity;

public class Risk
{
    //<editor-fold desc="Fields">
    private String ID = "";
    private String name = "";
    private RiskCategory category;
    private String description;

    // Critical level
    private CONTENT_CRITICAL_LEVEL critical_level;
    //</editor-fold>

    //<editor-fold desc="Getters and Setters">
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public CONTENT_CRITICAL_LEVEL getCritical_level() {
        return critical_level;
    }

    public void setCritical_level(CONTENT_CRITICAL_LEVEL critical_level) {
        this.critical_level = critical_level;
    }

    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
    //</editor-fold>

    public Risk(RiskCategory c)
    {
        // Description starts empty and the level starts at NOT_CRITICAL, so neither getter returns
        // null unless a caller sets null.
        this.category = c;
        this.description = "";
        this.critical_level = CONTENT_CRITICAL_LEVEL.NOT_CRITICAL;
    }

    public RiskCategory getCategory() {
        return category;
    }
}
