/*
 * Shows a read-only component library whose default document is comp.xdoc in the application
 * directory. It adds an edit button and a rename menu item to the base panel's UI. Rename updates
 * the element's name and saves the library. applyFill writes the selected entry's data as the
 * selection's fill image.
 */
package com.report.doc;

import com.hg.swing.Resource;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JMenuItem;

public class CompLibraryPanel
  extends BaseLibraryPanel
{
  /**
   * Computed once when the class loads, from the application directory.
   */
  public static String defaultPath = PathProvider.getAppDir() + "/comp.xdoc";

  protected String getDefaultPath() {
    return defaultPath;
  }

  public CompLibraryPanel(Application editor, String name) {
    super(editor, name);
  }

  public boolean isReadOnly() {
    return true;
  }

  protected void buildUi()
  {
    // The base UI must be built first, because the close bar and popup menu used below come from
    // it.
    super.buildUi();
    JButton btn;
    closeBar.add(btn = new JButton(Resource.getIcon("edit")));
    btn.setToolTipText(com.hg.util.Messages.get("swing.Edit"));
    btn.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e) {
        CompLibraryPanel.this.openSelected();
      }
    });
    JMenuItem menuItem = new JMenuItem(com.hg.swing.Resource.getIcon("edit"));
    menuItem.setText(com.hg.util.Messages.get("swing.Rename"));
    menuItem.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e) {
        CompLibraryPanel.this.rename();
      }
    });
    // Inserted at position 4 of the popup menu the base panel built.
    popupMenu.add(menuItem, 4);
  }

  protected void rename() {
    int[] sel = getSelectedIndices(true);
    if (sel.length > 0) {
      // Only the first selected entry is renamed. The prompt starts with its current label, and
      // null means the user cancelled.
      String name = com.hg.swing.Dialogs.prompt(this, com.hg.util.Messages.get("swing.Name"), labelFor(items.get(sel[0])));
      if (name != null) {
        DocElement element = (DocElement)items.get(sel[0]);
        // Blank-target entries keep their marker. "logo" becomes "__blank:logo" and an empty name
        // becomes "__blank".
        if (ImageLoader.isBlankTarget(element)) {
          element.name = (name.length() > 0 ? new StringBuffer("__blank:").append(name).toString() : "__blank");
        } else
          element.name = name;
        refreshList();
        saveDocument();
      }
    }
  }

  protected String getLibDir() {
    return "comp";
  }

  protected String getLibName() {
    return com.hg.util.Messages.get("doc.CompLib");
  }

  /**
   * With isStroke, the path gets a "#" prefix (for example "a/b" becomes "#a/b"), but it is still
   * written to "fillImg".
   */
  public void applyFill(boolean isStroke) {
    int index = getSelectedIndex(true);
    if (index >= 0) {
      String path = (String)getElementData(index);
      if (isStroke)
        path = new StringBuffer("#").append(path).toString();
      editor.getSelection().setAttribute("fillImg", path);
      editor.refresh();
      editor.finish();
    }
  }
}
