package com.cc.ccdtdiagapp.ui.graph;

import java.io.Serializable;

/**
 * One live-graph sample: the value and the time it was taken (milliseconds as text). Samples
 * travel to GraphFragment in a map in the "responseBytes" extra of the "LIVE_VIEW" broadcast, so
 * the class is Serializable.
 */
public class GraphDataObject implements Serializable {
    private float graphValues;
    private String objTimeStamp;

    public float getGraphValues() {
        return graphValues;
    }

    public void setGraphValues(float graphValues) {
        this.graphValues = graphValues;
    }

    public String getObjTimeStamp() {
        return objTimeStamp;
    }

    public void setObjTimeStamp(String objTimeStamp) {
        this.objTimeStamp = objTimeStamp;
    }
}
