/*
 * Paints the bubbles layer into an image and finds the first row holding a painted pixel, to check
 * that a bubble is drawn at the top of its line and that nothing is drawn after clearing.
 */
package org.sybevia.scriptconsole;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;

import javax.swing.JTextArea;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class ScriptOutputBubblesTest {

    /**
     * The empty invokeAndWait lets work already queued on the event thread finish before painting;
     * the ARGB image starts with every pixel 0, so the first nonzero pixel marks the top of the
     * drawing, and -1 means nothing was painted.
     */
    private static int topPaintedRow(ScriptOutputBubbles bubbles) throws Exception {
        SwingUtilities.invokeAndWait(() -> { });
        BufferedImage image = new BufferedImage(400, 200, BufferedImage.TYPE_INT_ARGB);
        bubbles.paint(image.getGraphics());
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 400; x++) {
                if (image.getRGB(x, y) != 0) {
                    return y;
                }
            }
        }
        return -1;
    }

    @Test
    public void bubbleIsDrawnAtItsLineUntilCleared() throws Exception {
        JTextArea area = new JTextArea("a\nb\nc\nd\ne\nf");
        area.setSize(area.getPreferredSize());
        JViewport viewport = new JViewport();
        viewport.setView(area);
        viewport.setSize(400, 200);
        ScriptOutputBubbles bubbles = new ScriptOutputBubbles(area, viewport);
        bubbles.setSize(400, 200);
        bubbles.setOutput(3, "hello");
        assertEquals(area.modelToView(area.getLineStartOffset(2)).y, topPaintedRow(bubbles));
        bubbles.clear();
        assertEquals(-1, topPaintedRow(bubbles));
    }
}
