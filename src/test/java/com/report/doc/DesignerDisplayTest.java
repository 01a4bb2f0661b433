package com.report.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.event.ComponentListener;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The start opens the designer's window on the document named on the command line. */
public class DesignerDisplayTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void startOpensTheNamedDocumentWithItsPages() throws Exception {
        System.setProperty("user.home", tmp.newFolder("home").getPath());
        final String path = new File(tmp.getRoot(), "long.xdoc").getPath();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                Application app = AppFileCommandsDisplayTest.open("");
                for (int i = 0; i < 80; i++) {
                    app.getEditor().insertText("Paragraph " + i);
                    app.getEditor().splitParagraph();
                }
                assertTrue(app.saveAs(path));
            }
        });
        Designer.main(new String[] {path});
        final JFrame[] frame = new JFrame[1];
        for (int i = 0; i < 100 && frame[0] == null; i++) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    for (Frame f : Frame.getFrames())
                        if (f.isVisible() && f instanceof JFrame && f.getTitle().contains("long.xdoc"))
                            frame[0] = (JFrame) f;
                }
            });
        }
        assertTrue("window", frame[0] != null);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                Application app = (Application) frame[0].getContentPane().getComponent(0);
                assertTrue(app.getEditor().getPageCount() >= 2);
                assertEquals("1/" + app.getEditor().getPageCount(), app.statusBar.getPageText());
                // closing would end the JVM: the test leaves before
                for (ComponentListener l : frame[0].getComponentListeners())
                    frame[0].removeComponentListener(l);
                assertTrue(app.confirmClose());
                frame[0].dispose();
            }
        });
    }
}
