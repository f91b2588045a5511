package com.cc.ccdtdiagapp.stubs;

/**
 * Part of the stand-in for the CCDT dongle and the vehicle behind it (a device, not the app): how
 * the vehicle takes the settings writes (command 10) once their values are in the register table.
 * An unlock code is checked against the vehicle's code: the right one enables high speed
 * (status 1, validated); a wrong one uses up an attempt (status 3, rejected) and the last attempt
 * locks the unlock (status 4, locked), as does any code once no attempts are left. Disable High
 * Speed clears the high-speed status. Every other write is stored as it is (status 1).
 */
public class StandInSettings {
    public static final int VALIDATED = 1;
    public static final int REJECTED = 3;
    public static final int LOCKED = 4;
    /** The high-speed unlock code the vehicle accepts (made up). */
    public static final long UNLOCK_CODE = 20240601;

    static final int UNLOCK_HIGH_SPEED = 44;
    static final int DISABLE_HIGH_SPEED = 45;
    static final String STATUS = "High Speed Status";
    static final String ATTEMPTS = "VehicleConfig_Active_HighSpeedCodeAttemptsRemaining";

    /**
     * The status of one written entry, whose value the table has just stored.
     */
    int written(RegisterTable table, int register) {
        if (register == DISABLE_HIGH_SPEED) {
            table.set(STATUS, 0);
        } else if (register == UNLOCK_HIGH_SPEED) {
            return unlock(table, ((Number) table.get("Unlock High Speed")).longValue());
        }
        return DongleStandIn.OK;
    }

    private int unlock(RegisterTable table, long code) {
        long attempts = ((Number) table.get(ATTEMPTS)).longValue();
        if (attempts <= 0) {
            return LOCKED;
        }
        if (code == UNLOCK_CODE) {
            table.set(STATUS, 1);
            return VALIDATED;
        }
        table.set(ATTEMPTS, attempts - 1);
        return attempts == 1 ? LOCKED : REJECTED;
    }
}
