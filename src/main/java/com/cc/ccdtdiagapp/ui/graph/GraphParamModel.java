package com.cc.ccdtdiagapp.ui.graph;

/**
 * One parameter offered for graphing, with its checked state. GraphParamAdapter reads the fields
 * directly.
 */
public class GraphParamModel {
    public String paramName;
    public boolean checked;

    public GraphParamModel(String paramName, boolean checked) {
        this.paramName = paramName;
        this.checked = checked;
    }
}
