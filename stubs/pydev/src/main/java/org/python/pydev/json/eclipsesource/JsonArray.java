// Stand-in for the code model's JSON array: a thin model over gson.
package org.python.pydev.json.eclipsesource;

import java.util.Iterator;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonPrimitive;

public class JsonArray extends JsonValue implements Iterable<JsonValue> {

    private final com.google.gson.JsonArray array;

    public JsonArray() {
        this(new com.google.gson.JsonArray());
    }

    JsonArray(com.google.gson.JsonArray array) {
        super(array);
        this.array = array;
    }

    public JsonArray add(String value) {
        array.add(value == null ? JsonNull.INSTANCE : new JsonPrimitive(value));
        return this;
    }

    /**
     * A null value is stored as JSON null here, whereas minimal-json's JsonArray.add(JsonValue)
     * throws a NullPointerException for null.
     */
    public JsonArray add(JsonValue value) {
        array.add(value == null ? JsonNull.INSTANCE : value.element);
        return this;
    }

    @Override
    public JsonArray asArray() {
        return this;
    }

    @Override
    public Iterator<JsonValue> iterator() {
        Iterator<JsonElement> it = array.iterator();
        return new Iterator<JsonValue>() {

            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public JsonValue next() {
                return wrap(it.next());
            }
        };
    }
}
