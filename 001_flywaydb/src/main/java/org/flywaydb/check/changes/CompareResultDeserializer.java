/*
 * Rebuilds a CompareResult from a JSON report object whose "operation" member is the changes
 * command name, using Gson with a LocalDateTime adapter.
 */
package org.flywaydb.check.changes;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;

import org.flywaydb.check.result.CompareResult;
import org.flywaydb.core.internal.reports.json.HtmlResultDeserializer;
import org.flywaydb.core.internal.util.LocalDateTimeSerializer;

public class CompareResultDeserializer implements HtmlResultDeserializer<CompareResult> {

    public boolean canDeserialize(JsonObject jsonObject) {
        // Reads the "operation" member as a string and accepts only the exact value "changes".
        return jsonObject.get("operation").getAsString().equals(ChangesCommandExtension.COMMAND);
    }

    @Override
    public CompareResult deserialize(JsonObject jsonObject) {
        // The LocalDateTime adapter is registered so the result's timestamp parses; a new Gson
        // instance is built on every call.
        Gson gson = new GsonBuilder().registerTypeAdapter(LocalDateTime.class, new LocalDateTimeSerializer()).create();
        return gson.fromJson(jsonObject, CompareResult.class);
    }
}
