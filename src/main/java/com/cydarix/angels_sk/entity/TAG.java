/*
 * Holds a tag's ID, icon URL, attached risk and two positions: a three-value position and a
 * latitude/longitude pair.
 */
package com.cydarix.angels_sk.entity;

public class TAG
{
    private String ID = "";
    private double[] position = new double[3];

    private double[] positionLL = new double[2]; // latitude, longitude;

    private String icon_url = "";

    private Risk risk_attached = null;//risk of the department tag

    public Risk getRisk_attached() {
        return risk_attached;
    }

    public void setRisk_attached(Risk risk_attached) {
        this.risk_attached = risk_attached;
    }

    public String getIconURL() {
        return icon_url;
    }

    public void setIconURL(String icon_url) {
        this.icon_url = icon_url;
    }

    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public double[] getPosition()
    {
        return position;
    }

    public void setPosition(double[] position)
    {
        // An array of any other length is ignored and the old position is kept; the caller's array
        // itself is stored, so later changes to it show through getPosition.
        if (position.length==3)
            this.position = position;
    }


    public double[] getPositionLL() {
        return positionLL;
    }

    public void setPositionLL(double[] positionLL) {
        // Only a two-element array replaces the stored pair.
        if (positionLL.length == 2)
            this.positionLL = positionLL;
    }
}
