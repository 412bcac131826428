// Stand-in for the host's JSON helpers, on Jackson.
package org.flywaydb.core.internal.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.util.ArrayList;
import java.util.List;

import org.flywaydb.core.api.FlywayException;

public class JsonUtils {
    public static final ObjectMapper MAPPER = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    public static <T> T parseJson(String json, TypeReference<T> type) {
        try {
            return MAPPER.readValue(json, type);
        } catch (Exception e) {
            throw new FlywayException("Unable to parse JSON: " + e.getMessage(), e);
        }
    }

    public static <T> T parseJson(String json, Class<T> type) {
        try {
            return MAPPER.readValue(json, type);
        } catch (Exception e) {
            throw new FlywayException("Unable to parse JSON: " + e.getMessage(), e);
        }
    }

    /**
     * The text of a top-level key, or null where the key is absent.
     */
    public static String getFromJson(String json, String key) {
        JsonNode node = parseJson(json, JsonNode.class).get(key);
        return node == null || node.isNull() ? null : node.asText();
    }

    public static List<String> toList(String json) {
        return new ArrayList<>(parseJson(json, new TypeReference<List<String>>() {
        }));
    }

    public static ArrayNode parseJsonArray(String json) {
        return parseJson(json, ArrayNode.class);
    }

    public static String toJson(Object value) {
        try {
            return MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(value);
        } catch (Exception e) {
            throw new FlywayException("Unable to write JSON: " + e.getMessage(), e);
        }
    }
}
