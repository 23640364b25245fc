package org.python.pydev.pydev_lsp;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

/**
 * Converts the untyped values lsp4j hands over (gson elements or plain objects) to a model class.
 */
public class JSONUtility {

    /**
     * Whole numbers become Integer, the others Double, as the callers read them
     * (StructureTranslationUtilities.asInt, Integer.parseInt of the value's text).
     */
    private static final Gson gson = new GsonBuilder().setObjectToNumberStrategy(in -> {
        String number = in.nextString();
        try {
            return Integer.valueOf(number);
        } catch (NumberFormatException e) {
            return Double.valueOf(number);
        }
    }).create();

    public static <T> T toModel(Object object, Class<T> clazz) {
        if (object == null) {
            return null;
        }
        if (clazz.isInstance(object)) {
            return clazz.cast(object);
        }
        JsonElement json = object instanceof JsonElement ? (JsonElement) object : gson.toJsonTree(object);
        if (clazz == String.class && json.isJsonPrimitive()) {
            return clazz.cast(json.getAsString());
        }
        return gson.fromJson(json, clazz);
    }
}
