/*
 * Shows a scrollable list in a popup and writes the chosen entry into a target component, either a
 * SheetHost or a Swing text component. showItems or showItemsWithWidth stores the target, loads
 * the list, selects the first row and gives the list focus; mouse clicks or Enter then call
 * commit, which inserts or replaces text according to mode, hides the popup, refocuses the target
 * and calls the afterSelect hook that subclasses override. Escape closes the popup without
 * changing the target.
 */
package com.report.doc;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;

/**
 * 列表式的popup，供用户从列表中选一项填入到文本编辑框
 */
public class CompletionPopup extends JPopupMenu
{
    /**
     * Insert puts the value at the caret; replace swaps the target's whole content for the value.
     */
    public static final int MODE_INSERT = 0;
    public static final int MODE_REPLACE = 1;

    /**
     * Public and read by subclasses; commit checks it each time, so it can be changed between
     * popups.
     */
    public int mode = MODE_INSERT;

    public void setMode(int mode)
    {
        this.mode = mode;
    }

    private JList list;
    private JPanel panel = new JPanel(new BorderLayout());
    /**
     * Set by setItems; commit and the Escape key both call requestFocus on it, so a popup must be
     * shown through showItems before the list can be used.
     */
    private Component target; // 输入框目标

    public CompletionPopup()
    {
        super();
        this.list = new JList<>();
        // Gives the list the popup's background colour so it does not stand out as a separate
        // white box.
        this.list.setBackground(getBackground());
        // Horizontal scrolling is turned off, so long entries are cut at the popup's width rather
        // than scrolled.
        JScrollPane scroll = new JScrollPane(this.list, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        this.panel.add(scroll, BorderLayout.CENTER);
        this.add(this.panel);

        this.list.addMouseListener(new MouseListener()
        {
            public void mouseClicked(MouseEvent ev)
            {
                // Commits on any click, so one click both selects the row under the pointer and
                // inserts it.
                commit();
            }

            public void mousePressed(MouseEvent ev)
            {
            }

            public void mouseReleased(MouseEvent ev)
            {
            }

            public void mouseEntered(MouseEvent ev)
            {
            }

            public void mouseExited(MouseEvent ev)
            {
            }
        });

        this.list.addMouseMotionListener(new MouseMotionListener()
        {
            public void mouseDragged(MouseEvent ev)
            {
            }

            public void mouseMoved(MouseEvent ev)
            {
                Point p = ev.getPoint();
                Rectangle bounds = new Rectangle();
                // Only pointer positions inside the visible part of the list are followed, so a
                // position past the end of the list does not change the selection.
                list.computeVisibleRect(bounds);
                if (bounds.contains(p))
                {
                    int index = list.locationToIndex(p);
                    // locationToIndex can return the nearest row or -1, so the index is
                    // bounds-checked before it is used.
                    if (index >= 0 && index < list.getModel().getSize())
                    {
                        // Skips setting a selection that is already in place, so moving within one
                        // row fires no extra selection events.
                        if (list.getSelectedIndex() != index)
                        {
                            list.setSelectedIndex(index);
                        }
                    }
                }
            }

        });

        this.list.addKeyListener(new KeyListener()
        {
            public void keyTyped(KeyEvent ev)
            {
                if (ev.getKeyChar() == '\n')
                {
                    commit();
                }
                else if (ev.getKeyChar() == '\033')
                {
                    CompletionPopup.this.setVisible(false);
                    target.requestFocus();
                }
                else
                {
                    // For any other key the current selection is scrolled into view, so keyboard
                    // navigation cannot move it off-screen.
                    int selectedIndex = list.getSelectedIndex();
                    if (selectedIndex >= 0)
                    {
                        Rectangle cellBounds = list.getCellBounds(selectedIndex, selectedIndex);
                        list.scrollRectToVisible(cellBounds);
                    }
                }
            }

            public void keyPressed(KeyEvent ev)
            {
            }

            public void keyReleased(KeyEvent ev)
            {
            }
        });
    }

    protected void commit()
    {
        if (this.list.getSelectedValue() != null)
        {
            String value = this.list.getSelectedValue().toString();
            // Entries of the form "value\n description" are cut at the first newline; since the
            // test is > 0, an entry that begins with a newline is kept whole.
            if (value.indexOf("\n") > 0)
            {
                value = value.substring(0, value.indexOf("\n"));
            }

            if (this.mode == MODE_INSERT) // 插入到光标所在处
            {
                if (this.target instanceof SheetHost)
                {
                    ((SheetHost) this.target).insertText(value);
                }
                else if (this.target instanceof javax.swing.text.JTextComponent)
                {
                    javax.swing.text.JTextComponent comp = (javax.swing.text.JTextComponent) this.target;
                    // The value is spliced in at the caret and the caret moved past it: text "ab",
                    // caret 1, value "X" gives "aXb" with the caret at 2.
                    int cursor = comp.getCaretPosition();
                    String text = comp.getText();
                    comp.setText(text.substring(0, cursor) + value + text.substring(cursor));
                    comp.setCaretPosition(cursor + value.length());
                }
            }
            else
            // MODE_REPLACE
            {
                if (this.target instanceof SheetHost)
                {
                    ((SheetHost) this.target).pasteText(value);
                }
                else if (this.target instanceof javax.swing.text.JTextComponent)
                {
                    javax.swing.text.JTextComponent comp = (javax.swing.text.JTextComponent) this.target;
                    // Replace mode on a text component discards all existing text; a SheetHost
                    // target gets the value through pasteText.
                    comp.setText(value);
                }
            }
        }
        // The popup is hidden and the target refocused even when nothing is selected, so commit
        // also works as a close.
        this.setVisible(false);
        this.target.requestFocus();
        // Runs last, after the text change and refocus, so subclasses can adjust the caret that
        // the insertion has already placed.
        afterSelect();
    }

    /**
     * Hook for subclasses; does nothing here.
     */
    protected void afterSelect()
    {

    }

    /**
     * 设置列表可选项
     * 
     * @param target
     * @param items
     */
    private void setItems(Component target, List items)
    {
        this.target = target;
        this.list.setListData(items.toArray());
        // At most 8 rows are shown at once; longer lists scroll, and shorter ones size the popup
        // to their own row count.
        int visibleRows = (items.size() > 8) ? 8 : items.size();
        this.list.setVisibleRowCount(visibleRows);
    }

    /**
     * 设置集合框的大小
     * 
     * @param popupWidth
     */
    public void setPopupWidth(int popupWidth)
    {
        // Only the width is chosen by the caller; the height comes from the list's preferred
        // viewport, which depends on the row count set in setItems.
        this.panel.setPreferredSize(new Dimension(popupWidth, this.list.getPreferredScrollableViewportSize().height));
    }

    /**
     * 显示列表供选择
     * 
     * @param target
     * @param items
     * @param x
     * @param y
     * @see setItems
     */
    public void showItems(Component target, List items, int x, int y)
    {
        this.showItemsWithWidth(target, items, x, y, 0);
    }

    /**
     * 显示列表供选择
     * 
     * @param target
     * @param items
     * @param x
     * @param y
     * @param popupWidth 集合框宽度，小于等于0用标准宽度
     * @see setItems
     */
    public void showItemsWithWidth(Component target, List items, int x, int y, int popupWidth)
    {
        this.setItems(target, items);
        if (items.size() > 0)
        {
            // The first entry is preselected so Enter commits it without any navigation.
            this.list.setSelectedIndex(0);
        }
        this.show(target, x, y);
        if (popupWidth > 0)
        {
            // When a width is given, the popup is hidden and shown again after the preferred size
            // is set, so the new width applies.
            this.setVisible(false);
            this.setPopupWidth(popupWidth);
            this.show(target, x, y);
        }
        // Moves focus to the list so the key listener receives Enter, Escape and navigation keys.
        this.list.requestFocus();
    }

}
