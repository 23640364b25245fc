// Stand-in for the code model's JSON object: a thin model over gson.
package org.python.pydev.json.eclipsesource;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonNull;
import com.google.gson.JsonPrimitive;

public class JsonObject extends JsonValue {

    private final com.google.gson.JsonObject object;

    public JsonObject() {
        this(new com.google.gson.JsonObject());
    }

    JsonObject(com.google.gson.JsonObject object) {
        super(object);
        this.object = object;
    }

    /**
     * Sets the member to the string (JSON null for a null string).
     */
    public JsonObject add(String name, String value) {
        object.add(name, value == null ? JsonNull.INSTANCE : new JsonPrimitive(value));
        return this;
    }

    public JsonObject add(String name, JsonValue value) {
        object.add(name, value == null ? JsonNull.INSTANCE : value.element);
        return this;
    }

    /**
     * The member's value, or null when there is no such member.
     */
    public JsonValue get(String name) {
        return wrap(object.get(name));
    }

    public List<String> names() {
        return new ArrayList<>(object.keySet());
    }

    @Override
    public JsonObject asObject() {
        return this;
    }
}
