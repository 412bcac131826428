/*
 * Rebuilds a composite report result from JSON by reading its individualResults array and turning
 * each element into one of four concrete result classes. The class is chosen by which marker field
 * the element carries. Each element is parsed with a fresh Gson that can read LocalDateTime
 * values, and the parsed objects are appended in array order.
 */
package org.flywaydb.check;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.time.LocalDateTime;

import org.flywaydb.check.codeanalysis.RulesEngineResult;
import org.flywaydb.check.drift.DriftResult;
import org.flywaydb.check.dryrun.DryRunResult;
import org.flywaydb.check.result.CompareResult;
import org.flywaydb.core.api.output.CompositeResult;
import org.flywaydb.core.api.output.HtmlResult;
import org.flywaydb.core.internal.util.LocalDateTimeSerializer;

public class CompositeResultDeserializer implements JsonDeserializer<CompositeResult<HtmlResult>> {

    /**
     * Expects a JSON object whose individualResults member is an array of objects; otherwise
     * Gson's getAs calls or the cast below throw instead of returning a partial result.
     */
    @Override
    public CompositeResult<HtmlResult> deserialize(final JsonElement jsonElement, final Type type, final JsonDeserializationContext jsonDeserializationContext)
            throws JsonParseException {
        final CompositeResult<HtmlResult> result = new CompositeResult<>();
        // This separate Gson instance reads the nested result classes with Gson's default
        // reflection plus the LocalDateTime adapter only.
        final Gson gson = new GsonBuilder()
                .registerTypeAdapter(LocalDateTime.class, new LocalDateTimeSerializer())
                .create();

        final JsonObject obj = jsonElement.getAsJsonObject();
        final JsonElement individualResults = obj.get("individualResults");
        final JsonArray irArray = individualResults.getAsJsonArray();

        // The concrete result type is recognised by a field only that type has
        for (final Object object : irArray) {
            final JsonObject jsonObject = (JsonObject)object;
            // The checks run in this order and the first match wins, so an element with both
            // results and sql becomes a RulesEngineResult, and one with none of the three keys
            // falls through to CompareResult.
            if (jsonObject.has("results")) {
                result.individualResults.add(gson.fromJson(jsonObject, RulesEngineResult.class));
            }
            else if (jsonObject.has("driftDetected")) {
                result.individualResults.add(gson.fromJson(jsonObject, DriftResult.class));

            }
            else if (jsonObject.has("sql")) {
                result.individualResults.add(gson.fromJson(jsonObject, DryRunResult.class));
            }
            else {
                result.individualResults.add(gson.fromJson(jsonObject, CompareResult.class));
            }
        }
        return result;
    }
}
