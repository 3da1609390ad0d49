/*
 * Builds the JSON request body for the sync service by hand from name and value pairs, so that
 * values already in JSON form can be spliced in unquoted.
 */
package com.zenvobex.aar.lib.iFram;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One parameter of a sync service request. A value that is itself JSON is passed with
 * IsString false, so it stands unquoted in the request body.
 */
public class ServicePram {
    public String Name;
    public String Value;
    public boolean IsString;

    public ServicePram(String Name, String Value) {
        this(Name, Value, true);
    }

    public ServicePram(String Name, String Value, boolean IsString) {
        this.Name = Name;
        this.Value = Value;
        this.IsString = IsString;
    }

    /**
     * The request body: a JSON object of all the parameters.
     */
    public static String getServicePram(ArrayList<ServicePram> Params) {
        StringBuilder body = new StringBuilder("{");
        for (int i = 0; i < Params.size(); i++) {
            ServicePram pram = Params.get(i);
            // The comma goes before every entry except the first, so an empty list gives {}.
            if (i > 0)
                body.append(",");
            body.append(JSONObject.quote(pram.Name)).append(":");
            // With IsString false the value is copied as it stands and must already be valid JSON:
            // Name a with Value [1] gives {"a":[1]}, while with IsString true it gives
            // {"a":"[1]"}.
            body.append(pram.IsString ? JSONObject.quote(pram.Value) : pram.Value);
        }
        return body.append("}").toString();
    }
}
