/*
 * Runs a named script through an interpreter with capture installed, and checks that prints still
 * reach the console stream and that the sink also gets each print's text with its file name and
 * line.
 */
package org.sybevia.scriptconsole;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.python.util.PythonInterpreter;

public class JythonOutputCaptureTest {

    @Test
    public void printsReachConsoleAndSinkWithFileAndLine() {
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        StringBuilder sink = new StringBuilder();
        PythonInterpreter interp = new PythonInterpreter();
        JythonOutputCapture.install(interp, new PrintStream(console),
                (file, line, text) -> sink.append(file).append(':').append(line).append(' ').append(text));
        String script = "print 'a'\nx = 1\nprint 'b'\n";
        // The name passed to execfile is the file name the sink reports.
        interp.execfile(new ByteArrayInputStream(script.getBytes()), "s.py");
        // Carriage returns are removed so the check holds for any line separator.
        assertEquals("a\nb\n", console.toString().replace("\r", ""));
        assertEquals("s.py:1 a\ns.py:3 b\n", sink.toString().replace("\r", ""));
    }
}
