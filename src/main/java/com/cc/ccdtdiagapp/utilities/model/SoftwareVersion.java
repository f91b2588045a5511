/*
 * Carries one snapshot of component versions: the constructor fixes the four version strings, and
 * setters fill in the update flags and pop-up texts afterwards.
 */
package com.cc.ccdtdiagapp.utilities.model;

/**
 * The installed dongle, VCM, MCU and BMS versions, a flag per component that is set when an
 * update is recommended, and the title and text of the update pop-up.
 */
public class SoftwareVersion {
    /**
     * These are final and have no setters, so a changed version needs a new instance.
     */
    private final String dongle;
    private final String vcm;
    private final String mcu;
    private final String bms;
    /**
     * Each flag stays false until its setter is called; nothing here compares versions to decide
     * it.
     */
    private boolean dongleavailable;
    private boolean VCMavailable;
    private boolean MCUavailable;
    private boolean BMSavailable;
    /**
     * Both texts are null until set, so a reader must handle a missing pop-up title or message.
     */
    private String popuptitle;
    private String popupmessage;

    /**
     * Arguments are stored as given, with no null or format check.
     */
    public SoftwareVersion(String dongle, String vcm, String mcu, String bms) {
        this.dongle = dongle;
        this.vcm = vcm;
        this.mcu = mcu;
        this.bms = bms;
    }

    public String getDongle() {
        return dongle;
    }

    public String getVcm() {
        return vcm;
    }

    public String getMcu() {
        return mcu;
    }

    public String getBms() {
        return bms;
    }

    public boolean isDongleavailable() {
        return dongleavailable;
    }

    public void setDongleavailable(boolean dongleavailable) {
        this.dongleavailable = dongleavailable;
    }

    public boolean isVCMavailable() {
        return VCMavailable;
    }

    public void setVCMavailable(boolean VCMavailable) {
        this.VCMavailable = VCMavailable;
    }

    public boolean isMCUavailable() {
        return MCUavailable;
    }

    public void setMCUavailable(boolean MCUavailable) {
        this.MCUavailable = MCUavailable;
    }

    public boolean isBMSavailable() {
        return BMSavailable;
    }

    public void setBMSavailable(boolean BMSavailable) {
        this.BMSavailable = BMSavailable;
    }

    public String getPopuptitle() {
        return popuptitle;
    }

    public void setPopuptitle(String popuptitle) {
        this.popuptitle = popuptitle;
    }

    public String getPopupmessage() {
        return popupmessage;
    }

    public void setPopupmessage(String popupmessage) {
        this.popupmessage = popupmessage;
    }
}
