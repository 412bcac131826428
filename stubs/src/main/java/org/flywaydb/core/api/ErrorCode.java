// Stand-in for the host's error code type.
package org.flywaydb.core.api;

public interface ErrorCode {
}
