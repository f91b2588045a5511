package com.cc.ccdtdiagapp.ui.ecu;

import java.io.Serializable;

/**
 * One title/value row of the ECU information pages. The rows travel to EcuFragment as a list in
 * the "responseBytes" extra of the "ECU" broadcast, so the class is Serializable.
 */
public class EcuDataModel implements Serializable {
    private String title;
    private String value;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
