/*
 * Checks that "check" with an unrecognised flag prints its help and returns an EmptyResult instead
 * of failing.
 */
package org.flywaydb.check;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.flywaydb.check.result.EmptyResult;
import org.flywaydb.core.api.configuration.ClassicConfiguration;
import org.flywaydb.core.extensibility.CommandExtension;
import org.junit.jupiter.api.Test;

class CheckCommandExtensionTest {
    @Test
    void checkWithNoFlagPrintsHelpAndReturnsEmptyResult() {
        ClassicConfiguration config = new ClassicConfiguration();
        CommandExtension check = TestSupport.command(config, "check");

        // The assertion runs inside the captured work, so handle's return value is checked while
        // System.out is redirected and the printed help is kept.
        String output = TestSupport.captureOutput(() -> assertInstanceOf(EmptyResult.class, check.handle("check", config, List.of("-unknown"))));

        assertTrue(output.contains("Produces reports to increase confidence in your deployments"), output);
        // Each flag, setting and example command has to appear in the help text.
        for (String text : List.of("-changes", "-drift", "-code", "-dryrun", "-check.buildEnvironment", "-check.scope", "flyway check -dryrun")) {
            assertTrue(output.contains(text), text);
        }
    }
}
