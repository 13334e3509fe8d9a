/*
 * Drives a debug session end to end: each script runs on its own thread, and the listener turns
 * every pause into its line number and the end of the run into 0 on a queue that the test thread
 * reads in order. One interpreter serves both scripts, so names from the first run stay defined
 * for the second.
 */
package org.sybevia.jythonsupport.ui;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JTextArea;
import javax.swing.JViewport;

import org.junit.Test;
import org.python.util.PythonInterpreter;
import org.sybevia.scriptconsole.ScriptOutputBubbles;

public class ScriptDebugSessionTest {

    private final PythonInterpreter interp = new PythonInterpreter();
    // The lines where the script paused, and 0 when it finished.
    private final BlockingQueue<Integer> events = new LinkedBlockingQueue<>();
    private ScriptDebugSession session;

    /**
     * The stopped run raises out of exec, so the exception is caught here, and finished is still
     * called so that the listener posts 0 and the session is ready for the next run.
     */
    private void run(String script) {
        new Thread(() -> {
            try {
                interp.exec(script);
            } catch (RuntimeException stopped) {
            }
            session.finished();
        }).start();
    }

    /**
     * poll returns null after ten seconds without an event, so a pause that never comes fails the
     * assertion rather than hanging.
     */
    private void next(int line) throws InterruptedException {
        assertEquals(Integer.valueOf(line), events.poll(10, TimeUnit.SECONDS));
    }

    @Test(timeout = 30000)
    public void pausesStepsEvaluatesAndStops() throws Exception {
        BreakpointModel breakpoints = new BreakpointModel();
        breakpoints.toggleBreakpoint(4);
        session = new ScriptDebugSession(interp, breakpoints, new ScriptOutputBubbles(new JTextArea(), new JViewport()));
        session.setSessionListener(new JythonDebugger.Listener() {
            public void paused(String filename, int line) {
                events.add(line);
            }
            public void finished() {
                events.add(0);
            }
        });
        // Lines: 1 def, 2 return, 3 x = 1, 4 y = x + 1, 5 z = f(y).
        run("def f(v):\n    return v * 2\nx = 1\ny = x + 1\nz = f(y)\n");
        next(4);
        assertEquals("1", session.eval("x"));
        // A syntax error comes back from eval as a message, not as an exception.
        assertEquals("syntax error: x +* 2", session.eval("x +* 2"));
        session.stepOver();
        next(5);
        assertEquals("2", session.eval("y"));
        // stepInto pauses inside f, the only frame where v is defined.
        session.stepInto();
        // The line of the pause inside f is taken off the queue but not checked.
        events.poll(10, TimeUnit.SECONDS);
        assertEquals("2", session.eval("v"));
        session.continueExecution();
        next(0);
        // z is f(2) = 4.
        assertEquals("4", interp.eval("z").toString());

        // The loop pauses at line 2, runs on once its breakpoint is gone, and is stopped.
        breakpoints.toggleBreakpoint(2);
        // x is still 1 from the first script, so the loop runs without a NameError.
        run("while 1:\n    x = x + 1\n");
        next(2);
        breakpoints.toggleBreakpoint(2);
        session.continueExecution();
        // Waiting until the script has left the pause makes stop act on a running loop rather than
        // on a pause.
        while (session.getDebugger().isPaused()) {
            Thread.sleep(10);
        }
        session.stop();
        next(0);
    }
}
