package org.sybevia.jythonsupport;

import org.junit.Test;

/** Runs the analysis' self-check program, which throws at the first check that fails. */
public class StaticCodeAnalysisSelfCheckTest {

    @Test
    public void selfCheckPasses() {
        StaticCodeAnalysisTest.main(new String[0]);
    }
}
