package org.sybevia.jythonsupport.ui;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.python.util.PythonInterpreter;
import org.sybevia.scriptconsole.JythonOutputCapture;
import org.sybevia.scriptconsole.ScriptOutputBubbles;

/**
 * Shows a script in a window and runs it under the debugger, with its prints and the value of an
 * expression at a breakpoint in bubbles beside the lines. Arguments: a script file, a breakpoint
 * line and an expression; with none, a built-in script.
 */
public class DebuggerExample {

    public static void main(String[] args) throws Exception {
        String script = args.length > 0 ? new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8)
                : "total = 0\nfor i in range(3):\n    total = total + i\n\n    print 'i =', i\n\n\n\nprint 'total =', total\n";
        int line = args.length > 1 ? Integer.parseInt(args[1]) : 3;
        String expression = args.length > 2 ? args[2] : "total + i";

        JTextArea editor = new JTextArea(script);
        JScrollPane scroll = new JScrollPane(editor);
        ScriptOutputBubbles bubbles = new ScriptOutputBubbles(editor, scroll.getViewport());
        // The bubbles lie in a layer above the scroll pane, over its viewport.
        JLayeredPane layers = new JLayeredPane() {
            @Override
            public void doLayout() {
                scroll.setBounds(0, 0, getWidth(), getHeight());
                scroll.doLayout();
                bubbles.setBounds(scroll.getViewport().getBounds());
            }
        };
        layers.add(scroll, JLayeredPane.DEFAULT_LAYER);
        layers.add(bubbles, JLayeredPane.PALETTE_LAYER);
        JFrame frame = new JFrame("Debugger example");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.add(layers);
        frame.setSize(640, 360);
        frame.setVisible(true);

        PythonInterpreter interp = new PythonInterpreter();
        JythonOutputCapture.install(interp, System.out, (filename, lineNo, output) -> bubbles.appendOutput(lineNo, output));
        BreakpointModel breakpoints = new BreakpointModel();
        breakpoints.toggleBreakpoint(line);
        ScriptDebugSession session = new ScriptDebugSession(interp, breakpoints, bubbles);
        session.setSessionListener(new JythonDebugger.Listener() {
            @Override
            public void paused(String filename, int lineNo) {
                System.out.println("paused at " + filename + ":" + lineNo);
                // The script's thread waits for the evaluation, so another thread asks for it.
                new Thread(() -> {
                    System.out.println(expression + " = " + session.eval(expression));
                    session.continueExecution();
                }).start();
            }

            @Override
            public void finished() {
                System.out.println("finished");
            }
        });
        new Thread(() -> {
            try {
                interp.exec(editor.getText());
            } finally {
                session.finished();
            }
        }).start();
    }
}
