package com.cc.ccdtdiagapp.utilities.messagehandler;

import android.content.Context;

/**
 * The next request to send: command id, data id (the "request param", e.g. "GraphID") and
 * periodicity. Screens set it, then AppUtility.sendRequestToService reads it back. One instance
 * is shared by the whole process.
 */
public class RequestParams {
    private static RequestParams requestParams;

    private int commandId;
    private String requestParam = "";
    private int periodicity;

    private RequestParams() {
    }

    /**
     * The context is not kept; the holder lives in memory only.
     */
    public static RequestParams getRequestParams(Context context) {
        if (requestParams == null)
            requestParams = new RequestParams();
        return requestParams;
    }

    public void setRequestParams(int commandId, String requestParam, int periodicity) {
        this.commandId = commandId;
        this.requestParam = requestParam;
        this.periodicity = periodicity;
    }

    public int getCommandId() {
        return commandId;
    }

    public String getRequestParam() {
        return requestParam;
    }

    public int getPeriodicity() {
        return periodicity;
    }
}
