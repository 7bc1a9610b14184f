/*
 * Json converts between JSON text and plain Java values using org.json. stringify wraps the value
 * with JSONObject.wrap and prints strings and numbers itself. parse reads one value with
 * JSONTokener, and plain() walks it recursively. Objects become LinkedHashMaps in the order
 * JSONObject.keys gives, arrays become ArrayLists, every number becomes a Double, and
 * JSONObject.NULL becomes null.
 */
package com.melritec.nsh;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** JSON text to and from plain Java values: maps, lists, strings, doubles, booleans and null. */
final class Json {

    private Json() {}

    /** Map, List, arrays, String, Number, Boolean or null as JSON text; a non-finite number is null. */
    static String stringify(Object value) {
        Object json = JSONObject.wrap(value);
        try {
            // quote adds the surrounding quotes and escapes the characters JSON requires.
            if (json instanceof String) return JSONObject.quote((String) json);
            // numberToString throws for NaN and infinities; the catch below turns that into the
            // text null.
            if (json instanceof Number) return JSONObject.numberToString((Number) json);
        } catch (JSONException notFinite) {
            return "null";
        }
        // JSONObject, JSONArray, Boolean and JSONObject.NULL print themselves.
        return String.valueOf(json);
    }

    /** JSON text as LinkedHashMap, ArrayList, String, Double, Boolean or null; null text gives null. */
    static Object parse(String json) {
        if (json == null) return null;
        try {
            return plain(new JSONTokener(json).nextValue());
        } catch (JSONException e) {
            // Malformed text surfaces as an unchecked IllegalArgumentException that carries the
            // parser's message and cause.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    private static Object plain(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) list.add(plain(array.get(i)));
            return list;
        }
        // Integers and longs become Double too; for example, 3 becomes 3.0.
        if (value instanceof Number) return ((Number) value).doubleValue();
        // Strings and booleans pass through unchanged.
        return value == JSONObject.NULL ? null : value;
    }
}
