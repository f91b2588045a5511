package com.cc.ccdtdiagapp.stubs;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Part of the stand-in for the CCDT dongle and the vehicle behind it (a device, not the app): the
 * vehicle's fault memory. It keeps, per fault 1..136, the total count, the count since the last
 * counter reset, whether the fault is active, and its first and last occurrence (days since
 * 1984-01-01, ms of the day); and a few fault logs (snapshots) with their time, up to four codes,
 * which of them were new, and the VCM software version, motor RPM and battery voltage (x0.1 V).
 *
 * It answers the fault commands (6 list all, 7 list since reset, 8 attributes, 9 log list, 11 log),
 * gives the active-fault registers to subscriptions (0x112 = number of active faults LE32, 0x115 ..
 * 0x124 = one active fault id LE16 each), and applies the writes "Faults Clear Faults" (active
 * faults go off) and "Faults_ClearFaultCounts" (counts since reset go to 0) of the register table.
 * All multi-byte values are little-endian.
 */
public class StandInFaults {
    static final int FAULTS = 136;
    static final int SET_SIZE = 30;
    static final int ACTIVE_COUNT_REGISTER = 0x112;
    static final int FIRST_ACTIVE_ID_REGISTER = 0x115;
    static final int ACTIVE_ID_REGISTERS = 16;
    static final String CLEAR_FAULTS = "Faults Clear Faults";
    static final String CLEAR_FAULT_COUNTS = "Faults_ClearFaultCounts";

    /** The faults that ever occurred: id, total, since reset, active, first days, ms, last days, ms. */
    static final long[][] FAULT_TABLE = {
            {5, 3, 1, 1, 14500, 36000000, 14610, 3600000},
            {12, 2, 0, 0, 14400, 43200000, 14550, 43200000},
            {40, 7, 2, 1, 14580, 1000000, 14610, 3700000},
            {100, 1, 1, 0, 14605, 50000000, 14605, 50000000},
    };

    /** The fault logs: days, ms, codes 1-4, new-fault bits, VCM software, motor RPM, battery V x10. */
    static final long[][] LOG_TABLE = {
            {14550, 43200000, 12, 0, 0, 0, 0x1, 0x030108, 0, 515},
            {14610, 3600000, 5, 12, 0, 0, 0x1, 0x030108, 800, 514},
            {14610, 3700000, 5, 12, 40, 0, 0x4, 0x030108, 1000, 512},
    };

    private final long[] total = new long[FAULTS + 1];
    private final long[] sinceReset = new long[FAULTS + 1];
    private final boolean[] active = new boolean[FAULTS + 1];
    private final long[][] times = new long[FAULTS + 1][4];

    StandInFaults() {
        for (long[] f : FAULT_TABLE) {
            int id = (int) f[0];
            total[id] = f[1];
            sinceReset[id] = f[2];
            active[id] = f[3] != 0;
            System.arraycopy(f, 4, times[id], 0, 4);
        }
    }

    /** The active fault ids, lowest first. */
    private List<Integer> active() {
        List<Integer> ids = new ArrayList<>();
        for (int id = 1; id <= FAULTS; id++) {
            if (active[id]) {
                ids.add(id);
            }
        }
        return ids;
    }

    /**
     * Fault list (6: the counts since the fault memory began, 7: also since the last reset; the app
     * keeps the faults whose count of its kind is not 0). Request payload: set number, faults per
     * set. Reply: set, count C, the active bits of the set's faults (8 bytes, bit j of byte i =
     * fault 8i+j+1 of the set), then per fault total LE32 and since reset LE32. Set s holds the
     * faults from (s-1)*30+1 on, as many as asked for, up to 30 and up to fault 136.
     */
    synchronized byte[] faultList(DongleStandIn.Frame r) {
        int set = r.payload[0] & 0xFF;
        int first = (set - 1) * SET_SIZE + 1;
        int count = Math.max(0, Math.min(Math.min(r.payload[1] & 0xFF, SET_SIZE), FAULTS - first + 1));
        byte[] p = new byte[10 + 8 * count];
        p[0] = (byte) set;
        p[1] = (byte) count;
        for (int k = 0; k < count; k++) {
            int id = first + k;
            if (active[id]) {
                p[2 + k / 8] |= (byte) (1 << (k % 8));
            }
            put(p, 10 + 8 * k, total[id], 4);
            put(p, 14 + 8 * k, sinceReset[id], 4);
        }
        return p;
    }

