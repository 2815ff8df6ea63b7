/*
 * Sets an object's own declared fields from a JSONObject by matching field names to keys, skipping
 * fields marked JsonIgnore.
 */
package com.pelmelin.support.data.json;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonFiller {
    public static void fillFromJson(Object obj, JSONObject json) throws JSONException, IllegalAccessException {
        try {
            for (Field f : getJsonFields(obj)) {
                f.setAccessible(true);
                // A key that is absent, or whose value prints as "null" (JSONObject.NULL or the
                // string "null"), leaves the field unchanged. Otherwise the raw JSON value is set
                // without conversion, so the field type must accept it.
                if (json.has(f.getName()) && ! json.get(f.getName()).toString().equals("null"))
                    f.set(obj, json.get(f.getName()));
            }
        } catch (Throwable e) {
            // Reflection errors such as a type mismatch surface unchanged through sneakyThrow.
            throw sneakyThrow(e);
        }
    }

    private static final Field[] getJsonFields(Object obj) {
        ArrayList<Field> fields = new ArrayList<>();
        Field[] allFields = obj.getClass().getDeclaredFields();
        for (Field f : allFields) {
            JsonIgnore ignore = f.getAnnotation(JsonIgnore.class);
            if (null == ignore)
                fields.add(f);
        }
        Field[] res = new Field[fields.size()];
        fields.toArray(res);
        return res;
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
