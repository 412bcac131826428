/*
 * Turns a JSON report entry back into a DriftResult when its operation field is "drift", the value
 * both DriftResult constructors set.
 */
package org.flywaydb.check.drift;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;

import org.flywaydb.core.internal.reports.json.HtmlResultDeserializer;
import org.flywaydb.core.internal.util.LocalDateTimeSerializer;

public class DriftResultDeserializer implements HtmlResultDeserializer<DriftResult> {
    public boolean canDeserialize(JsonObject jsonObject) {
        return jsonObject.get("operation").getAsString().equals("drift");
    }

    @Override
    public DriftResult deserialize(JsonObject jsonObject) {
        // A new Gson is built on each call, with LocalDateTimeSerializer registered so
        // LocalDateTime fields are read through it.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(LocalDateTime.class, new LocalDateTimeSerializer())
                .create();
        return gson.fromJson(jsonObject, DriftResult.class);
    }
}
