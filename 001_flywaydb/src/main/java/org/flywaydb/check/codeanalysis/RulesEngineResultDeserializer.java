/*
 * Rebuilds a RulesEngineResult from a JSON report object whose "operation" member is "code", using
 * Gson with a LocalDateTime adapter.
 */
package org.flywaydb.check.codeanalysis;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;

import org.flywaydb.core.internal.reports.json.HtmlResultDeserializer;
import org.flywaydb.core.internal.util.LocalDateTimeSerializer;

public class RulesEngineResultDeserializer implements HtmlResultDeserializer<RulesEngineResult> {

    public boolean canDeserialize(JsonObject jsonObject) {
        // Matches the operation name that RulesEngineResult's constructor passes to its
        // superclass.
        return jsonObject.get("operation").getAsString().equals("code");
    }

    @Override
    public RulesEngineResult deserialize(JsonObject jsonObject) {
        // Without the adapter the timestamp would not parse; transient violation messages stay
        // null after this call.
        Gson gson = new GsonBuilder().registerTypeAdapter(LocalDateTime.class, new LocalDateTimeSerializer()).create();
        return gson.fromJson(jsonObject, RulesEngineResult.class);
    }
}
