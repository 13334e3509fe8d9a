/*
 * Checks the static code analysis in three ways: it runs the analysis' own self-check program,
 * then analyses two small scripts with features that program does not cover and compares the
 * reported name sets and unreachable lines.
 */
package org.sybevia.jythonsupport;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.TreeSet;

import org.junit.Test;

public class StaticCodeAnalysisSelfCheckTest {

    /** Runs the analysis' self-check program, which throws at the first check that fails. */
    @Test
    public void selfCheckPasses() {
        StaticCodeAnalysisTest.main(new String[0]);
    }

    /** While loops, raise, try/finally and nested functions, which the self-check leaves out. */
    @Test
    public void flowThroughWhileRaiseFinallyAndNestedFunctions() {
        StaticCodeAnalysis.AnalysisResult r = StaticCodeAnalysis.analyze(
            "n=0\nwhile n<3:\n    n=n+1\nn=5\ndef outer():\n    k=1\n    def inner():\n        return k\n    return inner\n"
            + "try:\n    f=outer()\nfinally:\n    y=1\nprint y, f, n\nraise ValueError\nprint n\n", null);
        // Joining the string forms of the three collections checks in one assertion that each of
        // them is empty.
        assertEquals("[][][]", r.undefined + "" + r.possiblyUndefined + r.unused);
        // The one unreachable line expected is the last print, which follows the raise.
        assertEquals(1, r.unreachable.size());
    }

    @Test
    public void readButNotAssignedListsBuiltinsOnlyWhenAsked() {
        // data and y are read but never assigned, and len is a builtin.
        String script = "x = len(data)\nprint x, y\n";
        // With false, builtins such as len are left out, and y is left out because it is in the
        // given set.
        assertEquals(new TreeSet<>(Arrays.asList("data")),
            StaticCodeAnalysis.showReadButNotAssigned(script, false, Collections.singleton("y")));
        // With true and no set, the builtin len is listed and nothing is left out.
        assertEquals(new TreeSet<>(Arrays.asList("data", "len", "y")), StaticCodeAnalysis.showReadButNotAssigned(script, true, null));
    }
}
