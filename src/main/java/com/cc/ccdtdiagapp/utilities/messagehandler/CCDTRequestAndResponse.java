package com.cc.ccdtdiagapp.utilities.messagehandler;

import java.util.ArrayList;

/**
 * Contract of the request/response service (CCDTReqAndRespManager): it builds and sends the
 * request frames, and the Bluetooth manager hands it each whole frame received.
 */
public interface CCDTRequestAndResponse {

    /**
     * Builds the frame for commandID from the given fields and sends it to the dongle.
     */
    void createRequestAndSend(int commandID, int minorNumber, int sessionID, int periodicity,
                              int seedKey, int id, ArrayList<Object> registers, ArrayList<Object> registerValues,
                              byte[] download, String mode, String sType);

    /**
     * Called with one complete received frame.
     */
    void onDataReceived(byte[] response);
}
