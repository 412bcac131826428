/*
 * Defines a visitor over three report result kinds, with one visit overload per kind returning T,
 * so each report feature lives in one subclass.
 */
package org.flywaydb.check.reports;

import org.flywaydb.check.codeanalysis.RulesEngineResult;
import org.flywaydb.check.dryrun.DryRunResult;
import org.flywaydb.check.result.CompareResult;

public abstract class ReportVisitor<T> {

    public abstract T visit(final CompareResult compareResult);

    public abstract T visit(final RulesEngineResult rulesEngineResult);

    public abstract T visit(final DryRunResult dryRunResult);
}
