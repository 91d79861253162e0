/*
 * Maps an object's public fields to and from a JSONObject by reflection, keyed by field name.
 */
package com.normeren.Models;

import java.lang.reflect.Field;

import org.json.JSONObject;

public class JsonSerializer{

    public JSONObject toJsObject() {
        JSONObject result = new JSONObject();
        for (Field f : this.getClass().getFields())
            try {
                // getFields also returns inherited public fields; a field holding null is left
                // out, because put with a null value removes the key.
                result.put(f.getName(), f.get(this));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        return result;
    }

    public void fromJsonObject(JSONObject jsonObject) {
        for (Field f : this.getClass().getFields())
            try {
                if (jsonObject.has(f.getName()) && jsonObject.get(f.getName())!=null) {
                        // A value whose type does not fit the field makes set throw; the field
                        // keeps its old value and the loop goes on to the next field.
                        f.set(this, jsonObject.get(f.getName()));

                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
    }
}
