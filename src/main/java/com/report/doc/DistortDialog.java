/*
 * Builds a modal picker that lists shapes read from the conf/dshape resource, one name and shape
 * spec per comma-separated line, with a combo that picks how the chosen shape is applied.
 * showDialog resets result to null and blocks while the dialog is visible. The OK button, a
 * double-click in the list or the Clear button set result before the dialog closes, so showDialog
 * returns whatever was set last. The combo's listener hides the shape list for the two invert
 * modes, which take no shape.
 */
package com.report.doc;

import com.hg.swing.ComboBox;
import com.hg.swing.Resource;
import com.hg.util.Messages;

import java.awt.BorderLayout;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Modal picker for a distortion spec. The result is a shape name, a name with ",h", "invertX" or
 * "invertY", "" from Clear or no selection, or null when closed otherwise.
 */
public class DistortDialog extends BaseDialog implements Applyable {

    /**
     * Package-private so ClearAction can write it directly before calling closeWithResult.
     */
    String result;

    /**
     * Parallel to the list data: entry i here is the name of the shape shown at list index i, and
     * onOk looks names up by that index.
     */
    private ArrayList shapeNames;

    private ComboBox shapeCombo;

    private ShapeList shapeList;
    public ShapePreview preview;

    private JScrollPane scrollPane;

    public String showDialog() {
        result = null;
        setVisible(true);
        return result;
    }

    public DistortDialog(Application app) {
        super(app);
        init();

        setModal(true);
    }

    public void init() {
        setTitle(Messages.get("doc.a.Distort"));

        shapeCombo = new ComboBox();
        shapeCombo.addItem(Messages.get("doc.DistortHorizontal"));
        shapeCombo.addItem(Messages.get("doc.DistortVertical"));
        shapeCombo.addItem(Messages.get("doc.DistortInvertX"));
        shapeCombo.addItem(Messages.get("doc.DistortInvertY"));
        shapeCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Indexes 0 and 1 (horizontal, vertical) use a shape; indexes 2 and 3 (invert X,
                // invert Y) ignore it, so the list is hidden for them.
                scrollPane.setVisible(shapeCombo.getSelectedIndex() < 2);
            }
        });

        ArrayList shapes = new ArrayList();
        shapeNames = new ArrayList();

        BufferedReader r = null;
        try {
            r = new BufferedReader(new InputStreamReader(Res.getResStream("conf/dshape")));
            String line = null;
            // Any exception while reading or parsing ends the loop silently, and the dialog opens
            // with the shapes read up to that point.
            while ((line = r.readLine()) != null) {
                String[] pair = line.split(",");
                shapeNames.add(pair[0]);
                shapes.add(ShapeConverter.parse(pair[1]));
            }
        } catch (Throwable t) {
        } finally {
            if (r != null) {
                try {
                    r.close();
                } catch (Exception e) {
                }
            }
        }

        shapeList = new ShapeList(this);
        // Single selection, because onOk reads only one selected index.
        shapeList.multiSelect = false;
        shapeList.setListData(shapes.toArray());

        shapeList.addMouseListener(new MouseListener() {
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    // A double-click accepts the clicked shape as if OK were pressed.
                    onOk();
                }
            }

            public void mousePressed(MouseEvent e) {
            }

            public void mouseReleased(MouseEvent e) {
            }

            public void mouseEntered(MouseEvent e) {
            }

            public void mouseExited(MouseEvent e) {
            }
        });

        getContentPane().add(shapeCombo, BorderLayout.NORTH);
        scrollPane = new JScrollPane(shapeList);
        getContentPane().add(scrollPane, BorderLayout.CENTER);
        getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);


        setSize(340, 260);

        centerWindow();
    }

    /**
     * Worked cases: with shape name N selected, combo index 0 gives "N" and index 1 gives "N,h".
     * With nothing selected, index 1 gives ",h". Indexes 2 and 3 replace whatever was chosen with
     * "invertX" or "invertY".
     */
    public void onOk() {
        if (shapeList.getSelectedIndex() >= 0) {
            result = shapeNames.get(shapeList.getSelectedIndex()).toString();
        } else {
            result = "";
        }
        if (shapeCombo.getSelectedIndex() == 1) {
            result = result + ",h";
        } else if (shapeCombo.getSelectedIndex() == 2) {
            result = "invertX";
        } else if (shapeCombo.getSelectedIndex() == 3) {
            result = "invertY";
        }
        super.onOk();
    }

    /**
     * Draws one list entry's picture; the entry object is cast to Shape, so the list must hold
     * only parsed shapes.
     */
    public BufferedImage getImage(Object object) {
        return GraphicsUtil.renderShape((Shape)object);
    }

    protected JPanel createButtonPanel() {
        JPanel panel = super.createButtonPanel();

        JButton btn = new JButton(Messages.get("swing.Clear"), Resource.getIcon("clear"));
        btn.addActionListener(new ClearAction(this, this));

        // Index 0 places Clear before the buttons the base panel already holds.
        panel.add(btn, 0);
        return panel;
    }

    // Closes the dialog keeping the current result instead of reading it from the selection
    void closeWithResult() {
        super.onOk();
    }

}
