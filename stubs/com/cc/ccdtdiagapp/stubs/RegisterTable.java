package com.cc.ccdtdiagapp.stubs;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Part of the stand-in for the CCDT dongle and the vehicle behind it (a device, not the app): the
 * vehicle's registers, laid out as the app's asset CCDT_SubscribeData.json says
 * (CCDT / DataID / subscribedata, byte order from CCDT / LittleEndian). Values are kept per field
 * name: a Long for integers, a Double for floats, a String for strings.
 */
public class RegisterTable {

    /**
     * One field of the asset: a whole register, or a bit field inside one of its bytes.
     */
    static class Field {
        String name;
        int register;
        int byteIndex;
        int length;
        String type;
        boolean bits;
        int bitIndex;
        int bitsLength;
    }

    private final List<Field> fields = new ArrayList<>();
    private final Map<String, Object> values = new HashMap<>();
    private final boolean littleEndian;

    private RegisterTable(boolean littleEndian) {
        this.littleEndian = littleEndian;
    }

    /**
     * Reads the layout from the app's assets, every value starting at zero.
     */
    public static RegisterTable fromAssets(Context context, String asset) throws Exception {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try (InputStream in = context.getAssets().open(asset)) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                text.write(buffer, 0, n);
            }
        }
        JSONObject ccdt = new JSONObject(text.toString("UTF-8")).getJSONObject("CCDT");
        JSONArray le = ccdt.optJSONArray("LittleEndian");
        boolean littleEndian = false;
        for (int i = 0; le != null && i < le.length(); i++) {
            littleEndian |= "subscribedata".equals(le.optString(i));
        }
        RegisterTable table = new RegisterTable(littleEndian);
        JSONObject data = ccdt.getJSONObject("DataID").getJSONObject("subscribedata");
        for (Iterator<String> names = data.keys(); names.hasNext(); ) {
            String name = names.next();
            JSONObject entry = data.getJSONObject(name);
            Field f = new Field();
            f.name = name;
            f.register = entry.optInt("Register");
            f.byteIndex = entry.optInt("ByteIndex");
            f.length = entry.optInt("Length");
            f.type = entry.optString("Type");
            f.bits = "bits".equals(entry.optString("Mode"));
            f.bitIndex = entry.optInt("BitIndex");
            f.bitsLength = entry.optInt("BitsLength");
            table.fields.add(f);
            table.values.put(name, "string".equals(f.type) ? "" : (Object) 0L);
        }
        return table;
    }

    public synchronized boolean has(String name) {
        return values.containsKey(name);
    }

    public synchronized Object get(String name) {
        if (!values.containsKey(name)) {
            throw new IllegalArgumentException("no register named " + name);
        }
        return values.get(name);
    }

    /**
     * Sets a field by name; numbers may be given as Number or as decimal text.
     */
    public synchronized void set(String name, Object value) {
        Field f = field(name);
        if ("string".equals(f.type)) {
            values.put(name, String.valueOf(value));
        } else if ("float".equals(f.type)) {
            values.put(name, Double.valueOf(String.valueOf(value)));
        } else {
            values.put(name, value instanceof Number ? ((Number) value).longValue() : Long.parseLong(String.valueOf(value)));
        }
    }

    /**
     * The data block for the given registers, in request order, packed as the app's decoder
     * unpacks it: the matching fields of each register back to back (a field already taken is not
     * repeated), consecutive bit fields of the same byte sharing one byte. Unknown registers add
     * nothing.
     */
    public synchronized byte[] read(int... registers) {
        Set<Field> chosen = new LinkedHashSet<>();
        for (int register : registers) {
            for (Field f : fields) {
                if (f.register == register) {
                    chosen.add(f);
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        boolean inBits = false;
        int bitByte = -1;
        int acc = 0;
        for (Field f : chosen) {
            if (f.bits) {
                if (inBits && bitByte != f.byteIndex) {
                    out.write(acc);
                    acc = 0;
                }
                inBits = true;
                bitByte = f.byteIndex;
                acc |= (int) ((number(f) & ((1L << f.bitsLength) - 1)) << f.bitIndex);
            } else {
                if (inBits) {
                    out.write(acc);
                    acc = 0;
                    inBits = false;
                }
                byte[] b = encode(f);
                out.write(b, 0, b.length);
            }
        }
        if (inBits) {
            out.write(acc);
        }
        return out.toByteArray();
    }

    /**
     * How many value bytes a write to this register carries: the length of its first whole
     * field, 1 for a register made of bit fields, 0 for an unknown register.
     */
    public synchronized int writeLength(int register) {
        int length = 0;
        for (Field f : fields) {
            if (f.register == register) {
                if (!f.bits) {
                    return f.length;
                }
                length = 1;
            }
        }
        return length;
    }

    /**
     * Stores the value bytes of a write (command 10) in every field of the register. Writes are
     * little-endian whatever the read order; strings come in the order a read sends them.
     */
    public synchronized void write(int register, byte[] b) {
        for (Field f : fields) {
            if (f.register != register) {
                continue;
            }
            if (f.bits) {
                values.put(f.name, (long) ((b[0] & 0xFF) >> f.bitIndex) & ((1L << f.bitsLength) - 1));
            } else if ("string".equals(f.type)) {
                values.put(f.name, new StringBuilder(new String(b, StandardCharsets.UTF_8)).reverse().toString());
            } else {
                long v = 0;
                for (int i = b.length - 1; i >= 0; i--) {
                    v = (v << 8) | (b[i] & 0xFF);
                }
                if ("sint".equals(f.type) && b.length < 8) {
                    v = (v << (64 - 8 * b.length)) >> (64 - 8 * b.length);
                }
                values.put(f.name, "float".equals(f.type) ? (Object) (double) v : (Object) v);
            }
        }
    }

    private Field field(String name) {
        for (Field f : fields) {
            if (f.name.equals(name)) {
                return f;
            }
        }
        throw new IllegalArgumentException("no register named " + name);
    }

    private long number(Field f) {
        Object v = values.get(f.name);
        return v instanceof Number ? ((Number) v).longValue() : 0;
    }

    /**
     * A whole field's bytes. Integers follow the file's byte order; the app reads floats in the
     * opposite order and strings reversed, so they are sent that way.
     */
    private byte[] encode(Field f) {
        byte[] b = new byte[f.length];
        if ("string".equals(f.type)) {
            byte[] s = new StringBuilder(String.valueOf(values.get(f.name))).reverse().toString()
                    .getBytes(StandardCharsets.UTF_8);
            System.arraycopy(s, 0, b, 0, Math.min(s.length, b.length));
            return b;
        }
        boolean le = littleEndian;
        long v;
        if ("float".equals(f.type)) {
            v = Float.floatToIntBits(((Number) values.get(f.name)).floatValue());
            le = !littleEndian;
        } else {
            v = number(f);
        }
        for (int i = 0; i < b.length; i++) {
            b[le ? i : b.length - 1 - i] = (byte) (v >> (8 * i));
        }
        return b;
    }
}
