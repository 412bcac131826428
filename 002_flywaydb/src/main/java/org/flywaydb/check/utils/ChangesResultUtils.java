/*
 * Builds and filters ChangesResult objects from a comparison engine's JSON output.
 * generateChangesResult sorts each difference node into one of three lists by its DifferenceType
 * field, reading object details through getProperty. It stamps the result with the database name
 * and the current time. filterObject produces a fresh ChangesResult without the entries for one
 * object name.
 */
package org.flywaydb.check.utils;

import com.fasterxml.jackson.core.TreeNode;
import com.fasterxml.jackson.databind.JsonNode;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.flywaydb.check.ComparisonDifference;
import org.flywaydb.check.changes.ChangesResult;

public class ChangesResultUtils {

    public static ChangesResult generateChangesResult(Iterable<? extends JsonNode> result, String database) {
        List<ComparisonDifference> onlyInSource = new ArrayList<>();
        List<ComparisonDifference> onlyInTarget = new ArrayList<>();
        List<ComparisonDifference> differences = new ArrayList<>();

        for (JsonNode difference : result) {

            // Nodes whose DifferenceType is none of the three handled strings are skipped; a node
            // without the field makes get return null and the asText call throw.
            switch (difference.get("DifferenceType").asText()) {
                case "OnlyInSource":
                    JsonNode differenceDetails = difference.get("InSource");
                    // An object found only in the source has no after side, so its definition
                    // fills the before text and the after text is empty; the renderer labels this
                    // list as deleted.
                    onlyInSource.add(new ComparisonDifference(
                            getProperty(differenceDetails, "ObjectType"),
                            getProperty(differenceDetails, "Name"),
                            getProperty(differenceDetails, "Schema"),
                            getProperty(differenceDetails, "Definition"),
                            ""
                    ));
                    break;
                case "OnlyInTarget":
                    differenceDetails = difference.get("InTarget");

                    // This is the mirror case: only the target has the object, so the before text
                    // is empty and the renderer shows it as added.
                    onlyInTarget.add(new ComparisonDifference(
                            getProperty(differenceDetails, "ObjectType"),
                            getProperty(differenceDetails, "Name"),
                            getProperty(differenceDetails, "Schema"),
                            "",
                            getProperty(differenceDetails, "Definition")
                    ));
                    break;
                case "Different":
                    JsonNode differenceDetailsSource = difference.get("InSource");
                    JsonNode differenceDetailsTarget = difference.get("InTarget");

                    // Type, name and schema come from the source side only; the two definitions
                    // supply the before and after texts of the diff.
                    differences.add(new ComparisonDifference(
                            getProperty(differenceDetailsSource, "ObjectType"),
                            getProperty(differenceDetailsSource, "Name"),
                            getProperty(differenceDetailsSource, "Schema"),
                            getProperty(differenceDetailsSource, "Definition"),
                            getProperty(differenceDetailsTarget, "Definition")
                    ));
                    break;
                default:
                    break;
            }
        }

        return new ChangesResult(onlyInSource, onlyInTarget, differences, database, LocalDateTime.now());
    }

    /**
     * Takes the node's JSON text and strips every double quote and every backslash-escaped quote,
     * so a string node "a\"b" comes out as ab. Other escapes such as \n stay as two characters,
     * which DiffUtils later turns back into line breaks. A missing property makes get return null
     * and toString throw.
     */
    private static String getProperty(TreeNode jsonNode, String property) {
        return jsonNode.get(property).toString().replaceAll("\"|(\\\\\")", "");
    }

    public static ChangesResult filterObject(ChangesResult result, String object) {

        // Removes every entry whose name equals the given object from all three lists, keeping
        // their order; a null object matches nothing, so everything is kept. The database name is
        // carried over, but the timestamp is renewed.
        List<ComparisonDifference> filteredSource = result.onlyInSource.stream()
                                                                       .filter(o -> !o.name().equals(object))
                                                                       .collect(Collectors.toList());
        List<ComparisonDifference> filteredTarget = result.onlyInTarget.stream()
                                                                       .filter(o -> !o.name().equals(object))
                                                                       .collect(Collectors.toList());
        List<ComparisonDifference> filteredDifferences = result.differences.stream()
                                                                           .filter(o -> !o.name().equals(object))
                                                                           .collect(Collectors.toList());

        return new ChangesResult(filteredSource, filteredTarget, filteredDifferences, result.database, LocalDateTime.now());
    }
}
