// Stand-in for the host's licence check: no licence can be had here, so every guard refuses.
package org.flywaydb.core.extensibility;

import java.util.List;

import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.api.configuration.Configuration;

public class LicenseGuard {
    public static void guard(Configuration config, List<Tier> tiers, String feature) {
        throw new FlywayException("'" + feature + "' needs a " + tiers + " licence, and none is available in this installation");
    }

    public static void guard(Configuration config, Tier tier, String feature) {
        guard(config, List.of(tier), feature);
    }

    public static boolean isLicensed(Configuration config, List<Tier> tiers) {
        return false;
    }

    /**
     * Usage reporting: a no-op here.
     */
    public static void submitPur(Configuration config, String feature, Object details) {
    }
}
