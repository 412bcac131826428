// Stand-in for the compare CLI's error line on stderr: {"error": "...", "code": "..."}.
package org.flywaydb.compare.rg.models;

public record RGCompareError(String error, String code) {
}
