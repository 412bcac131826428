// Stand-in for the host's provisioner modes.
package org.flywaydb.core.internal.configuration.resolvers;

public enum ProvisionerMode {
    Provision,
    Skip
}
