/*
 * Wraps a value that may be a Gson tree node or a plain Java Map, Collection or other object, and
 * gives one way to query either form. Callers test its shape with isMap or isArray, descend with
 * get or asIterable (each wrapping the child in a new facade), and finally read a leaf with asURI.
 */
package org.python.pydev.pydev_lsp;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class JsonOrRawFacade {

    private final Object obj;

    public JsonOrRawFacade(Object obj) {
        this.obj = obj;
    }

    public boolean isMap() {
        if (obj instanceof JsonObject) {
            return true;
        }
        if (obj instanceof Map) {
            return true;
        }
        return false;
    }

    /**
     * Returns null when the wrapped value is not a map; a key that is absent instead yields a
     * facade wrapping null.
     */
    public JsonOrRawFacade get(String string) {
        if (obj instanceof JsonObject) {
            return new JsonOrRawFacade(((JsonObject) obj).get(string));
        }
        if (obj instanceof Map) {
            return new JsonOrRawFacade(((Map) obj).get(string));
        }
        return null;
    }

    public boolean isArray() {
        if (obj instanceof JsonArray) {
            return true;
        }
        if (obj instanceof Collection) {
            return true;
        }
        return false;
    }

    /**
     * Non-array values give an empty list, so callers can loop without calling isArray first.
     */
    public List<JsonOrRawFacade> asIterable() {
        if (obj instanceof JsonArray) {
            JsonArray jsonArray = (JsonArray) obj;
            List<JsonOrRawFacade> lst = new ArrayList<JsonOrRawFacade>(jsonArray.size());
            jsonArray.forEach((el) -> {
                lst.add(new JsonOrRawFacade(el));
            });
            return lst;
        }
        if (obj instanceof Collection) {
            Collection collection = (Collection) obj;
            List<JsonOrRawFacade> lst = new ArrayList<JsonOrRawFacade>(collection.size());
            for (Object o : collection) {
                lst.add(new JsonOrRawFacade(o));
            }
            return lst;
        }
        return new ArrayList<JsonOrRawFacade>(0);
    }

    public URI asURI() throws URISyntaxException {
        // getAsString gives a JSON string without the quotes that toString would add; other values
        // fall back to toString, which throws NullPointerException if the wrapped value is null.
        if (obj instanceof JsonPrimitive) {
            JsonPrimitive jsonPrimitive = (JsonPrimitive) obj;
            String asString = jsonPrimitive.getAsString();
            return new URI(asString);
        }
        return new URI(obj.toString());
    }

}
