/*
 * Transparent Swing overlay that keeps text per 1-based editor line and paints it as rounded
 * bubbles at the right edge, level with that line. The public mutators re-post themselves to the
 * event dispatch thread, so the map is only read and written there, alongside painting. Scrolling
 * the viewport or editing the document triggers a repaint, so the bubbles follow their lines.
 */
package org.sybevia.scriptconsole;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;

/**
 * Handles drawing the output bubbles next to the code.
 */
public final class ScriptOutputBubbles extends JComponent {

    private final JTextComponent editor;
    private final JViewport viewport;
    /**
     * Keyed by 1-based line number, with each builder capped at its last 2000 characters. Painting
     * follows insertion order, so a bubble added later is drawn over an earlier one where they
     * overlap.
     */
    private final Map<Integer, StringBuilder> output = new LinkedHashMap<>();
    /**
     * An alpha of 235 lets the code underneath show faintly through the bubble.
     */
    private final Color fill = new Color(255, 249, 215, 235);
    
    public ScriptOutputBubbles(JTextComponent editor, JViewport viewport) {
        this.editor = editor;
        this.viewport = viewport;
        setOpaque(false);
        setFocusable(false);
        // Scrolling moves the lines on screen, so the bubbles must be redrawn at their new
        // positions.
        viewport.addChangeListener(e -> repaint());
        editor.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                repaint();
            }
            public void removeUpdate(DocumentEvent e) {
                repaint();
            }
            public void changedUpdate(DocumentEvent e) {
                repaint();
            }
        });
    }
    
    /**
     * Replaces the line's text with the trimmed input. A null text removes the bubble, while empty
     * or whitespace-only text leaves any existing bubble unchanged.
     */
    public void setOutput(int line, String text) {
        if (!SwingUtilities.isEventDispatchThread()) {
            // Running later on the event dispatch thread keeps every access to the map on a single
            // thread.
            SwingUtilities.invokeLater(() -> setOutput(line, text));
            return;
        }
        if (line < 1) {
            return;
        }
        if ( text==null) {
            output.remove(line);
            return;
        }
        if (text.isEmpty()) {
            return;
        }
        String trimmed= text.trim();
        if ( trimmed.isEmpty() ) {
            return;
        }
        StringBuilder b= new StringBuilder();
        output.put(line, b );
        b.append(trimmed);
        // Keeps the tail of the text, for example 2500 characters lose their first 500.
        if (b.length() > 2000) {
            b.delete(0, b.length() - 2000);
        }
        repaint();
    }
    
    /**
     * Adds raw, untrimmed text to the line's bubble, creating one if needed, so embedded newlines
     * become separate rows.
     */
    public void appendOutput(int line, String text) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> appendOutput(line, text));
            return;
        }
        if (line < 1 || text == null || text.isEmpty()) {
            return;
        }
        StringBuilder b = output.get(line);
        if (b == null) {
            b = new StringBuilder();
            output.put(line, b);
        }
        b.append(text);
        if (b.length() > 2000) {
            b.delete(0, b.length() - 2000);
        }
        repaint();
    }
    
    public void clear() {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(this::clear);
            return;
        }
        output.clear();
        repaint();
    }
    
    @Override
    protected void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        Graphics2D g = (Graphics2D) graphics.create();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            Element root = editor.getDocument().getDefaultRootElement();
            FontMetrics fm = g.getFontMetrics(editor.getFont());
            // Half the component width, clamped to 100..280, so a width of 400 gives 200 and a
            // width of 800 gives 280.
            int bubbleWidth = Math.min(280, Math.max(100, getWidth() / 2));
            for (Map.Entry<Integer, StringBuilder> entry : output.entrySet()) {
                // Document elements are 0-based; lines beyond the current document end are skipped
                // rather than drawn.
                int index = entry.getKey() - 1;
                if (index >= root.getElementCount()) {
                    continue;
                }
                try {
                    Rectangle r = editor.modelToView(root.getElement(index).getStartOffset());
                    if (r == null) {
                        continue;
                    }
                    Point p = SwingUtilities.convertPoint(editor, r.x, r.y, viewport);
                    int x = Math.max(4, getWidth() - bubbleWidth - 8);
                    // Centres the first text row vertically within the editor line's height.
                    int y = p.y + Math.max(0, (r.height - fm.getHeight()) / 2);
                    String s = entry.getValue().toString().replace('\r', ' ');
                    // A limit of -1 keeps trailing empty strings, so a trailing newline counts as
                    // a row. Only the first 5 rows are drawn, and 12 pixels give 6 of padding
                    // above and below.
                    String[] lines = s.split("\n", -1);
                    int count = Math.min(5, lines.length);
                    int h = count * fm.getHeight() + 12;
                    // Bubbles lying wholly above or below the visible area are not drawn.
                    if (y + h < 0 || y > getHeight()) {
                        continue;
                    }
                    g.setColor(fill);
                    g.fillRoundRect(x, y, bubbleWidth, h, 12, 12);
                    g.setColor(new Color(166, 135, 67));
                    g.drawRoundRect(x, y, bubbleWidth, h, 12, 12);
                    Color textColor= new Color(45, 45, 45); // near black, but not as harsh.
                    g.setColor(textColor);
                    for (int j = 0; j < count; j++) {
                        String text = lines[j];
                        int len = fm.stringWidth(text);
                        // Drops characters one at a time until the row fits inside 8 pixels of
                        // padding on each side, always keeping at least one character.
                        while (len > bubbleWidth - 16 && text.length() > 1) {
                            text = text.substring(0, text.length() - 1);
                            len = fm.stringWidth(text);
                        }
                        g.drawString(text, x + 8, y + 6 + fm.getAscent() + j * fm.getHeight());
                        if (text.length() < lines[j].length()) {
                            g.setColor(Color.LIGHT_GRAY);
                            // The ellipsis is drawn only when the line was cut, starting at the
                            // end of the trimmed text.
                            g.drawString("...", x + 8 + len, y + 6 + fm.getAscent() + j * fm.getHeight());
                            g.setColor(textColor);
                        }
                    }
                } catch (final BadLocationException ex) {
                }
            }
        } finally {
            g.dispose();
        }
    }
}
