/*
 * Holds one fault's values behind plain getters and setters that check nothing, so a null string
 * or a negative count is stored and returned unchanged.
 */
package com.cc.ccdtdiagapp.ui.faults;

import java.io.Serializable;

/**
 * One fault (DTC) entry: ECU name, code, description, severity, its two counters and whether it
 * is active now. Fault lists travel between screens as Intent extras, so the class is
 * Serializable.
 */
public class FaultDataModel implements Serializable {
    /**
     * The string fields stay null and the numbers zero until their setters run.
     */
    private String ecuName;
    private int dtcCode;
    private String faultDescription;
    private String faultSeverity;
    /**
     * The two counters are set separately; nothing here keeps faultCountSinceReset at or below
     * faultCountTotal.
     */
    private int faultCountTotal;
    private int faultCountSinceReset;
    /**
     * Defaults to false, so an entry whose setter is never called reads as not active.
     */
    private boolean activeFault;

    public String getEcuName() {
        return ecuName;
    }

    public void setEcuName(String ecuName) {
        this.ecuName = ecuName;
    }

    /**
     * Returns the code as the bare int it was set to, with no formatting.
     */
    public int getDtcCode() {
        return dtcCode;
    }

    public void setDtcCode(int dtcCode) {
        this.dtcCode = dtcCode;
    }

    public String getFaultDescription() {
        return faultDescription;
    }

    public void setFaultDescription(String faultDescription) {
        this.faultDescription = faultDescription;
    }

    public String getFaultSeverity() {
        return faultSeverity;
    }

    public void setFaultSeverity(String faultSeverity) {
        this.faultSeverity = faultSeverity;
    }

    public int getFaultCountTotal() {
        return faultCountTotal;
    }

    public void setFaultCountTotal(int faultCountTotal) {
        this.faultCountTotal = faultCountTotal;
    }

    public int getFaultCountSinceReset() {
        return faultCountSinceReset;
    }

    public void setFaultCountSinceReset(int faultCountSinceReset) {
        this.faultCountSinceReset = faultCountSinceReset;
    }

    public boolean isActiveFault() {
        return activeFault;
    }

    public void setActiveFault(boolean activeFault) {
        this.activeFault = activeFault;
    }
}
