/*
 * Converts between objects and JSON with Gson: parsing goes through one shared Gson, while writing
 * builds a fresh Gson from a shared builder that has HTML escaping turned off.
 */
package com.quaronor.rancher.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

public class GsonUtils {

    private static Gson gson;

    private static GsonBuilder gsonBuilder;

    static {
        gson = new Gson();
        gsonBuilder = new GsonBuilder();
    }

    public static <T> T fromJson(String str, Class<T> cls) {
        return gson.fromJson(str, cls);
    }

    public static String toJson(Object src) {
        // Re-applied on each call; the flag stays set on the shared builder, so characters such as
        // < and > appear literally in the output.
        gsonBuilder.disableHtmlEscaping();
        return gsonBuilder.create().toJson(src);
    }

    public static <T> List<T> fromJsonList(String json, Class<T> cls) {
        return gson.fromJson(json, new ListTypeToken<T>(cls));
    }

    /**
     * Describes List<wrapped> to Gson at runtime, since a Class object alone cannot carry the
     * element type; the owner type is null because List is a top-level type.
     */
    private static class ListTypeToken<T> implements ParameterizedType {
        private Class<?> wrapped;

        ListTypeToken(Class<T> paramClass) {
            wrapped = paramClass;
        }

        @Override
        public Type[] getActualTypeArguments() {
            return new Type[]{
                wrapped
            };
        }

        @Override
        public Type getOwnerType() {
            return null;
        }

        @Override
        public Type getRawType() {
            return List.class;
        }
    }
}
