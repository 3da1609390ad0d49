/*
 * Name, Value and Type filters for the sync service; getPramData serialises a list of them into
 * the JSON array text that a request parameter carries.
 */
package com.zenvobex.aar.lib.iFram;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A filter the sync service applies to a table's rows: the column Name compared with Value.
 * Type "4" asks for the rows after Value, any other type for the rows equal to it.
 */
public class PramData {
    public String Name;
    public String Value;
    public String Type;

    public PramData(String Name, String Value) {
        // Leaves Type null, and getPramData then omits the Type key, since JSONObject.put with a
        // null value removes the key.
        this(Name, Value, null);
    }

    public PramData(String Name, String Value, String Type) {
        this.Name = Name;
        this.Value = Value;
        this.Type = Type;
    }

    /**
     * The JSON array text of the entries.
     */
    public static String getPramData(ArrayList<PramData> list) throws JSONException {
        JSONArray array = new JSONArray();
        for (int i = 0; i < list.size(); i++) {
            PramData pramData = list.get(i);
            array.put(new JSONObject().put("Name", pramData.Name).put("Value", pramData.Value).put("Type", pramData.Type));
        }
        return array.toString();
    }
}
