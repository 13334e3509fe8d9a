package org.sybevia.scriptconsole;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.python.core.Py;
import org.python.core.PyFrame;
import org.python.util.PythonInterpreter;

/**
 * Captures output written by a Jython interpreter, passing it on to the
 * original stream and reporting it along with the script file and line
 * number that produced it.
 */
public final class JythonOutputCapture {

    /**
     * Receives captured output with the file and line it came from.
     */
    public interface Sink {

        void output(String filename, int lineNo, String output);
    }

    /**
     * Copies everything to the original stream, and sends output written
     * while a Python frame is active to the sink.
     */
    public static final class Writer extends OutputStream {

        private final PrintStream original;
        private final Sink sink;

        /**
         * a new writer.
         *
         * @param original this always receives the output.
         * @param sink this receives the output tagged with file and line.
         */
        public Writer(PrintStream original, Sink sink) {
            this.original = original;
            this.sink = sink;
        }

        @Override
        public void write(int b) {
            // Single bytes go through the array path so the original and the sink see the same
            // call.
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) {
            // The original stream is written before any frame check, so console output never
            // depends on whether a Python frame is active.
            original.write(b, off, len);
            PyFrame frame = Py.getFrame();
            // Output written outside any Python frame, such as from plain Java code, has no file
            // or line, so only the original stream gets it.
            if (frame == null || len == 0) {
                return;
            }

            String filename = frame.f_code.co_filename;
            int line = frame.f_lineno;
            // Each write call is decoded on its own, so a multi-byte UTF-8 character split across
            // two calls shows up as replacement characters.
            sink.output(filename, line, new String(b, off, len, StandardCharsets.UTF_8));
        }

        @Override
        public void flush() {
            original.flush();
        }
    }

    /**
     * install a capturing writer as the interpreter's output.
     *
     * @param interpreter the interpreter to install into
     * @param console the original stream.
     * @param sink the place the outputs are sent.
     */
    public static void install(PythonInterpreter interpreter, PrintStream console, Sink sink) {
        // From here on, everything the interpreter prints goes through the Writer and still
        // reaches the console.
        interpreter.setOut(new Writer(console, sink));
    }
}
