/*
 * Builds and edits one conditional attribute expression of the form
 * {%decode(name,val,attVal,...)%} for the current selection. The constructor reads the selection
 * once: it picks which attribute keys the combo offers and loads any decode expression already
 * stored in the element into the name field and the value table. Changing the attribute combo
 * swaps the value column's renderer and editor to suit that key. The value column is therefore
 * only ready after the table exists and a first item is selected. onOk turns the name and the
 * table rows back into one expression string and hands it to the setter that matches the chosen
 * key.
 */
package com.report.doc;

import com.hg.swing.ColorChooser;
import com.hg.swing.PropertyItem;
import com.hg.swing.PropertyPanel;
import com.hg.swing.IconItem;
import com.hg.swing.IconItemRenderer;
import com.hg.swing.RowTableModel;
import com.hg.swing.ComboBox;
import com.hg.swing.ValueItem;
import com.hg.util.ColorUtil;
import com.hg.util.MapUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class AttributeDialog
  extends BaseDialog
{
  private static final int ROW_SIZE = 24;

  private JTable table;
  private RowTableModel model;

  /**
   * attKeys, iconNames and attLabels are parallel arrays. The constructor reads all three with the
   * same index, so an entry added to one must be added to the others at the same position.
   */
  private String[] attKeys = new String[] {"fillColor", "fillImg", "color", "prefix", "pbackColor", "pbackImg", "fontColor", "backColor", "backImg", "text", "visible", "filter"};
  private String[] iconNames = new String[] {"cfill", "cfill&img", "cline", "prefix", "cparab", "cparab&img", "cfont", "cfontb", "cfontb&img", "txt", "rectangle", "filter"};
  private String[] attLabels = new String[] {com.hg.util.Messages.get("doc.a.FillColor"), com.hg.util.Messages.get("doc.a.FillImg"), com.hg.util.Messages.get("doc.a.Color"), com.hg.util.Messages.get("doc.ParaPrefix"), com.hg.util.Messages.get("doc.ParaBackColor"), com.hg.util.Messages.get("doc.ParaBackImg"), com.hg.util.Messages.get("doc.FontColor"), com.hg.util.Messages.get("doc.FontBackColor"), com.hg.util.Messages.get("doc.FontBackImg"), com.hg.util.Messages.get("swing.Text"), com.hg.util.Messages.get("doc.a.Visible"), com.hg.util.Messages.get("doc.Filter")};

  private Application app;
  private PropertyPanel form;

  public AttributeDialog(Application app)
  {
    super(app);
    this.app = app;
    setTitle(com.hg.util.Messages.get("doc.IfAtt"));

    // The selection is read once here. It decides the type-specific combo items and which stored
    // expression gets loaded.
    SheetHost target = this.app.getSelection();
    JPanel top = new JPanel(new BorderLayout());
    ComboBox combo = new ComboBox();
    combo.setRenderer(new IconItemRenderer());
    // Type-specific items are added before the common keys. For those targets, index 0 (selected
    // later) is "src", "path" or "value" instead of "fillColor".
    if (target instanceof ImageWatermark)
      combo.addItem(new IconItem("src", com.hg.util.Messages.get("doc.CompImage"), com.hg.swing.Resource.getIcon("img")));
    if (target instanceof PathDialog)
      combo.addItem(new IconItem("path", com.hg.util.Messages.get("doc.CompPath"), com.hg.swing.Resource.getIcon("path")));
    if ((target instanceof BarcodePage))
      combo.addItem(new IconItem("value", com.hg.util.Messages.get("doc.a.Value"), com.hg.swing.Resource.getIcon("text")));
    for (int i = 0; i < this.attKeys.length; i++) {
      combo.addItem(new IconItem(this.attKeys[i], this.attLabels[i], com.hg.swing.Resource.getIcon(this.iconNames[i])));
    }
    // Reads the key through the form rather than the combo, and touches table column 1. Both the
    // form and the table must exist before the first selection fires this.
    combo.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e) {
        String attKey = AttributeDialog.this.form.getValue("att");
        JComponent field;
        if ((attKey.equals("fillImg")) || (attKey.equals("strokeImg")) || (attKey.equals("prefix")) || (attKey.equals("src")) || (attKey.equals("backImg")) || (attKey.equals("pbackImg")))

          field = new ImageChooser(AttributeDialog.this.app);
        else if (attKey.equals("visible")) {
          ComboBox visibleCombo = new ComboBox();
          visibleCombo.addItem(new ValueItem("true", com.hg.util.Messages.get("doc.a.Visible")));
          visibleCombo.addItem(new ValueItem("false", com.hg.util.Messages.get("doc.a.Hidden")));
          field = visibleCombo;
        }
        else if (attKey.equals("path")) {
          field = new ShapeToolBar(AttributeDialog.this.app);
        }
        else if (attKey.equals("filter")) {
          field = FilterFactory.createFilterCombo();
        }
        else {
          // Any other key containing "color" in any case, such as "fillColor" or "pbackColor",
          // gets a color chooser starting at black. The rest, such as "text" or "value", get a
          // text area.
          if (attKey.toLowerCase().indexOf("color") >= 0)
            field = new ColorChooser(Color.BLACK);
          else {
            field = new com.hg.swing.TextArea();
          }
        }
        TableColumn column = AttributeDialog.this.table.getColumnModel().getColumn(1);
        // Renderer and editor are replaced together so cells display and edit in the same form.
        // Values already in the rows are kept as stored strings.
        column.setCellRenderer(new ValueRenderer(attKey));
        column.setCellEditor(new CheckBoxCellEditor(new PropertyItem("", "", field)));
      }
    });
    this.form = new PropertyPanel();
    com.hg.swing.TextArea name = new com.hg.swing.TextArea();
    name.addKeyListener(KeyListeners.create(app));
    this.form.addProperty(new PropertyItem("name", com.hg.util.Messages.get("doc.Variable"), name));
    this.form.addProperty(new PropertyItem("att", com.hg.util.Messages.get("doc.Attribute"), combo));
    this.form.build();
    getContentPane().add(top, "North");

    JToolBar bar = new JToolBar(com.hg.util.Messages.get("swing.ToolBar"));
    bar.setRollover(true);

    JButton btn = new JButton(com.hg.swing.Resource.getIcon("appendRow"));
    btn.setToolTipText(com.hg.util.Messages.get("swing.Add"));
    btn.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e) {
        AttributeDialog.this.addRow();
      }
    });
    bar.add(btn);

    btn = new JButton(com.hg.swing.Resource.getIcon("addRow"));
    btn.setToolTipText(com.hg.util.Messages.get("swing.Insert"));
    btn.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e) {
        AttributeDialog.this.insertRow();
      }
    });
    bar.add(btn);

    btn = new JButton(com.hg.swing.Resource.getIcon("delRow"));
    btn.setToolTipText(com.hg.util.Messages.get("swing.Delete"));
    btn.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e) {
        AttributeDialog.this.deleteRow();
      }
    });
    bar.add(btn);

    JPanel tp = new JPanel(new BorderLayout());
    List rows = new ArrayList();
    rows.add(new HashMap());
    // Rows are maps keyed "val" and "attVal". loadFromText and onOk use the same keys, and the
    // table starts with one empty row.
    this.model = new RowTableModel(new String[] { "val", "attVal" }, new String[] { com.hg.util.Messages.get("doc.VariableValue"), com.hg.util.Messages.get("doc.AttValue") }, null, rows);

    this.table = new JTable(this.model);
    // 24 pixels matches the size image and path thumbnails are scaled to in ValueRenderer.
    this.table.setRowHeight(24);
    com.hg.swing.TextArea val = new com.hg.swing.TextArea();
    val.setToolTipText(com.hg.util.Messages.get("doc.RangeTip"));
    val.addKeyListener(KeyListeners.create(app));
    this.table.getColumnModel().getColumn(0).setCellEditor(new CheckBoxCellEditor(new PropertyItem("", "", val)));

    tp.add(bar, "North");
    tp.add(new JScrollPane(this.table), "Center");
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(this.form, "North");
    panel.add(tp, "Center");
    panel.add(super.createButtonPanel(), "South");
    panel.setBorder(BorderFactory.createEmptyBorder(4, 4, 0, 4));
    getContentPane().add(panel, "Center");

    setSize(260, 380);
    // Selecting the first item runs the combo listener and installs the column 1 editor. It has to
    // come after the table is built.
    combo.setSelectedIndex(0);
    centerWindow();

    // For these four element types, a decode expression found in their own attribute is loaded and
    // the constructor stops here, skipping the generic scan below. A target without one falls
    // through to it.
    if ((target instanceof ImageWatermark)) {
      if (((ImageWatermark)target).element.getAttribute("src").startsWith("{%decode(")) {
        loadFromText(((ImageWatermark)target).element.getAttribute("src"));
        return;
      }
    }
    else if ((target instanceof PathDialog)) {
      if (((PathDialog)target).element.getAttribute("path").startsWith("{%decode(")) {
        loadFromText(((PathDialog)target).element.getAttribute("path"));
        return;
      }
    }
    else if ((target instanceof TextShape2)) {
      if (((TextShape2)target).element.getAttribute("text").startsWith("{%decode(")) {
        loadFromText(((TextShape2)target).element.getAttribute("text"));
        // "text" is not the first combo item for this type, so the attribute has to be selected
        // explicitly.
        this.form.setValue("att", "text");
        return;
      }
    }
    else if ((target instanceof BarcodePage)) {
      if (((BarcodePage)target).element.getAttribute("value").startsWith("{%decode(")) {
        loadFromText(((BarcodePage)target).element.getAttribute("value"));
        return;
      }
    }

    // A document view is wrapped in a temporary element holding a clone of its first primary
    // layer. The widget made from it supplies paragraph attributes to the generic branch, with
    // paragraph background color preselected.
    if ((target instanceof DocumentView)) {
      DocElement doc = new DocElement(target.getDocument());
      if (target.getDocument().primaryLayers.size() > 0)
        doc.children.add(((DocItem) target.getDocument().primaryLayers.get(0)).clone());
      target = Widget.create(app, doc);
      this.form.setValue("att", "pbackColor");
    }

    if (((target instanceof Widget)) || ((target instanceof ContainerNode))) {
      String content;
      DocElement e;
      // The element is the selected cell of a sheet panel with a selection, the grid committed to
      // a table for a container, or otherwise the widget's own element.
      if (((target instanceof SheetPanel)) && (((SheetPanel)target).hasSelection()))
        e = ((SheetPanel)target).getCurrentCell();
      else if ((target instanceof ContainerNode))
        e = ((ContainerNode)target).getGrid().commitToTable();
      else {
        e = (DocElement)((Widget)target).element;
      }
      if ((e instanceof ChartComponent))
        content = (String)((ChartComponent)e).getAttribute("text");
      else if ((e instanceof BarcodeData))
        content = (String)((BarcodeData)e).getAttribute("value");
      else {
        content = e.toString();
      }
      // A plain field reference gives the default name. For example, "{%price%}" has length 9, so
      // substring(2, 7) yields "price".
      if ((content.startsWith("{%")) && (content.endsWith("%}")))
        this.form.setValue("name", content.substring(2, content.length() - 2));
      // Paragraph and block values are put under the same keys the combo uses. The first block's
      // "backColor" and "backImg" overwrite element-level entries of the same name, and the "img:"
      // marker is stripped from the prefix.
      Map attMap = e.toMap();
      if ((e.children.size() > 0) && ((e.children.get(0) instanceof DocParagraph))) {
        DocParagraph p = (DocParagraph)e.children.get(0);
        String prefix = (String)p.getAttribute("prefix");
        if (prefix.startsWith("img:"))
          prefix = prefix.substring(4);
        attMap.put("prefix", prefix);
        attMap.put("pbackColor", p.getAttribute("backColor"));
        attMap.put("pbackImg", p.getAttribute("backImg"));
        if ((p.children.size() > 0) && ((p.children.get(0) instanceof Block))) {
          Block b = (Block)p.children.get(0);
          attMap.put("text", b.getAttribute("text"));
          attMap.put("fontColor", b.getAttribute("fontColor"));
          attMap.put("backColor", b.getAttribute("backColor"));
          attMap.put("backImg", b.getAttribute("backImg"));
        }
      }
      // Only the first key in attKeys order that holds a decode expression is loaded and selected.
      for (int i = 0; i < this.attKeys.length; i++) {
        if (MapUtil.getString(attMap, this.attKeys[i], "").startsWith("{%decode(")) {
          loadFromText(MapUtil.getString(attMap, this.attKeys[i], ""));
          this.form.setValue("att", this.attKeys[i]);
          break;
        }
      }
      // If no name came from the content or a loaded expression, the fallback is the name helper's
      // result, or else the element's own name. For widgets, the widget's element is used even
      // when a cell was picked.
      if (this.form.getValue("name").length() == 0) {
        DocElement named = target instanceof Widget ? ((Widget)target).element : e;
        String defaultName = NameHelper.nameOf(named);
        if (defaultName.length() == 0)
          defaultName = named.name;
        this.form.setValue("name", defaultName);
      }
    }
  }

  // Parses "{%decode(name,val,attVal,...[,default])%}" into the name field and the table rows
  private void loadFromText(String content)
  {
    // Strips "{%decode(" (9 chars) and ")%}" (3 chars). For example, "{%decode(x,1,a,b)%}" splits
    // to [x,1,a,b]: the name is x, then (1,a) becomes a row, and the leftover b becomes a default
    // row.
    String[] s = com.hg.sql.SqlParser.splitArgs(content.substring(9, content.length() - 3));
    if (s.length > 0)
      this.form.setValue("name", com.hg.sql.SqlUtil.unescape(s[0]));
    // Rows are cleared even when only a name is present. [x] alone leaves the table empty.
    this.model.rows.clear();
    int i;
    for (i = 1; i + 1 < s.length; 
      i += 2) {
      HashMap row = new HashMap();
      row.put("val", com.hg.sql.SqlUtil.unescape(s[i]));
      row.put("attVal", com.hg.sql.SqlUtil.unescape(s[(i + 1)]));
      this.model.rows.add(row);
    }
    // An odd count of arguments after the name leaves one trailing value. It becomes a row with an
    // empty "val", which onOk writes back as a lone default.
    if (i == s.length - 1) {
      HashMap row = new HashMap();
      row.put("val", "");
      row.put("attVal", com.hg.sql.SqlUtil.unescape(s[i]));
      this.model.rows.add(row);
    }
  }

  protected void onOk()
  {
    // Stops any cell edit in progress so the typed value is in the row maps before they are read.
    this.table.editCellAt(-1, -1);
    List rows = this.model.rows;
    StringBuffer buf = new StringBuffer();
    String name;
    // With no rows, the buffer stays empty and an empty string is passed to the setter below.
    if (rows.size() > 0) {
      buf.append("{%decode(");
      // A blank name returns without applying anything and leaves the dialog open.
      if (this.form.isBlank("name"))
        return;
      name = this.form.getValue("name");
      if ((name.startsWith("{%")) && (name.endsWith("%}")))
        name = name.substring(2, name.length() - 2);
      buf.append(name);

      for (int i = 0; i < rows.size(); i++) {
        HashMap row = (HashMap)rows.get(i);
        buf.append(",");
        name = MapUtil.getString(row, "val", "");
        // A last row with an empty "val" is written as a single default value, mirroring
        // loadFromText. Rows (1,a) and ("",b) with name x give "{%decode(x,1,a,b)%}". An empty
        // "val" in any other row is still written as a pair.
        if ((i == rows.size() - 1) && (name.length() == 0)) {
          buf.append(com.hg.sql.SqlUtil.escape(MapUtil.getString(row, "attVal", "")));
        }
        else {
          buf.append(com.hg.sql.SqlUtil.escape(name));
          buf.append(",");
          buf.append(com.hg.sql.SqlUtil.escape(MapUtil.getString(row, "attVal", "")));
        }
      }
      buf.append(")%}");
    }

    // The selection is fetched again here, not the temporary widget the constructor may have built
    // for a document view.
    SheetHost target = this.app.getSelection();
    String att = this.form.getValue("att");
    if ((att.equals("fontColor")) || (att.equals("backColor"))) {
      target.setTextStyle(":" + att, buf.toString());
    }
    else {
      if (att.equals("prefix")) {
        // The "img:" marker is added back, matching the strip done when loading the prefix.
        target.setAttribute(att, new StringBuffer("img:").append(buf.toString()).toString());
      }
      else if ((att.equals("pbackColor")) || (att.equals("pbackImg"))) {
        // Drops the leading "p", so "pbackColor" is sent as ":backColor" at paragraph level.
        target.setParagraphStyle(":" + att.substring(1), buf.toString());
      }
      else if (att.equals("text")) {
        if ((target instanceof TextShape2))
          ((TextShape2)target).setAttribute("text", buf.toString()); else
          target.setText(buf.toString());
      }
      else {
        // Any key not handled above, including colors, images, "visible", "filter", "src", "path"
        // and "value", goes to the box style setter. Only this branch refreshes the application.
        target.setBoxStyle(":" + att, buf.toString());
        this.app.refresh();
      }
    }
    setVisible(false);
  }

  protected void insertRow()
  {
    // The new empty row goes at the selected index, or at 0 with no selection, pushing the
    // selected row down.
    int row = this.table.getSelectedRow();
    if (row < 0)
      row = 0;
    this.model.rows.add(row, new HashMap());

    if (this.model.rows.size() > 1) {
      // Keeps the previously selected row selected at its new index. This is skipped when the new
      // row is the only one, since row + 1 would not exist.
      this.table.setRowSelectionInterval(row + 1, row + 1);
    }

    // The rows list is changed directly, so the view is refreshed with updateUI.
    this.table.updateUI();
  }

  protected void deleteRow()
  {
    int[] selected = this.table.getSelectedRows();

    // Removes the selected rows from the last up, so each removal leaves the indexes before it
    // in place.
    for (int i = selected.length - 1; i >= 0; i--) {
      if (this.model.rows.size() > 0) {
        this.model.rows.remove(selected[i]);
      }
    }

    // After deleting, the selection moves to the first row if any rows remain.
    if (this.model.rows.size() > 0) {
      this.table.setRowSelectionInterval(0, 0);
    }

    this.table.updateUI();
  }

  protected void addRow() {
    if (this.model.rows.size() == 0)
      this.model.rows.add(new HashMap());
    else {
      // Inserts just below the selected row. With no selection, getSelectedRow gives -1, so the
      // new row goes to the top.
      this.model.rows.add(this.table.getSelectedRow() + 1, new HashMap());
    }

    this.table.updateUI();
  }

  /**
   * Value-to-label map shared by all dialogs. The first renderer created for "filter" fills it
   * from the filter combo, and later ones reuse it.
   */
  private static HashMap filterLabels = null;

  /**
   * Draws a column 1 cell for the attribute key chosen in the combo. It shows an image thumbnail,
   * a visible or hidden word, a filter label, plain text, a path preview, or a color swatch.
   */
  class ValueRenderer implements TableCellRenderer {
    private String attKey;

    public ValueRenderer(String attKey) {
      this.attKey = attKey;
      if ((this.attKey.equals("filter")) && (AttributeDialog.filterLabels == null)) {
        AttributeDialog.filterLabels = new HashMap();
        ComboBox filterCombo = FilterFactory.createFilterCombo();
        for (int i = 0; i < filterCombo.getItemCount(); i++) {
          ValueItem item = (ValueItem)filterCombo.getItemAt(i);
          AttributeDialog.filterLabels.put(item.value, item.label);
        }
      }
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
      JLabel label = new JLabel();
      if ((this.attKey.equals("fillImg")) || (this.attKey.equals("strokeImg")) || (this.attKey.equals("prefix")) || (this.attKey.equals("src")) || (this.attKey.equals("backImg")) || (this.attKey.equals("pbackImg")))
      {
        // The cell text is resolved as an image source. No icon is set when it resolves to
        // nothing.
        BufferedImage img = GraphicsUtil.resolveImage(null, String.valueOf(value));
        if (img != null)
          label.setIcon(new ImageIcon(GraphicsUtil.scaleToFit(img, 24)));
      }
      else if (this.attKey.equals("visible")) {
        // Any value other than the exact string "false", including an empty cell, shows as
        // visible.
        label.setText("false".equals(value) ? com.hg.util.Messages.get("doc.a.Hidden") : com.hg.util.Messages
          .get("doc.a.Visible"));
      }
      else if (this.attKey.equals("filter")) {
        label.setText(String.valueOf(AttributeDialog.filterLabels.get(value)));
      }
      else if (this.attKey.equals("text")) {
        label.setText(com.hg.util.TextUtils.toStringOrEmpty(value));
      }
      else if (this.attKey.equals("path")) {
        label.setIcon(new ImageIcon(GraphicsUtil.renderShape(ShapeConverter.parse(String.valueOf(value)), 24)));
      }
      else {
        label.setOpaque(true);
        // An empty or unparsable color value shows as a white swatch.
        label.setBackground(ColorUtil.parseColor(String.valueOf(value), Color.WHITE));
      }
      return label;
    }
  }
}
