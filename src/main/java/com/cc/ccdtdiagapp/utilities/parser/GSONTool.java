/*
 * Follows nested JSON objects by member name and returns the innermost one, or null once the start
 * node or any named member is missing.
 */
package com.cc.ccdtdiagapp.utilities.parser;

import com.google.gson.JsonObject;

import java.io.IOException;

public class GSONTool {



    public static JsonObject Parse(JsonObject node,String... objNames) throws IOException {
        if(node == null)
            return null;
        for(String name : objNames) {
            node = node.getAsJsonObject(name);
            if(node == null)
                break;
        }
        return node;
    }

}
