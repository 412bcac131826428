/*
 * Holds the merged per-file output of code analysis as a report result with operation "code". It
 * can be built empty, from a list of items, or by parsing an engine's JSON array output. Major and
 * minor violation messages are attached afterwards and are left out of JSON.
 */
package org.flywaydb.check.codeanalysis;

import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.output.HtmlResult;
import org.flywaydb.core.internal.util.JsonUtils;

/**
 * The results for the RulesEngine output.
 */
public class RulesEngineResult extends HtmlResult {

    /**
     * The TypeToken keeps the generic element type, which erasure would otherwise lose, so Gson
     * builds RulesEngineResultItem objects and not maps.
     */
    private static final Type RESULTS_TYPE = new TypeToken<ArrayList<RulesEngineResultItem>>() {}.getType();

    /**
     * The list is final and only filled through the constructors, so callers add to it and never
     * replace it.
     */
    public final List<RulesEngineResultItem> results = new ArrayList<>();
    /**
     * transient makes Gson skip these fields, so a result read back from JSON has both messages
     * null.
     */
    private transient String majorViolationException;
    private transient String minorViolationException;

    public RulesEngineResult() {
        // The "code" operation name is what RulesEngineResultDeserializer matches when reading
        // reports back.
        super(LocalDateTime.now(), "code");
    }

    public RulesEngineResult(List<RulesEngineResultItem> results) {
        this();
        this.results.addAll(results);
    }

    public RulesEngineResult(String result) {
        this();
        try {
            // The engine output must be a JSON array of items; malformed text raises
            // JsonSyntaxException.
            results.addAll((Collection<RulesEngineResultItem>) JsonUtils.getGson().fromJson(result, RESULTS_TYPE));
        } catch (JsonSyntaxException e) {
            // The raw output is put into the message so the unparseable engine text can be seen.
            throw new FlywayException("Unable to deserialize code analysis result. Output:" + System.lineSeparator() + result, e);
        }
    }

    public String getMajorViolationException() {
        return majorViolationException;
    }

    public void setMajorViolationException(String majorViolationException) {
        this.majorViolationException = majorViolationException;
    }

    public String getMinorViolationException() {
        return minorViolationException;
    }

    public void setMinorViolationException(String minorViolationException) {
        this.minorViolationException = minorViolationException;
    }
}
