package org.sybevia.jythonsupport.ui;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;

import org.python.core.Py;
import org.python.core.PyException;
import org.python.core.PyFrame;
import org.python.core.PyString;
import org.python.core.PySystemState;
import org.python.core.TraceFunction;
import org.python.core.__builtin__;
import org.sybevia.scriptconsole.ScriptOutputBubbles;

/**
 * Pauses a Jython script at breakpoints and steps, fed by the Python trace function that runs
 * on the script's thread.
 */
public class JythonDebugger {

    /**
     * Hears where execution pauses and that the run has ended. paused is called on the script's
     * thread, so it must not wait there for an evaluation.
     */
    public interface Listener {

        void paused(String filename, int line);

        void finished();
    }

    private static final int WAIT = -1, RUN = 0, INTO = 1, OVER = 2;

    // Commands from other threads, run by the paused script thread: evaluations and resumes.
    private final BlockingQueue<Runnable> commands = new LinkedBlockingQueue<>();
    private volatile Set<Integer> breakpoints = Collections.emptySet();
    private volatile boolean paused, stopped;
    private Listener listener;
    private ScriptOutputBubbles bubbles;
    // These are only touched on the script's thread.
    private int mode = RUN;
    private PyFrame pausedFrame;
    private String shown;
    private PySystemState sys;
    private TraceFunction traceFunction;

    public void setBreakpoints(Set<Integer> lines) {
        breakpoints = new HashSet<>(lines);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setOutputBubbles(ScriptOutputBubbles bubbles) {
        this.bubbles = bubbles;
    }

    /**
     * called by the Python trace function for every event, on the script's thread.
     */
    public void trace(PyFrame frame, String event, Object arg) throws InterruptedException {
        if (sys == null) {
            sys = Py.getSystemState();
            traceFunction = sys.tracefunc;
        }
        if (stopped) {
            throw new PyException(Py.KeyboardInterrupt, "script stopped");
        }
        if (!event.equals("line") || !(mode == INTO || mode == OVER && calledFrom(frame) || atBreakpoint(frame))) {
            return;
        }
        commands.clear();
        pausedFrame = frame;
        shown = "";
        mode = WAIT;
        paused = true;
        if (listener != null) {
            listener.paused(frame.f_code.co_filename, frame.f_lineno);
        }
        while (mode == WAIT && !stopped) {
            commands.take().run();
        }
        paused = false;
        if (stopped) {
            throw new PyException(Py.KeyboardInterrupt, "script stopped");
        }
    }

    private boolean calledFrom(PyFrame frame) {
        // stepOver pauses in the paused frame or in any frame that called it.
        for (PyFrame f = pausedFrame; f != null; f = f.f_back) {
            if (f == frame) {
                return true;
            }
        }
        return false;
    }

    private boolean atBreakpoint(PyFrame frame) {
        // Breakpoints hold for the script's own file only, not for the modules it imports.
        PyFrame root = frame;
        while (root.f_back != null) {
            root = root.f_back;
        }
        return breakpoints.contains(frame.f_lineno) && frame.f_code.co_filename.equals(root.f_code.co_filename);
    }

    private void resume(int next) {
        commands.add(() -> mode = next);
    }

    public void continueExecution() {
        resume(RUN);
    }

    public void stepInto() {
        resume(INTO);
    }

    public void stepOver() {
        resume(OVER);
    }

    public void stop() {
        stopped = true;
        // An empty command wakes a paused script so that it can raise.
        commands.add(() -> { });
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isStopped() {
        return stopped;
    }

    /**
     * evaluate the expression in the paused frame, on the script's thread.
     *
     * @return the repr of the value, or an ExecutionException holding the Python error.
     */
    public Future<String> evaluate(String expression) {
        FutureTask<String> task = new FutureTask<>(() -> {
            String value = __builtin__.eval(new PyString(expression), pausedFrame.f_globals, pausedFrame.getf_locals()).__repr__().toString();
            // Every expression evaluated at this pause stays in the line's bubble.
            shown += expression + " = " + value + "\n";
            bubbles.setOutput(pausedFrame.f_lineno, shown);
            return value;
        });
        commands.add(task);
        return task;
    }

    /**
     * called by the host when the script has returned.
     */
    public void finished() {
        commands.clear();
        mode = RUN;
        paused = false;
        stopped = false;
        // Jython drops a trace function that raised, as for stop, so it is put back for the next run.
        if (sys != null) {
            sys.tracefunc = traceFunction;
        }
        if (listener != null) {
            listener.finished();
        }
    }
}
