/*
 * Points a diff configuration's source or target at one compared side.
 */
package org.flywaydb.check.diff;

import org.flywaydb.core.api.configuration.Configuration;

interface CheckComparisonSource {
    void configureDiffSource(Configuration diffConfiguration);

    void configureDiffTarget(Configuration diffConfiguration);
}
