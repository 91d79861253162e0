/*
 * Uses the same reflective field-to-key mapping as JsonSerializer, but a JSON null clears the
 * field instead of being treated as a value.
 */
package com.normeren.Models.kts;

import java.lang.reflect.Field;

import org.json.JSONObject;

public class JsonSerializerKts {
    public JSONObject toJsObject() {
        JSONObject result = new JSONObject();
        for (Field f : this.getClass().getFields())
            try {
                result.put(f.getName(), f.get(this));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        return result;
    }

    public void fromJsonObject(JSONObject jsonObject) {
        for (Field f : this.getClass().getFields())
            try {
                if (jsonObject.has(f.getName())) {
                    // JSONObject.NULL is a sentinel, not Java null, so it is replaced by null
                    // here; on a primitive field that set would throw and be printed.
                    if(jsonObject.get(f.getName())!=JSONObject.NULL)
                        f.set(this, jsonObject.get(f.getName()));
                    else
                        f.set(this,null);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
    }
}
