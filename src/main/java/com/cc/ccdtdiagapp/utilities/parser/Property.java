package com.cc.ccdtdiagapp.utilities.parser;

import java.util.Map;

/**
 * One protocol parameter as the decoding JSON files define it (keys equal the field names), and
 * after Mapper has decoded it, its Value and Display. Fields a file leaves out stay null or 0, so
 * Gson leaves them out again when the result is written back to JSON.
 */
public class Property {
    /**
     * Register id, used to pick the requested parameters out of a file.
     */
    public int Register;
    /**
     * Offset of the first byte in the data block.
     */
    public int ByteIndex;
    /**
     * Size in bytes.
     */
    public int Length;
    /**
     * "uint", "sint", "float" or "string".
     */
    public String Type;
    /**
     * "bits" for a bit field of BitsLength bits from BitIndex in the byte at ByteIndex.
     */
    public String Mode;
    public int BitIndex;
    public int BitsLength;
    /**
     * Scaling applied to the raw value; 0 means not used.
     */
    public double Factor;
    public double Offset;
    /**
     * Non-zero rounds the value.
     */
    public int Round;
    /**
     * "enum" or "BITFLAG", with the value-to-text map in Enum.
     */
    public String EnumMode;
    public Map<Integer, String> Enum;
    public String Unit;
    /**
     * Set by Mapper from the file's "LittleEndian" list.
     */
    public boolean IsLittleEndian;
    /**
     * The decoded value, and the text shown for it (value and unit).
     */
    public String Value;
    public String Display;
}
