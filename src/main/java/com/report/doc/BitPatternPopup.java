/*
 * Pops up an editor for an 8-character bit string in which each position switches one line of a
 * small square glyph. The positions are, in order, the left, top, right and bottom edges, the two
 * diagonals, then the horizontal and vertical center lines. The popup and its checkboxes are
 * static, built once and shared by every instance. showPopup loads that instance's value into the
 * boxes and installs applyListener, which confirm later calls to write getBits back into the
 * instance. Toolbar presets and the OK button both end in confirm, while checkbox clicks only
 * refresh the 64-pixel preview.
 */
package com.report.doc;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToolBar;

public class BitPatternPopup extends com.hg.swing.PopupButton {
  /**
   * Shared by all instances, so the confirmed value goes only to the instance whose showPopup ran
   * last.
   */
  public static javax.swing.JPopupMenu popup =
      new javax.swing.JPopupMenu();
  public static JComponent container;
  /**
   * Replaced on each showPopup and called by confirm with a null event, so showPopup must have run
   * before confirm.
   */
  public static ActionListener applyListener;
  static JCheckBox[] bitBoxes;
  private static javax.swing.JButton previewButton;

  static {
    popup.setLayout(new BorderLayout());

    JPanel bitPanel = new JPanel(new BorderLayout());
    // Box i holds character i of the string from getBits.
    bitBoxes = new JCheckBox[8];

    ActionListener updateListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        updatePreview();
      }
    };

    for (int i = 0; i < bitBoxes.length; i++) {
      bitBoxes[i] = new JCheckBox();
      bitBoxes[i].setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
      bitBoxes[i].setBorderPainted(true);
      bitBoxes[i].setIcon(bitsIcon(com.hg.util.TextUtils.leftPad("1", i + 1,
                                                             "0")));
      bitBoxes[i].addActionListener(updateListener);
    }

    // The placement mirrors what each bit draws: 0 sits at the left, 1 at top center, 2 at the
    // right and 3 at bottom center. Boxes 4 and 5 flank the top box, and 6 and 7 flank the bottom
    // one.
    bitPanel.add(bitBoxes[0], BorderLayout.WEST);

    JPanel rightPanel = new JPanel(new BorderLayout());
    rightPanel.add(bitBoxes[1], BorderLayout.CENTER);
    rightPanel.add(bitBoxes[4], BorderLayout.WEST);
    rightPanel.add(bitBoxes[5], BorderLayout.EAST);
    bitPanel.add(rightPanel, BorderLayout.NORTH);

    bitPanel.add(bitBoxes[2], BorderLayout.EAST);

    JPanel leftPanel = new JPanel(new BorderLayout());
    leftPanel.add(bitBoxes[3], BorderLayout.CENTER);
    leftPanel.add(bitBoxes[6], BorderLayout.WEST);
    leftPanel.add(bitBoxes[7], BorderLayout.EAST);
    bitPanel.add(leftPanel, BorderLayout.SOUTH);

    previewButton = new javax.swing.JButton();
    previewButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        for (int i = 0; i < bitBoxes.length; i++) {
          // Clicking the preview inverts every box, so 11110000 becomes 00001111.
          bitBoxes[i].setSelected(! (bitBoxes[i].isSelected()));
        }

        updatePreview();
      }
    });
    bitPanel.add(previewButton, BorderLayout.CENTER);

    // Traced through bitsToPath, 11110000 is the outer square, 11111100 adds both diagonals and
    // 11111111 draws every line.
    String[] bits = new String[]{
                    "00000000", "00010000", "01010000", "11110000",
                    "11111100", "11110011", "11111111"};
    JToolBar toolbar = new JToolBar();
    toolbar.setRollover(true);
    toolbar.setFloatable(false);

    ActionListener selectListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Each preset button's name holds its bit string, so the listener reads the pattern back
        // from the event source.
        setBits(((javax.swing.JButton)e.getSource()).getName());
        confirm();
      }
    };

    for (int i = 0; i < bits.length; i++) {
      JButton button = new JButton(bitsIcon(bits[i]));
      button.setName(bits[i]);
      button.addActionListener(selectListener);
      toolbar.add(button);
    }

    popup.add(toolbar, BorderLayout.NORTH);
    popup.add(bitPanel, BorderLayout.CENTER);

    JButton ok = new JButton(com.hg.util.Messages.get("swing.OK"));
    ok.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        confirm();
      }
    });
    popup.add(ok, BorderLayout.SOUTH);

    popup.setPopupSize(200, 220);
  }

  public void setValue(String bits) {
    super.setValue(bits);
    // Keeps the 16-pixel glyph on the inherited button in step with the stored value.
    button.setIcon(bitsIcon(bits));
  }

  protected void showPopup() {
    applyListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        BitPatternPopup.this.setValue(getBits());
        BitPatternPopup.this.fireValueChanged();
      }
    };
    // Overwrites whatever a previously opened instance left in the shared checkboxes.
    this.setBits(getValue());

    // The popup opens just below this component's bottom edge.
    popup.show(this, 0, this.getHeight());
  }

  public static Icon bitsIcon(String bits) {
    return makeIcon(bits, 16);
  }

  public static Icon makeIcon(String bits, int size) {
    // The path box spans 0 to size-1, so lines on the right and bottom edges stay inside the
    // image; at size 16 they land on pixel 15.
    Rectangle2D.Double size2d = new Rectangle2D.Double(
        0, 0, size - 1, size - 1);
    // bitsToPath reads exactly eight characters, so a shorter value is padded and its missing bits
    // count as 0.
    bits = com.hg.util.TextUtils.rightPad(bits, 8, "0");

    GeneralPath path = bitsToPath(bits, size2d);
    // get inverse bit pattern, swap 1 and 0
    StringBuffer sb = new StringBuffer();

    for (int i = 0; i < bits.length(); i++) {
      sb.append( (bits.charAt(i) == '0') ? '1' : '0');
    }

    // The inverse path holds exactly the lines that are switched off.
    GeneralPath inverse = bitsToPath(sb.toString(), size2d);

    BufferedImage image = new BufferedImage(size, size,
                                            BufferedImage.TYPE_INT_ARGB);

    Graphics2D g2 = (Graphics2D) image.getGraphics();
    g2.setColor(Color.WHITE);
    // A 4-pixel white band goes under every line, set or not, before the thin strokes are drawn on
    // top.
    g2.setStroke(new BasicStroke(4.0f));
    g2.draw(path);
    g2.draw(inverse);
    // A one-on, one-off dash draws the unset lines dotted in light gray; the set lines then go on
    // top in solid black.
    g2.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_SQUARE,
                                 BasicStroke.JOIN_MITER,
                                 20, new float[]{1.0f},
                                 1.0f));
    g2.setColor(Color.LIGHT_GRAY);
    g2.draw(inverse);

    g2.setColor(Color.BLACK);
    g2.setStroke(new BasicStroke(1.0f));
    g2.draw(path);

    ImageIcon icon = new ImageIcon(image);

    return icon;
  }

  /**
   * Needs at least eight characters, reads indices 0 to 7 in order and ignores any beyond. Each
   * '1' adds its own moveTo/lineTo segment, so lines are never joined to one another.
   */
  private static GeneralPath bitsToPath(String bits,
      Rectangle2D size) {
    GeneralPath path = new GeneralPath();

    int counter = 0;

    if (bits.charAt(counter++) == '1') {
      // left
      path.moveTo(0, (float) size.getHeight());
      path.lineTo(0, 0);
    }

    if (bits.charAt(counter++) == '1') {
      // top
      path.moveTo(0, 0);
      path.lineTo( (float) size.getWidth(), 0);
    }

    if (bits.charAt(counter++) == '1') {
      // right
      path.moveTo( (float) size.getWidth(), 0);
      path.lineTo( (float) size.getWidth(),
                   (float) size.getHeight());
    }

    if (bits.charAt(counter++) == '1') {
      // bottom
      path.moveTo( (float) size.getWidth(),
                   (float) size.getHeight());
      path.lineTo(0, (float) size.getHeight());
    }

    if (bits.charAt(counter++) == '1') {
      // diagonal LT-RB
      path.moveTo(0, 0);
      path.lineTo( (float) size.getWidth(),
                   (float) size.getHeight());
    }

    if (bits.charAt(counter++) == '1') {
      // diagonal RT-LB
      path.moveTo( (float) size.getWidth(), 0);
      path.lineTo(0, (float) size.getHeight());
    }

    if (bits.charAt(counter++) == '1') {
      // horizontal center line
      path.moveTo(0, (float) size.getHeight() / 2);
      path.lineTo( (float) size.getWidth(),
                  (float) size.getHeight() / 2);
    }

    if (bits.charAt(counter++) == '1') {
      // vertical center line
      path.moveTo( (float) size.getWidth() / 2, 0);
      path.lineTo( (float) size.getWidth() / 2,
                   (float) size.getHeight());
    }

    return path;
  }

  protected static void updatePreview() {
    previewButton.setIcon(BitPatternPopup.makeIcon(getBits(),
        64));
  }

  public static String getBits() {
    StringBuffer bits = new StringBuffer();

    // Always yields eight characters, one per checkbox.
    for (int i = 0; i < bitBoxes.length; i++) {
      bits.append(bitBoxes[i].isSelected() ? "1" : "0");
    }

    return bits.toString();
  }

  public static void showBits(String _bits) {
    setBits(_bits);
    // Shows the popup without going through showPopup, so applyListener keeps whatever the last
    // showPopup installed.
    popup.setVisible(true);
  }

  public static void setBits(String _bits) {
    // Only the first eight characters count. The preview is refreshed explicitly because
    // setSelected fires no action event.
    _bits = com.hg.util.TextUtils.rightPad(_bits, 8, "0");

    for (int i = 0; i < bitBoxes.length; i++) {
      bitBoxes[i].setSelected(_bits.charAt(i) == '1');
    }

    updatePreview();
  }

  protected static void confirm() {
    applyListener.actionPerformed(null);
    // The shared popup is hidden only after the value has been handed over.
    popup.setVisible(false);
  }
}
