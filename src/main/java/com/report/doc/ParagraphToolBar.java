/*
 * Swing toolbar that shows and edits the attributes of the current paragraph selection. Each
 * control ends in apply, which sets one attribute on app.getSelection() and refreshes the
 * application; slider and button names serve as the attribute keys. restoreState loads a PageRow
 * into the controls with the updating flag raised, so that setting the controls does not write
 * back, and captureState copies the control values into a PageRow. Sliders and the color button
 * report through stateChanged, while the other controls use their own listeners. The prefix menu
 * keeps the current prefix string in its component name between clicks.
 */
package com.report.doc;

import com.hg.swing.Dialogs;

import com.hg.doc.XFont;

import com.hg.swing.ColorButton;
import com.hg.swing.ComboBox;
import com.hg.swing.MenuButton;
import com.hg.swing.LabeledSlider;
import com.hg.swing.Resource;
import com.hg.swing.ToolBarUtil;
import com.hg.util.ColorUtil;
import com.hg.util.Messages;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ParagraphToolBar extends JToolBar implements ChangeListener
{
    private ComboBox headingCombo;
    private JToggleButton[] alignButtons;
    public LabeledSlider lineSpacingSlider;
    private LabeledSlider indentLeftSlider;
    private LabeledSlider indentRightSlider;
    private JToggleButton indentFirstButton;
    private MenuButton prefixMenu;
    private ColorButton backColorButton;
    private JToggleButton breakPageButton;

    /**
     * Raised only during restoreState; while it is true, apply and the heading defaults do
     * nothing, so loading values into the controls does not echo them back to the selection.
     */
    private boolean updating = false;
    private Application app;
    /**
     * Style attribute seen at the last restoreState, written back unchanged by captureState.
     */
    private String lastStyle = "";

    public ParagraphToolBar(Application _app)
    {
        super(Messages.get("doc.ParaBar"));
        app = _app;
        this.setRollover(true);
        int h = ToolBarUtil.getButtonHeight();

        headingCombo = new ComboBox();
        headingCombo.addItem(Messages.get("doc.HeadingNormal"));
        // Index 0 is the normal paragraph and indices 1 to 6 are heading levels, matching the
        // headingLevel stored on the element.
        for (int i = 1; i < 7; i++)
            headingCombo.addItem(new StringBuffer(String.valueOf(Messages.get("doc.Heading"))).append(i).toString());
        headingCombo.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                apply("heading", String.valueOf(headingCombo.getSelectedIndex()));
                // The setTextStyle calls below do not go through apply, so they need their own
                // updating check; the heading level itself is sent through apply above.
                if (! updating)
                {   // 设定标题默认字体风格
                    int index = headingCombo.getSelectedIndex();
                    // Index 0 gets the default font and bottom alignment, and any heading index
                    // gets the title font and center alignment; e.g. index 2 takes
                    // ImageLoader.headingFontSize(2) and headingSpacing(2).
                    app.getSelection().setTextStyle("fontName", index != 0 ? XFont.titleFontName : XFont.defaultFontName);
                    app.getSelection().setTextStyle("fontSize", String.valueOf(ImageLoader.headingFontSize(index)));
                    app.getSelection().setTextStyle("valign", index == 0 ? "bottom" : "center");
                    apply("lineSpacing", String.valueOf(ImageLoader.headingSpacing(index)));
                }
            }
        });
        headingCombo.setToolTipText(Messages.get("doc.Heading"));
        // The width is picked by Messages.byLocale from two values, and the maximum size is pinned
        // to the preferred size so the toolbar cannot stretch the combo.
        headingCombo.setPreferredSize(new Dimension(Messages.byLocale(68,88), h));
        headingCombo.setMaximumSize(headingCombo.getPreferredSize());
        this.add(headingCombo);

        int nAlignments = 5;
        ButtonGroup alignGroup = new ButtonGroup();
        alignButtons = new JToggleButton[nAlignments];
        // Each button's name is the align value sent by the shared listener and compared in
        // restoreState, so these strings must match the row's align values.
        String[] aligns = { "left", "center", "right", "justify", "distribute" };
        String[] alignTexts = { "Left", "Center", "Right", "Justify", "Distribute" };
        ActionListener el = new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                apply("align", ((JToggleButton)e.getSource()).getName());
            }
        };
        for (int i = 0; i < aligns.length; i++)
        {
            // The icon key is "align" plus the value, with an extra "h" for center, e.g.
            // "aligncenterh".
            alignButtons[i] = new JToggleButton(Resource.getIcon(new StringBuffer("align").append(aligns[i]).append(aligns[i].equals("center") ? "h" : "").toString()));
            alignButtons[i].setToolTipText(Messages.get(new StringBuffer("doc.Align").append(alignTexts[i]).toString()));
            alignButtons[i].setName(aligns[i]);
            alignButtons[i].addActionListener(el);
            // The ButtonGroup keeps at most one alignment pressed.
            alignGroup.add(alignButtons[i]);
            this.add(alignButtons[i]);
        }
        
        ToolBarUtil.addSeparator(this);

        lineSpacingSlider = new LabeledSlider(Messages.get("doc.ParaLinespace"), "linespace", 0, 80, 2, 10);
        // The slider name is the attribute key that stateChanged passes to apply.
        lineSpacingSlider.slider.setName("lineSpacing");
        lineSpacingSlider.slider.addChangeListener(this);
        this.add(lineSpacingSlider);

        MenuButton linespaceMenu = new MenuButton(Messages.get("doc.ParaLinespaceRate"));
        String[] rateStrings = new String[]{"1","1.25","1.5","1.75","2","2.5","3"};
        JPopupMenu pop = linespaceMenu.getPopupMenu();
        ActionListener el1 = new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // The menu item text, such as "1.5", is sent as the "RLS" value.
                apply("RLS", ((JMenuItem)e.getSource()).getText());
            }
        };
        for (int i = 0; i < rateStrings.length; i++)
        {
            JMenuItem item = new JMenuItem(rateStrings[i]);
            item.addActionListener(el1);
            pop.add(item);
        }
        this.add(linespaceMenu);

        indentLeftSlider = new LabeledSlider(Messages.get("doc.ParaIndentLeft"), "indent", -100, 400, 10, 100);
        indentLeftSlider.slider.setName("indentLeft");
        indentLeftSlider.slider.addChangeListener(this);
        indentFirstButton = new JToggleButton(Resource.getIcon("tab"));
        indentFirstButton.setToolTipText(Messages.get("doc.ParaIndentFirst"));
        // Makes the button square by setting its width to its preferred height.
        indentFirstButton.setPreferredSize(new Dimension(indentFirstButton.getPreferredSize().height,
                indentFirstButton.getPreferredSize().height));
        indentFirstButton.addActionListener(new ActionListener()
        {
            // Set indentFirst
            public void actionPerformed(ActionEvent e)
            {
                // Toggling sets the paragraph prefix to the "{t}" marker or clears it, using the
                // same prefix attribute as the prefix menu.
                apply("prefix", indentFirstButton.isSelected() ? "{t}" : "");
            }
        });
        indentLeftSlider.panel.add(indentFirstButton, "West");
        this.add(indentLeftSlider);

        indentRightSlider = new LabeledSlider(Messages.get("doc.ParaIndentRight"), "indent2", -100, 400, 10, 100);
        indentRightSlider.slider.setName("indentRight");
        indentRightSlider.slider.addChangeListener(this);
        this.add(indentRightSlider);

        prefixMenu = new MenuButton(Messages.get("doc.ParaPrefix"), "prefix");
        // The menu's name stores the prefix in use; it starts empty and is replaced by
        // restoreState and after each choice.
        prefixMenu.setName("");
        JPopupMenu prefix = prefixMenu.getPopupMenu();
        prefix.setLayout(new GridLayout(7, 4));
        ActionListener l1 = new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Special buttons are told apart by their tooltip text, and any other button is a
                // bullet symbol whose label becomes the prefix; each cancel path returns before
                // apply, leaving the prefix unchanged.
                prefixMenu.menu.setVisible(false);
                JButton button = (JButton)e.getSource();
                String prefix = button.getText();
                if (Messages.get("doc.PrefixImg").equals(button.getToolTipText()))
                {
                    String path = app.chooseImage();
                    if (path == null) return;
                    prefix = new StringBuffer("img:").append(path).toString();
                }
                else if (Messages.get("doc.PrefixShape").equals(button.getToolTipText()))
                {
                    String shape = app.chooseShape("");
                    if (shape == null) return;
                    prefix = new StringBuffer("shape:").append(shape).toString();
                }
                else if (Messages.get("doc.PrefixEdit").equals(button.getToolTipText()))
                {
                    // The edit button converts the current prefix into editor text: an "img:" path
                    // becomes an image element, a "shape:" path becomes a 100 by 100 black shape
                    // without border, plain text becomes a Block, and a prefix starting with "<"
                    // is loaded as it is.
                    ValueEditor editor = new ValueEditor(app);
                    String prefix2 = prefixMenu.getName();
                    if (prefix2.startsWith("img:"))
                    {
                        ImageElement image = new ImageElement(new DocumentContext());
                        image.src = prefix2.substring("img:".length());
                        // The image is laid out once in autosize mode before it is switched to
                        // normal sizing for conversion.
                        image.sizeMode = "autosize";
                        image.layout();
                        image.sizeMode = "normal";
                        prefix2 = Converter.toText(image);
                    }
                    else if (prefix2.startsWith("shape:"))
                    {
                        PathShape shape = new PathShape(new DocumentContext());
                        shape.path = prefix2.substring("shape:".length());
                        shape.width = 100;
                        shape.height = 100;
                        shape.background = Color.black;
                        shape.borderColor = null;
                        prefix2 = Converter.toText(shape);
                    }
                    else if (! prefix2.startsWith("<"))
                    {
                        Block block = new Block(new DocumentContext());
                        block.text = prefix2;
                        prefix2 = Converter.toText(block);
                    }
                    editor.load(prefix2);
                    editor.refresh();
                    if (! editor.confirmed) return;  // 已取消
                    prefix = editor.getContentText();
                }
                else if (Messages.get("swing.Text").equals(button.getToolTipText()))
                {
                    // The prompt starts with the current prefix, and null means the dialog was
                    // cancelled.
                    prefix = Dialogs.prompt(app, Messages.get("swing.Text"), prefixMenu.getName());
                    if (prefix == null) return;
                }
                else if (Messages.get("doc.PrefixIndent").equals(button.getToolTipText()))
                {
                    prefix = "{t}";
                }
                else if (Messages.get("swing.Clear").equals(button.getToolTipText()))
                {
                    prefix = "";
                }
                apply("prefix", prefix);
                // Stored so that the text and edit buttons start from this prefix next time.
                prefixMenu.setName(prefix);
            }
        };
        // Adds bullet symbols from index 1 up to the second-to-last entry, so the first and last
        // entries get no button.
        for (int i = 1; i < FilterFactory.bulletSymbols.length - 1; i++)
        {
            JButton button = new JButton(FilterFactory.bulletSymbols[i]);
            button.addActionListener(l1);
            prefix.add(button);
        }

        JButton indentButton = new JButton(Resource.getIcon("tab"));
        indentButton.setToolTipText(Messages.get("doc.PrefixIndent"));
        indentButton.addActionListener(l1);
        prefix.add(indentButton);

        JButton textButton = new JButton(Resource.getIcon("three"));
        textButton.setToolTipText(Messages.get("swing.Text"));
        textButton.addActionListener(l1);
        prefix.add(textButton);

        JButton pathButton = new JButton(Resource.getIcon("path2"));
        pathButton.setToolTipText(Messages.get("doc.PrefixShape"));
        pathButton.addActionListener(l1);
        prefix.add(pathButton);

        JButton imgButton = new JButton(Resource.getIcon("img"));
        imgButton.setToolTipText(Messages.get("doc.PrefixImg"));
        imgButton.addActionListener(l1);
        prefix.add(imgButton);

        JButton edit = new JButton(Resource.getIcon("edit"));
        edit.setToolTipText(Messages.get("doc.PrefixEdit"));
        edit.addActionListener(l1);
        prefix.add(edit);

        JButton clear = new JButton(Resource.getIcon("clear"));
        clear.setToolTipText(Messages.get("swing.Clear"));
        clear.addActionListener(l1);
        prefix.add(clear);

        this.add(prefixMenu);

        backColorButton = new ColorButton("backColor", Messages.get("doc.ParaBackColor"), "cparab", null);
        // Routes color changes to stateChanged, which uses the button's name as the attribute key.
        backColorButton.changeListener = this;
        this.add(backColorButton);
        JButton button = new JButton(Resource.getIcon("cparab&img"));
        button.setToolTipText(Messages.get("doc.ParaBackImg"));
        button.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                String path = app.chooseImage();
                // A cancelled chooser returns null and sets nothing.
                if (path != null)
                    apply(":backImg", path);
            }
        });
        backColorButton.extraButton = button;

        breakPageButton = new JToggleButton(Resource.getIcon("bp"));
        breakPageButton.setToolTipText(Messages.get("doc.ParaBreakPage"));
        breakPageButton.addActionListener(new ActionListener()
        {
            // Set breakPage
            public void actionPerformed(ActionEvent e)
            {
                // Sends "true" or "false" as text.
                apply("breakPage", String.valueOf(breakPageButton.isSelected()));
            }
        });
        this.add(breakPageButton);

        ToolBarUtil.addSeparator(this);

        JButton paraButton = new JButton(Resource.getIcon("p"));
        paraButton.setToolTipText(Messages.get("doc.ParaAttribute"));
        paraButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                paragraphAttribute();
            }
        });
        this.add(paraButton);
        
        JButton textAttrButton = new JButton(Resource.getIcon("t"));
        textAttrButton.setToolTipText(Messages.get("doc.TextAttribute"));
        textAttrButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                textAttribute();
            }
        });
        this.add(textAttrButton);
    }

    /**
     * Both attribute buttons open the same app.editAttributes dialog; because these methods are
     * protected, a subclass can give either button its own action.
     */
    protected void textAttribute() {
        app.editAttributes();
    }

    protected void paragraphAttribute() {
        app.editAttributes();
    }

    public void stateChanged(ChangeEvent e)
    {   // Called by the color button and the sliders
        if(e.getSource() instanceof ColorButton)
        {
            ColorButton button = (ColorButton)e.getSource();
            apply(button.getName(), button.getColor());
        }
        else if(e.getSource() instanceof JSlider)
        {
            JSlider slider = (JSlider)e.getSource();
            // During a drag, the three named sliders skip updates when the selection is an enabled
            // DocumentView wider than 100, and the value is applied once the drag ends and
            // getValueIsAdjusting turns false. Other selections, narrower ones and any other
            // slider apply on every change.
            if (slider.getValueIsAdjusting()
                && (slider.getName().equals("indentLeft")
                    || slider.getName().equals("indentRight")
                    || slider.getName().equals("lineSpacing"))
                && app.getSelection() instanceof DocumentView
                && app.getSelection().isEnabled()
                && app.getSelection().getRect().width > 100)
            {   // Allow drag dynamic changing for small width
                return;
            }
            apply(slider.getName(), String.valueOf(slider.getValue()));
        }
    }

    protected void apply(String attribute, Object value)
    {
        // Every control change passes through here, so raising updating silences all of them at
        // once.
        if (! updating)
        {
            app.getSelection().setAttribute(attribute, value);
            app.refresh();
        }
    }

    /**
     * 将段落属性显示到界面
     */
    public void restoreState(PageRow row)
    {
        updating = true;	// 屏蔽变更侦听
        headingCombo.setSelectedIndex(row.element.headingLevel);
        lineSpacingSlider.setValue(row.getLineSpacing());
        indentLeftSlider.setValue(row.getIndentLeft());
        indentRightSlider.setValue(row.getIndentRight());
        // If no button name equals row.getAlign(), the button pressed before stays pressed.
        for (int i = 0; i < alignButtons.length; i++)
        {   // 设置按钮按下状态
            if (alignButtons[i].getName().equals(row.getAlign()))
            {
                alignButtons[i].setSelected(true);
                break;
            }
        }
        breakPageButton.setSelected(row.isBreakPage());
        // The prefix is also shown on the indent toggle, which is pressed only when the prefix is
        // exactly "{t}".
        prefixMenu.setName(row.element.prefix);
        indentFirstButton.setSelected(row.element.prefix.equals("{t}"));
        backColorButton.setText(ColorUtil.toHex(row.element.background));
        lastStyle = row.element.getAttribute("style"); // Remember known style
        updating = false;
    }

    /**
     * 界面属性数值回写到段落
     */

    public void captureState(PageRow row)
    {
        // 行距
        row.setLineSpacing(lineSpacingSlider.slider.getValue());
        // 缩进
        row.setIndentLeft(indentLeftSlider.slider.getValue());
        row.setIndentRight(indentRightSlider.slider.getValue());
        // 对齐
        for (int i = 0; i < alignButtons.length; i++)
        {   // 设置按钮按下状态
            // Takes the first pressed button; if none is pressed, the row's alignment is left
            // unchanged.
            if (alignButtons[i].isSelected())
            {
                alignButtons[i].setSelected(true);
                row.setAlign(alignButtons[i].getName());
                break;
            }
        }
        row.element.headingLevel = headingCombo.getSelectedIndex();
        row.element.prefix = prefixMenu.getName();
        // The color text from the button is parsed with null passed as the fallback value.
        row.element.background = ColorUtil.parseColor(backColorButton.getColor(), null);
        // Writes back the style remembered by restoreState, not a value read from the controls.
        row.element.setAttribute("style", lastStyle);
    }

    /**
     * 当前左缩进
     */

    public int getIndentLeft() {
        return indentLeftSlider.slider.getValue();
    }
}
