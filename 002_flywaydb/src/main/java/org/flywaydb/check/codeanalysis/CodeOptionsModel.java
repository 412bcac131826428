/*
 * Holds a single strictMode flag; Lombok generates accessors, equals and constructors.
 */
package org.flywaydb.check.codeanalysis;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class CodeOptionsModel {
    boolean strictMode;

}
