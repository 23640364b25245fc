// Stand-in for the code model's JSON value: a thin model over gson (which parses and prints).
package org.python.pydev.json.eclipsesource;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

public class JsonValue {

    protected final JsonElement element;

    JsonValue(JsonElement element) {
        this.element = element;
    }

    static JsonValue wrap(JsonElement e) {
        if (e == null) {
            return null;
        }
        if (e.isJsonObject()) {
            return new JsonObject(e.getAsJsonObject());
        }
        if (e.isJsonArray()) {
            return new JsonArray(e.getAsJsonArray());
        }
        return new JsonValue(e);
    }

    /**
     * Parses the text.
     * @throws com.google.gson.JsonParseException when it is no valid JSON.
     */
    public static JsonValue readFrom(String text) {
        return wrap(JsonParser.parseString(text));
    }

    public boolean isNull() {
        return element.isJsonNull();
    }

    /**
     * @throws UnsupportedOperationException when this is no array.
     */
    public JsonArray asArray() {
        throw new UnsupportedOperationException("Not an array: " + this);
    }

    /**
     * @throws UnsupportedOperationException when this is no object.
     */
    public JsonObject asObject() {
        throw new UnsupportedOperationException("Not an object: " + this);
    }

    /**
     * @throws UnsupportedOperationException when this is no string.
     */
    public String asString() {
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            return element.getAsString();
        }
        throw new UnsupportedOperationException("Not a string: " + this);
    }

    public String toPrettyString() {
        return new GsonBuilder().setPrettyPrinting().serializeNulls().disableHtmlEscaping().create()
                .toJson(element);
    }

    @Override
    public String toString() {
        return new GsonBuilder().serializeNulls().disableHtmlEscaping().create().toJson(element);
    }
}
