/*
 * Wraps a Jython interpreter in a debugging session. A JythonDebugger is created, kept in sync
 * with a breakpoint model, and hooked into the interpreter through a Python trace function, so
 * every trace event the script raises reaches the debugger. Stepping, stopping and listener calls
 * pass straight to that debugger. Evaluation is only waited on while the debugger is paused, and
 * its failures become short display strings.
 */
package org.sybevia.jythonsupport.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.python.util.PythonInterpreter;
import org.sybevia.scriptconsole.ScriptOutputBubbles;

/**
 * Manage an active debugging session for the interpreter.
 */
public class ScriptDebugSession {
    
    private final PythonInterpreter interp;
    private final JythonDebugger debugger;
    private final ScriptOutputBubbles scriptOutputBubbles;
    
    public ScriptDebugSession( PythonInterpreter interpreter, BreakpointModel breakpoints, ScriptOutputBubbles scriptOutputBubbles ) {
        this.interp= interpreter;
        this.scriptOutputBubbles= scriptOutputBubbles;
        debugger= new JythonDebugger();
        debugger.setOutputBubbles(scriptOutputBubbles);
        breakpoints.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(final PropertyChangeEvent evt) {
                // Each change to the model replaces the debugger's whole breakpoint set with the
                // model's current one.
                debugger.setBreakpoints(breakpoints.getBreakpoints());
            }
        });
        // Initial copy, since the listener above only reacts to later changes.
        debugger.setBreakpoints( breakpoints.getBreakpoints() );
        
        // install a trace function that forwards every trace event to the debugger.
        interp.set("debugger", debugger);
        // The name debugger must be bound first, because debugTrace looks it up on each event;
        // returning debugTrace keeps Python calling it for line events inside every new frame.
        interp.exec(
            "import sys\n" +
            "def debugTrace(frame, event, arg):\n" +
            "    debugger.trace(frame, event, arg)\n"+
            "    return debugTrace\n"+
            "sys.settrace(debugTrace)\n");
        
    }
        
    public void continueExecution() {
        debugger.continueExecution();
    }
    
    public void stepInto() {
        debugger.stepInto();
    }

    public void stepOver() {
        debugger.stepOver();
    }
    
    public void stop() {
        debugger.stop();
    }    
    
    public void setSessionListener( JythonDebugger.Listener listener ) {
        debugger.setListener(listener);
    }
    
    private String maybeShorten( String s, int len ) {
        if ( s.length() < len ) {
            return s;
        } else {
            // A 25-character string with len 20 becomes its first 17 characters plus "...",
            // exactly 20 long; a string of exactly len characters is cut too.
            return s.substring(0,len-3) + "...";
        }
    }
    
    public String eval( String expr ) {
        if ( debugger.isStopped() ) {
            debugger.evaluate(expr);
            return "(debugger is stopped)";
        } else if ( !debugger.isPaused() ) {
            return "(debugger not paused)";
        } else {
            // Blocks this thread until the paused debugger delivers the result.
            Future<String> f= debugger.evaluate(expr);
            try {
                return f.get();
            } catch ( InterruptedException ex ) {
                return "not available (interrupted exception)";
            } catch (ExecutionException ex) {
                if ( ex.getMessage().contains("SyntaxError") ) {
                    return "syntax error: "+maybeShorten( expr, 20 );
                }
                return "not available (got ExecutionException)";
            }
        }
        
    }
    
    public JythonDebugger getDebugger() {
        return debugger;
    }
    
    public void finished() {
        debugger.finished();
    }
}
