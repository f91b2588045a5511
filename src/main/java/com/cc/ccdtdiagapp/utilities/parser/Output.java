package com.cc.ccdtdiagapp.utilities.parser;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What Mapper.Parser returns as JSON: {"Parameters": {...}, "IsSucceed": bool, "Message": str,
 * "Hex": str}. Parameters keeps the decoding order, because readers take values by position.
 */
public class Output {
    public Map<String, Property> Parameters = new LinkedHashMap<>();
    public boolean IsSucceed;
    public String Message;
    public String Hex;
}