    /**
     * Fault attributes (8). Request payload: fault id. Reply: id, total LE32, since reset LE32,
     * first occurrence days LE16 and ms LE32, last occurrence days LE16 and ms LE32.
     */
    synchronized byte[] attributes(DongleStandIn.Frame r) {
        int id = r.payload[0] & 0xFF;
        byte[] p = new byte[21];
        p[0] = (byte) id;
        if (id >= 1 && id <= FAULTS) {
            put(p, 1, total[id], 4);
            put(p, 5, sinceReset[id], 4);
            put(p, 9, times[id][0], 2);
            put(p, 11, times[id][1], 4);
            put(p, 15, times[id][2], 2);
            put(p, 17, times[id][3], 4);
        }
        return p;
    }

    /** Fault log list (9). Reply: number of logs, 0, then per log days LE16 and ms LE32. */
    synchronized byte[] logList(DongleStandIn.Frame r) {
        byte[] p = new byte[2 + 6 * LOG_TABLE.length];
        p[0] = (byte) LOG_TABLE.length;
        for (int i = 0; i < LOG_TABLE.length; i++) {
            put(p, 2 + 6 * i, LOG_TABLE[i][0], 2);
            put(p, 4 + 6 * i, LOG_TABLE[i][1], 4);
        }
        return p;
    }

    /**
     * Fault log (11). Request payload: log number from 1. Reply: number, new-fault bits, codes 1-4,
     * days LE16, ms LE32, VCM software LE32, motor RPM LE16, battery voltage LE16. A slot without a
     * log gives its number and zeros.
     */
    synchronized byte[] log(DongleStandIn.Frame r) {
        int index = r.payload[0] & 0xFF;
        byte[] p = new byte[20];
        p[0] = (byte) index;
        if (index >= 1 && index <= LOG_TABLE.length) {
            long[] log = LOG_TABLE[index - 1];
            p[1] = (byte) log[6];
            for (int c = 0; c < 4; c++) {
                p[2 + c] = (byte) log[2 + c];
            }
            put(p, 6, log[0], 2);
            put(p, 8, log[1], 4);
            put(p, 12, log[7], 4);
            put(p, 16, log[8], 2);
            put(p, 18, log[9], 2);
        }
        return p;
    }

    /**
     * The data block of a subscription: the active-fault registers from the fault memory, every
     * other register from the register table, in request order.
     */
    synchronized byte[] read(RegisterTable table, int[] registers) {
        boolean any = false;
        for (int register : registers) {
            any |= isFaultRegister(register);
        }
        if (!any) {
            return table.read(registers);
        }
        List<Integer> ids = active();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int register : registers) {
            byte[] b;
            if (register == ACTIVE_COUNT_REGISTER) {
                b = new byte[4];
                put(b, 0, ids.size(), 4);
            } else if (isFaultRegister(register)) {
                int slot = register - FIRST_ACTIVE_ID_REGISTER;
                b = new byte[2];
                put(b, 0, slot < ids.size() ? ids.get(slot) : 0, 2);
            } else {
                b = table.read(register);
            }
            out.write(b, 0, b.length);
        }
        return out.toByteArray();
    }

    /**
     * Applies the clear and reset writes stored in the register table, then sets them back to 0.
     */
    synchronized void applyWrites(RegisterTable table) {
        if (((Number) table.get(CLEAR_FAULTS)).longValue() != 0) {
            Arrays.fill(active, false);
            table.set(CLEAR_FAULTS, 0);
        }
        if (((Number) table.get(CLEAR_FAULT_COUNTS)).longValue() != 0) {
            Arrays.fill(sinceReset, 0);
            table.set(CLEAR_FAULT_COUNTS, 0);
        }
    }

    private static boolean isFaultRegister(int register) {
        return register == ACTIVE_COUNT_REGISTER || (register >= FIRST_ACTIVE_ID_REGISTER
                && register < FIRST_ACTIVE_ID_REGISTER + ACTIVE_ID_REGISTERS);
    }

    private static void put(byte[] b, int at, long value, int length) {
        for (int i = 0; i < length; i++) {
            b[at + i] = (byte) (value >> (8 * i));
        }
    }
}
