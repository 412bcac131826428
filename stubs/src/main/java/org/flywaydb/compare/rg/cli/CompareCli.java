// Stand-in for the external compare CLI (started by stubs/compare-cli): version, list-engines, model-live
// and compare, with JSON on stdout and error, debug and progress lines on stderr.
package org.flywaydb.compare.rg.cli;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.flywaydb.comparison.core.SchemaModel;
import org.flywaydb.comparison.core.models.Difference;
import org.flywaydb.comparison.core.models.DifferenceObject;
import org.flywaydb.core.internal.util.JsonUtils;

public class CompareCli {
    private static boolean debug;

    public static void main(String[] args) {
        List<String> positional = new ArrayList<>();
        Map<String, String> options = new HashMap<>();
        String user = null;
        String password = null;
        for (int i = 1; i < args.length; i++) {
            switch (args[i]) {
                case "--IAgreeToTheEula" -> { }
                case "--debug" -> debug = true;
                case "--output" -> i++;
                case "--username" -> user = args[++i];
                case "--password" -> password = args[++i];
                case "--option" -> {
                    String[] option = args[++i].split("=", 2);
                    options.put(option[0], option.length > 1 ? option[1] : "");
                }
                default -> positional.add(args[i]);
            }
        }
        try {
            String operation = args.length > 0 ? args[0] : "";
            debug("Running " + operation);
            System.out.println(switch (operation) {
                case "version" -> JsonUtils.toJson(Map.of("versionNumber", "1.0.0"));
                case "list-engines" -> JsonUtils.toJson(SchemaModel.supportedEngines());
                case "model-live" -> modelLive(positional, user, password, options);
                case "compare" -> compare(positional, options);
                default -> throw new IllegalArgumentException("Unknown operation '" + operation + "'");
            });
        } catch (Exception e) {
            System.err.println(line(Map.of("error", String.valueOf(e.getMessage()), "code", e.getClass().getSimpleName())));
            System.exit(1);
        }
    }

    private static String modelLive(List<String> positional, String user, String password, Map<String, String> options) {
        String url = argument(positional, 0, "a JDBC URL");
        progress(10, "Reading database");
        List<String> schemas = options.containsKey("schemas") ? Arrays.asList(options.get("schemas").split(",")) : null;
        String model = SchemaModel.fromDatabase(url, user, password, schemas).toJson();
        progress(100, "Done");
        return model;
    }

    private static String compare(List<String> positional, Map<String, String> options) {
        SchemaModel source = SchemaModel.fromSnapshot(Path.of(argument(positional, 0, "a source snapshot")), schemas(options.get("source_schemas")));
        SchemaModel target = SchemaModel.fromSnapshot(Path.of(argument(positional, 1, "a target snapshot")), schemas(options.get("target_schemas")));
        String filterFile = options.getOrDefault("filter-file", options.get("filter_file"));
        progress(50, "Comparing");
        List<Map<String, Object>> result = new ArrayList<>();
        for (Difference difference : SchemaModel.compare(source, target, SchemaModel.readFilter(filterFile))) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("DifferenceType", switch (difference.differenceType()) {
                case ADD -> "OnlyInSource";
                case DELETE -> "OnlyInTarget";
                case EDIT -> "Different";
            });
            if (difference.from() != null) {
                entry.put("InSource", side(difference.objectType(), difference.from()));
            }
            if (difference.to() != null) {
                entry.put("InTarget", side(difference.objectType(), difference.to()));
            }
            result.add(entry);
        }
        return JsonUtils.toJson(result);
    }

    private static List<String> schemas(String option) {
        return option == null ? null : Arrays.asList(option.split(","));
    }

    private static Map<String, Object> side(String objectType, DifferenceObject object) {
        Map<String, Object> side = new LinkedHashMap<>();
        side.put("ObjectType", objectType);
        side.put("Name", object.name());
        side.put("Schema", object.schema());
        side.put("Definition", object.definition());
        return side;
    }

    private static String argument(List<String> positional, int index, String what) {
        if (positional.size() <= index) {
            throw new IllegalArgumentException("Expected " + what);
        }
        return positional.get(index);
    }

    private static void progress(int percent, String message) {
        System.err.println(line(Map.of("progress", Map.of("percent", percent, "message", message))));
    }

    private static void debug(String message) {
        if (debug) {
            System.err.println(line(Map.of("debug", message)));
        }
    }

    private static String line(Object value) {
        try {
            return JsonUtils.MAPPER.writeValueAsString(value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
