/*
 * Turns a JSON report entry back into a DryRunResult when its operation field is "dryrun", the
 * value the DryRunResult constructor sets.
 */
package org.flywaydb.check.dryrun;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;

import org.flywaydb.core.internal.reports.json.HtmlResultDeserializer;
import org.flywaydb.core.internal.util.LocalDateTimeSerializer;

public class DryRunResultDeserializer implements HtmlResultDeserializer<DryRunResult> {

    public boolean canDeserialize(JsonObject jsonObject) {
        return jsonObject.get("operation").getAsString().equals("dryrun");
    }

    @Override
    public DryRunResult deserialize(JsonObject jsonObject) {
        // Each call builds its own Gson, registering LocalDateTimeSerializer so LocalDateTime
        // fields are read through it.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(LocalDateTime.class, new LocalDateTimeSerializer())
                .create();
        return gson.fromJson(jsonObject, DryRunResult.class);
    }
}
