package org.sybevia.jythonsupport.ui;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Set;
import java.util.TreeSet;

/**
 * The breakpoint lines (1-based) of the script being edited.
 */
public class BreakpointModel {

    private final Set<Integer> lines = new TreeSet<>();
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

    public Set<Integer> getBreakpoints() {
        return new TreeSet<>(lines);
    }

    /**
     * set a breakpoint at the line, or remove the one it has.
     */
    public void toggleBreakpoint(int line) {
        if (!lines.remove(line)) {
            lines.add(line);
        }
        // The old value is null so that every change is fired.
        pcs.firePropertyChange("breakpoints", null, getBreakpoints());
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(listener);
    }
}
