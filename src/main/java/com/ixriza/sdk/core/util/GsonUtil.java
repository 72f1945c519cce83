/*
 * Converts between JSON text and objects, maps or a JsonObject through one static Gson; the
 * object-to-map form serializes the object first and then parses that text back.
 */
package com.ixriza.sdk.core.util;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

/**
 * JSON helpers on one shared Gson.
 */
public class GsonUtil {

    /**
     * Gson instances are thread-safe, so this one instance serves every caller.
     */
    private static final Gson GSON = new Gson();

    public static <T> T fromJsonStr(String json, Class<T> clazz) {
        return GSON.fromJson(json, clazz);
    }

    public static String toJsonStr(Object object) {
        return GSON.toJson(object);
    }

    public static JsonObject parseToJsonObject(String json) {
        // Throws when the text is not a JSON object, for example a JSON array.
        return new JsonParser().parse(json).getAsJsonObject();
    }

    public static Map<String, Object> parseToMap(String json) {
        // The TypeToken keeps the generic map type, so JSON numbers come back as Double under
        // Gson's default.
        return GSON.fromJson(json, new TypeToken<Map<String, Object>>() {
        }.getType());
    }

    /** The object's fields as a map, through its JSON form. */
    public static Map<String, Object> parseToMap(Object object) {
        return parseToMap(toJsonStr(object));
    }
}
