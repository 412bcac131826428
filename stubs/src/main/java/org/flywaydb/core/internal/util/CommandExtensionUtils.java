// Stand-in for the host's helper that runs another command: here the develop module's diff and snapshot.
package org.flywaydb.core.internal.util;

import java.util.List;

import org.flywaydb.core.api.configuration.Configuration;
import org.flywaydb.core.api.output.OperationResult;
import org.flywaydb.develop.DevelopCommands;

public class CommandExtensionUtils {
    public static OperationResult runCommandExtension(Configuration config, String command, List<String> flags) {
        // This stub ignores the flags, which Flyway passes on to the command extension that
        // handles the command.
        return DevelopCommands.run(config, command);
    }
}
