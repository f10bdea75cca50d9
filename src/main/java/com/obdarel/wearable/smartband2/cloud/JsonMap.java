/*
 * Builds JSON object text from typed put calls, keeping keys in insertion order in a
 * LinkedHashMap. Each typed put goes through addValue, which turns repeated keys and every nested
 * JsonMap into a list. toString walks the map once, writing strings in quotes, lists as arrays and
 * nested maps by recursion, and everything else through StringBuilder.append.
 */
package com.obdarel.wearable.smartband2.cloud;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JsonMap {

    private Map<String, Object> values = new LinkedHashMap<String, Object>();

    public JsonMap() {
    }

    public void put(String key, String value) {
        addValue(key, value);
    }

    public void put(String key, int value) {
        addValue(key, value);
    }

    public void put(String key, boolean value) {
        addValue(key, value);
    }

    public void put(String key, long value) {
        addValue(key, value);
    }

    public void put(String key, float value) {
        addValue(key, value);
    }

    public void put(String key, JsonMap value) {
        addValue(key, value);
    }

    /**
     * Unlike the other overloads this skips addValue, so the nested map is stored as a plain
     * object and serializes as {...} rather than [{...}]; it replaces any earlier value for the
     * key while keeping that key's original position.
     */
    public void put(String key, JsonMap value, boolean append) {
        this.values.put(key, value);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        int count = 0;
        Object entryValue = null;
        builder.append("{");
        for (String key : values.keySet()) {
            entryValue = values.get(key);
            if (count > 0) {
                builder.append(",");
            }

            appendKey(builder, key);
            // Each entry is dispatched by its runtime type; ints, longs, floats and booleans fall
            // through to appendValue, which writes their String.valueOf form, for example true or
            // 1.5.
            if (entryValue instanceof String) {
                appendString(builder, (String) entryValue);
            } else if (entryValue instanceof List) {
                appendList(builder, (List<Object>) entryValue);
            } else if (entryValue instanceof JsonMap) {
                appendObject(builder, (JsonMap) entryValue);
            } else {
                appendValue(builder, entryValue);
            }
            count++;
            entryValue = null;
        }
        builder.append("}");

        String content = builder.toString();
        builder.setLength(0);

        return content;
    }

    // Nested maps are always stored in a list; repeated keys collect their values in a list
    private void addValue(String key, Object value) {
        // Example: put("x","y"), put("a",1), put("x","z") gives {"a":1,"x":["y","z"]}, because the
        // repeated key is removed and put back, which moves it after "a".
        if (!values.containsKey(key)) {
            if (value instanceof JsonMap) {
                List<Object> list = new ArrayList<Object>();
                list.add(value);
                values.put(key, list);
            } else {
                values.put(key, value);
            }
        } else {
            Object lastValue = values.remove(key);
            // A list already stored under the key, including the one made for a first nested map,
            // is extended in place and put back at the end.
            if (lastValue instanceof List) {
                @SuppressWarnings("unchecked")
                List<Object> list = (List<Object>) lastValue;
                list.add(value);
                values.put(key, list);
            } else {
                List<Object> list = new ArrayList<Object>();
                list.add(lastValue);

                list.add(value);
                values.put(key, list);
            }
        }
    }

    private void appendKey(StringBuilder builder, String key) {
        builder.append("\"").append(key).append("\":");
    }

    private void appendString(StringBuilder builder, String value) {
        builder.append("\"").append(value).append("\"");
    }

    private void appendValue(StringBuilder builder, Object value) {
        builder.append(value);
    }

    /**
     * addValue only ever creates lists holding at least one element, so this never writes an empty
     * pair of brackets.
     */
    private void appendList(StringBuilder builder, List<Object> values) {
        Object object = null;
        builder.append("[");

        int size = values.size();
        for (int index = 0; index < size; index++) {
            if (index > 0) {
                builder.append(",");
            }
            object = values.get(index);
            if (object instanceof String) {
                appendString(builder, (String) object);
            } else if (object instanceof JsonMap) {
                appendObject(builder, (JsonMap) object);
            } else {
                appendValue(builder, object);
            }
        }
        builder.append("]");
    }

    private void appendObject(StringBuilder builder, JsonMap map) {
        builder.append(map.toString());
    }
}
