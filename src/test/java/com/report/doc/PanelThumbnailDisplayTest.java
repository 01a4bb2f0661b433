/*
 * Drives the thumbnail panel on the Swing event thread. It opens an application on an empty
 * document, types text, clicks the auto-generate button and checks that the document's thumb
 * attribute holds a PNG data URI. It then clicks clear and checks that the attribute is empty.
 * Buttons are found by their tooltip through a recursive search of the panel's component tree.
 */
package com.report.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hg.util.Messages;

import java.awt.Component;
import java.awt.Container;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The thumbnail editor of the property panel makes the document's thumbnail and clears it. */
public class PanelThumbnailDisplayTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Searches depth first, looking into each child container before its later siblings, and
     * returns the first button whose tooltip equals tip, or null when none matches; a missing
     * button then fails the test with a NullPointerException at doClick.
     */
    static AbstractButton button(Container c, String tip) {
        for (Component child : c.getComponents()) {
            if (child instanceof AbstractButton && tip.equals(((AbstractButton) child).getToolTipText()))
                return (AbstractButton) child;
            if (child instanceof Container) {
                AbstractButton found = button((Container) child, tip);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    @Test
    public void thumbnailIsGeneratedAndCleared() throws Exception {
        // Sets user.home to the class's temporary folder before the application opens, so any path
        // resolved from that property during the test points there.
        System.setProperty("user.home", tmp.getRoot().getPath());
        // Swing components are built and clicked on the event dispatch thread. invokeAndWait
        // blocks until run ends and rethrows a failed assertion wrapped in an
        // InvocationTargetException, so the test still fails.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                Application app = AppFileCommandsDisplayTest.open("");
                app.getEditor().insertText("Hello");
                ThumbnailPanel panel = new ThumbnailPanel(app);
                button(panel, Messages.get("doc.AutoGenerate")).doClick();
                String thumb = (String) app.getEditor().getDocument().attributes.get("thumb");
                assertTrue(thumb, thumb.startsWith("data:image/png"));
                button(panel, Messages.get("swing.Clear")).doClick();
                assertEquals("", app.getEditor().getDocument().attributes.get("thumb"));
            }
        });
    }
}
