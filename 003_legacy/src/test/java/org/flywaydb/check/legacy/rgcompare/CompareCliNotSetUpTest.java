/*
 * Checks that CompareEngineUtils falls back to DiffCheckTasksPlugin for the changes report when no
 * compare CLI is set up. The other test class sets the JVM-wide rgcompare.path property in
 * @BeforeAll, which is why this one needs a JVM of its own.
 */
package org.flywaydb.check.legacy.rgcompare;

import static org.flywaydb.check.TestSupport.database;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.nio.file.Path;

import org.flywaydb.check.CheckConfigurationExtension;
import org.flywaydb.check.diff.DiffCheckTasksPlugin;
import org.flywaydb.check.utils.CompareEngineUtils;
import org.flywaydb.core.api.configuration.Configuration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs in a JVM of its own, where the compare CLI is not set up.
 */
class CompareCliNotSetUpTest {
    @TempDir
    Path folder;

    @Test
    void withoutTheCompareCliTheDiffPluginIsPicked() {
        // A build environment is configured so that the changes report has a source to compare
        // against.
        Configuration config = database(folder, "environments.build.url", "jdbc:h2:" + folder.resolve("build"), "check.buildEnvironment", "build");

        assertInstanceOf(DiffCheckTasksPlugin.class, CompareEngineUtils.getCompareEngine(config, config.getPluginRegister().getPlugin(CheckConfigurationExtension.class), "changes"));
    }
}
