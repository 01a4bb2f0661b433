/*
 * Builds a modal form dialog from a list of TreeItem descriptions, choosing one editor component
 * per item by its type string and wrapping each in a PropertyItem added to the base dialog's item
 * list. The constructor runs buildForm at once, so the items list must be set first. After
 * construction, getValues and setValues read and write the editors by item name through the
 * inherited getItemValue and setItemValue.
 */
package com.report.doc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;

import com.hg.jpd.DatePicker;
import com.hg.swing.ChoiceField;
import com.hg.swing.ColorChooser;
import com.hg.swing.FilePicker;
import com.hg.swing.PropertyItem;
import com.hg.swing.edit.text.TextEditor;
import com.hg.swing.TextArea;
import com.hg.util.Messages;
import com.hg.util.MapUtil;

/**
 * 表单对话框
 */
public class FormDialog extends BaseDialog implements XSelectable
{
  /**
   * List of TreeItem objects; its order sets the row order and the order getValues and setValues
   * walk.
   */
  public ArrayList items = null;
  private JPanel contentPanel = null; 
  private Application owner = null;
  
  public FormDialog(ArrayList items, Application owner)
  {
    super(owner);
    setTitle(Messages.get("doc.Run"));
    this.items = items;
    this.owner = owner;
    buildForm();
    setModal(true);
  }

  public JPanel getContentPanel()
  {
    return contentPanel;
  }

  public void buildForm()
  {
    // Sums the editor heights so the window can be sized to its content.
    int h = 0;
    for(int i = 0; i < items.size(); i++)
    {
      TreeItem item = (TreeItem) items.get(i);
      JComponent c = null;
      if(item.type.equals("textarea"))
        c = new TextEditor();
      else if(item.type.equals("list") || item.type.equals("radio") || item.type.equals("combo") || item.type.equals("select") || item.type.equals("check"))
      {
        // 1 组合框, 2 单选, 3 复选, 4 列表
        int cType = 1;
        // Maps the type to a ChoiceField mode: check gives 3, radio 2, select or list 4, and combo
        // keeps the default 1.
        if(item.type.equals("check"))
          cType = 3;
        else if(item.type.equals("radio"))
          cType = 2;
        else if(item.type.equals("select") || item.type.equals("list"))
          cType = 4;
        c = new ChoiceField(cType, item.options);
      }
      else if(item.type.equals("password"))
        c = new JPasswordField();
      else if(item.type.equals("hidden"))
      {
        // A hidden item still gets a TextArea so it can hold a value, but it is not shown and adds
        // nothing to the height.
        c = new TextArea();
        c.setVisible(false);
      }
      else if(item.type.equals("file"))
        c = new FilePicker(JFileChooser.OPEN_DIALOG);
      else if(item.type.equals("image"))
        c = new ImageChooser(owner);
      else if(item.type.equals("color"))
        c = new ColorChooser(Color.BLACK);
      else if(item.type.equals("font"))
      {
        c = new FontChooser();
        ((FontChooser) c).setPreviewDoc(owner.getDocument());
      }
      else if(item.type.equals("date"))
        c = new DatePicker();
      else if(item.type.equals("data"))
        c = new RowSetEditButton(this);
      else if(item.type.equals("xdata"))
        c = new OpenButton(owner);
      else if(item.type.equals("shape"))
        c = new ShapeToolBar(owner);
      else if(item.type.equals("xdoc"))
        c = new OpenAction(owner);
      else if(item.type.equals("xselect"))
        c = new SelectAction(this, item.options, item.name);
      else
        c = new TextArea();
      // The PropertyItem pairs the editor with the item's name, label and tip.
      PropertyItem ff = new PropertyItem(item.name, item.getLabel(), c, item.tip);
      if(item.type.equals("textarea") || item.type.equals("xdoc"))
      {
        // Multi-line editors get a fixed 80 px editor height inside a 100 px row.
        c.setPreferredSize(new Dimension(0, 80));
        h += 80;
        ff.height = 100;
      }
      else if(!item.type.equals("hidden"))
      {
        h += c.getPreferredSize().height;
        // Keeps the editor's own preferred height but sets its preferred width to 0.
        c.setPreferredSize(new Dimension(0, c.getPreferredSize().height));
      }
      ff.setValue(item.value);
      // super.items is the base dialog's PropertyItem list, separate from this class's items
      // field; rows are added in item order.
      super.items.add(ff);
    }
    contentPanel = createItemPanel();
    getContentPane().add(new JScrollPane(contentPanel), BorderLayout.CENTER);
    getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
    // Adds 100 px on top of the editors and caps the total at 500, so two text areas give 80 + 80
    // + 100 = 260.
    h += 100;
    if(h > 500)
      h = 500;
    setSize(400, h);
    centerWindow();
  }
  
  //获取值
  public HashMap getValues()
  {
    HashMap dv = new HashMap();
    TreeItem item = null;
    for(int i = 0; i < items.size(); i++)
    {
      item = (TreeItem) items.get(i);
      // Values are keyed by item name, so a later item with a duplicate name overwrites the
      // earlier entry.
      dv.put(item.name, getItemValue(item.name));
    }
    return dv;
  }

  public void setValues(HashMap dv)
  {
    TreeItem item = null;
    for(int i = 0; i < items.size(); i++)
    {
      item = (TreeItem) items.get(i);
      // Each editor's current value is passed as the fallback to MapUtil.getString for the item's
      // name.
      setItemValue(item.name, MapUtil.getString(dv, item.name, getItemValue(item.name)));
    }
  }
}
