/*
 * Builds and drives the property sheet of a document designer: for the current selection it shows
 * a table of editors, loads the selected element's attributes into them, and writes each edit back
 * to the element or to the document. setTarget maps the selection to an element and picks a type
 * index through getTypeIndex. ensurePanel then builds that index's item list once, from a build
 * method that mostly ends in addNameItem or buildBaseItems. The inherited propertyItems field is
 * shared state pointed at one list at a time; createPanel, bindListeners, setValue and getItem all
 * read it, so it must be set before each of them runs. Editors report back through focusLost,
 * actionPerformed and stateChanged, which call setProperty; the updating flag mutes those calls
 * while setTarget fills the editors. With a null target, the cached document table from
 * getDocPanel is shown and edits go to the document attributes or its body layer.
 */
package com.report.doc;

import com.hg.doc.XFont;

import com.hg.swing.ButtonField;
import com.hg.swing.ChartTypes;
import com.hg.swing.ColorChooser;
import com.hg.swing.ComboBox;
import com.hg.swing.EditorField;
import com.hg.swing.GroupLabel;
import com.hg.swing.IconItem;
import com.hg.swing.IconItemRenderer;
import com.hg.swing.PropertyItem;
import com.hg.swing.PropertyPanel;
import com.hg.swing.Resource;
import com.hg.swing.ToolBarUtil;
import com.hg.swing.ValueItem;
import com.hg.util.ColorUtil;
import com.hg.util.DateUtil;
import com.hg.util.HgException;
import com.hg.util.MapUtil;
import com.hg.util.Messages;
import com.hg.util.RowSetConverter;
import com.hg.util.TextUtils;
import com.hg.xdoc.XImgFilter;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.text.JTextComponent;

/**
 * The panel registers itself as the focus, action and change listener on its own editors, so one
 * object receives every edit and routes it by the source component's name. It extends
 * PropertyPanel, from which it takes propertyItems, createPanel, getItem, getValue and setValue.
 */
public class FilterFactory extends PropertyPanel
    implements FocusListener, ChangeListener, ActionListener {
  
  /**
   * The application this panel edits for; it supplies the editor, the document, font names, the
   * image library and the modified flag.
   */
  Application designer;
  /**
   * Its visibility after setTarget also decides the toolbar's visibility, in setTarget's finally
   * block.
   */
  private JButton guideButton;
  /**
   * Kept public and checked for a parent in setTarget, which adds it and the scroll pane back to
   * mainPanel when it has none.
   */
  public JToolBar toolBar;
  /**
   * The current selection: a Widget, PageRow, RootNode or Item, or for loadData also a RowListDoc
   * or Group. Null means the document itself is being edited.
   */
  public Object target;
  /**
   * The order of these names is the type index used by getTypeIndex, ensurePanel, itemLists and
   * typePanels. Each name also forms the title key "doc.Comp" plus name.
   */
  private String[] typeNames = new String[] {
      "Para", "Text", "Line", "Arc", "Rect", "Image", "If", "For", "List",
      "Field", "While", "Chart", "CDoc", "Ext", "Cross", "GroupSet",
      "PageSet", "Group", "Table", "Cell", "SText", "Polygon", "Path", "ML", 
      "Input", "Barcode", "Dict", 
      "Switch", "Http", "Toc"
  };
  /**
   * Filled lazily by ensurePanel, one list per entry of typeNames.
   */
  private ArrayList[] itemLists = new ArrayList[typeNames.length];
  /**
   * Built panels, one per type index and aligned with typeNames; each slot stays null until
   * ensurePanel or initItems fills it.
   */
  JPanel[] typePanels = new JPanel[typeNames.length];

  /**
   * Holds the toolbar at the north and the scroll pane in the centre; setTarget swaps only the
   * scroll pane's view.
   */
  public JPanel mainPanel;
  /** 符号数组 */
  public static String[] bulletSymbols = new String[] {
 "", "\u25cf", "\u25cb", "\u25c6", "\u25c7", "\u25a0", "\u25a1",
 "\u2605", "\u2606", "\u221a", "\u25ce", "\u00a7", "\u203b",
 "{1.}", "{1}.", "{\u4e00}\u3001", "{\u58f9}\u3001", "{a}.", "{A}.",
 "{\u2170}.", "{\u2160}.", "{\u2460}.", "{\u2776}.", "{\u3220}\u3001"};
  private ComboBox bulletCombo = new ComboBox();
  /**
   * Lists the ext types for the "Ext" table (index 13), in the order FooterElement.getChartTypes()
   * returns them, with ExtTypeDef names as values. getTypeComponent and getPropertyPairs turn its
   * selected index back into a type definition, so that order matters.
   */
  private ComboBox typeCombo;
  /**
   * Points at the parameter editor of the CDoc or Http table. The build methods overwrite it, and
   * setTarget then resets it from the current list through getParamPanel.
   */
  private ParamPanel paramPanel;
  /**
   * Sits in the ext table under the "$xatts$" item; setTarget puts the selected ext type's
   * component into it.
   */
  private ContentPanel chartPanel;
  /**
   * Every FontChooser made by createFontNameField, kept so refreshFontNames can update them all.
   */
  private List fontCombos = new ArrayList();
  /**
   * The document table, built once by getDocPanel and reused for every null target.
   */
  private JPanel docPanel = null;
  /**
   * The item list behind docPanel; getDocPanel points propertyItems at it on each call.
   */
  private ArrayList docItems;
  /**
   * True while setTarget loads values; setProperty ignores calls then.
   */
  private boolean updating = false;
  /**
   * Caches one ParamPanel per ext type name, so returning to a type keeps its editors and their
   * listeners.
   */
  private Map compPanels = new HashMap();
  /**
   * Height of the table rows above the parameter or content panel; setTarget adds the panel's
   * height to it to size the scroll view.
   */
  private int headerHeight = 0;
  /**
   * The last value seen when a field gained focus or fired an action.
   */
  protected String currentValue = "";
  /**
   * Name of the field that has focus and has not yet been committed, or null.
   */
  private String focusName = null;

  /**
   * Its viewport shows either the document table or the current type's panel, replaced on each
   * setTarget.
   */
  private JScrollPane scrollPane = new JScrollPane();
  /**
   * Type index chosen by the last setTarget; setProperty uses it to pick the rename mode and to
   * reload the table, and getItem uses it for ext lookups.
   */
  int currentType = 0;

  /**
   * Only the toolbar and the empty scroll pane are laid out here; every property table is built
   * later, on first use, by ensurePanel or getDocPanel.
   */
  public FilterFactory(Application designer) {
    this.designer = designer;

    initLayout();
  }

  /**
   * Called from initLayout before the toolbar is placed in mainPanel. The guide button gets a
   * GuideAction bound to this panel; the scheme button opens a colour scheme menu.
   */
  protected void initToolBar() {
    toolBar = new JToolBar(Messages.get("doc.Property"));
    toolBar.setRollover(true);
    guideButton = new JButton(Messages.get("doc.LayoutGuide"),
                              Resource.getIcon("guide"));
    guideButton.addActionListener(new GuideAction(this, this));
    toolBar.add(guideButton);
    final JButton schemeButton = new JButton(Resource.getIcon("color"));
    schemeButton.setToolTipText(Messages.get("doc.ColorScheme"));
    schemeButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // A new menu is built on every click and shown at x 0 and y equal to the button height, so
        // it drops just below the button.
        new ColorSchemeMenu(designer).show(schemeButton, 0, schemeButton.getHeight());
      }
    });
    toolBar.add(schemeButton);
  }

  /**
   * Fills the last table slot eagerly from buildCompItems. This also creates typeCombo and
   * chartPanel. ensurePanel then skips this slot because it is no longer null.
   */
  public void initItems() {
    itemLists[itemLists.length - 1] = buildCompItems();
    // propertyItems must point at the new list before createPanel runs, since createPanel reads
    // that field to lay out the rows.
    propertyItems = itemLists[itemLists.length - 1];
    typePanels[itemLists.length - 1] =
        this.createPanel();

  }

  public void initLayout() {
    // The main panel gets a BorderLayout so the toolbar and the scroll pane can take the north and
    // centre slots.
    mainPanel = new PropertyMainPanel(this);
    mainPanel.setLayout(new BorderLayout());
    initToolBar();
    mainPanel.add(toolBar, BorderLayout.NORTH);

    // The scroll pane's border is removed.
    scrollPane.setBorder(null);
    mainPanel.add(scrollPane, BorderLayout.CENTER);

  }

  /**
   * Returns a new list holding a group header, the name editor, and then the given items. The
   * header lists "name" plus the names of items before the first GroupLabel. Slots for the items
   * from that GroupLabel on stay null. For example, [a, b, G, c] gives {"name", "a", "b", null,
   * null}. A null list gives a header with only "name".
   */
  private ArrayList addNameItem(ArrayList items) {
    // The result always has two leading items: the header at index 0 and the name editor at index
    // 1. The caller's items follow from index 2.
    ArrayList result = new ArrayList();
		// 现有项的名称放入分组标题，分组控件之后的项不计入
		String[] names;
		// The array has one slot per item plus one for "name", even when the loop stops early at a
		// GroupLabel, which leaves the later slots null.
		if (items != null) {
			names = new String[1 + items.size()];
			for (int i = 0; i < items.size(); i++) {
				if (((PropertyItem) items.get(i)).editor instanceof GroupLabel) {
					break;
				}
				names[i + 1] = ((PropertyItem) items.get(i)).name;
			}
		} else {
			names = new String[1];
		}
		names[0] = "name";
		// ensurePanel and getPropertyPairs rely on this header being at index 0 and the name
		// editor at index 1.
		result.add(createGroupItem("", names));

		// A TextArea editor, so bindListeners gives it action, key and focus listeners and names
		// it "name"; setProperty treats that name specially.
		result.add(new PropertyItem("name", Messages.get("swing.Name"),
				new com.hg.swing.TextArea()));
    if (items != null) {
      result.addAll(items);
    }
    return result;
  }

  /**
   * Each call makes a new editable combo, so users can type their own prefix besides the entries
   * from bulletSymbols, which are added in array order with the empty entry first.
   */
  public static ComboBox createBulletCombo() {
    ComboBox bulletCombo = new ComboBox();
    bulletCombo.setEditable(true);
    for (int i = 0; i < bulletSymbols.length; i++) {
      bulletCombo.addItem(bulletSymbols[i]);
    }
        return bulletCombo;
  }

  /**
   * Built by ensurePanel for index 0 ("Para"). Unlike most tables it does not add the common
   * position, stroke and filter items; addNameItem only puts the header and name editor in front.
   */
  private ArrayList buildHeadingItems() {
    ArrayList list = new ArrayList();
    ComboBox headingCombo = new ComboBox();
    // Values are the level numbers as strings, "0" to "6", and the labels are localized; the combo
    // reports the value, not the label.
    headingCombo.addItem(new ValueItem("0", Messages.get("doc.HeadingNormal")));
    // Heading level 0 is normal text; levels 1 to 6 follow.
    for (int i = 1; i < 7; i++) {
      headingCombo.addItem(new ValueItem(String.valueOf(i),
                                          Messages.get("doc.Heading") + i));
    }
    // A fixed preferred size of 50 by 26 keeps the combo narrow.
    headingCombo.setPreferredSize(new Dimension(50, 26));
    ComboBox alignCombo = new ComboBox();
    alignCombo.addItem(new ValueItem("left", Messages.get("doc.AlignLeft")));
    alignCombo.addItem(new ValueItem("center", Messages.get("doc.AlignCenter")));
    alignCombo.addItem(new ValueItem("right", Messages.get("doc.AlignRight")));
    alignCombo.addItem(new ValueItem("distribute", Messages.get("doc.AlignDistribute")));
    // Editable, so a value other than the four listed alignments can be typed.
    alignCombo.setEditable(true);
    // The image entry is added after the bullet symbols, so it is the last entry in the prefix
    // list.
    ComboBox prefixCombo = FilterFactory.createBulletCombo();
    prefixCombo.addItem(Messages.get("doc.PrefixImg"));
    prefixCombo.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        ComboBox combo = (ComboBox) e.getSource();
        // When the selection equals the localized image-prefix label, an image is chosen from the
        // library. The entry becomes "img:" plus its path, or "" when nothing was chosen. It is
        // written here, since the combo fires no action event while it is firing this one.
        if (combo.getSelectedItem().equals(Messages.get("doc.PrefixImg"))) {
          String imgPath = designer.getImageLibrary().selectImage();
          String value = "";
          // A null path means the library dialog was left without a choice; the prefix is then
          // written as empty.
          if (imgPath != null) {
            value = "img:" + imgPath;
          }
          applyValue("prefix", value);
        }
      }
    });
    // The colour editor starts with no colour; "cparab" is the key passed to ColorChooser.
    ColorChooser backColorEditor = new ColorChooser(null, "cparab");
    list.add(new PropertyItem("heading", Messages.get("doc.Heading"),
                               headingCombo));
    list.add(new PropertyItem("align", Messages.get("doc.Align"),
                               alignCombo));
    // Line spacing choices are strings from "0" to "96" with "0" preselected; the combo is not
    // editable, so only these values can be picked.
    list.add(new PropertyItem("lineSpacing", Messages.get("doc.ParaLinespace"),
                               ComboBox.create(new String[] {"0", "1", "2", "3", "4", "5", "6", "8", "9", "10", "11", "12","14", "16", "18", "20", "22", "24", "26", "28", "36", "48", "72","96"}, "0")));
    list.add(new PropertyItem("indentLeft", Messages.get("doc.ParaIndentLeft"),
                                ComboBox.create(new String[] {"0","10", "20", "30", "40", "50", "100"}, "0")));
    list.add(new PropertyItem("indentRight", Messages.get("doc.ParaIndentRight"),
                                ComboBox.create(new String[] {"0","10", "20", "30", "40", "50", "100"}, "0")));
    list.add(new PropertyItem("prefix", Messages.get("doc.ParaPrefix"),
                               prefixCombo));
    list.add(new PropertyItem("backColor", Messages.get("doc.a.BackColor"),
                               backColorEditor));
    ImageChooser backImgEditor = new ImageChooser(designer);
    backImgEditor.setIcon(Resource.getIcon("cparab&img"));
    list.add(new PropertyItem("backImg",
                               Messages.get("doc.a.BackImg"), backImgEditor));
    // A check box; bindListeners makes it commit on each click through actionPerformed.
    list.add(new PropertyItem("breakPage", Messages.get("doc.ParaBreakPage"),
                                checkComp()));

    return addNameItem(list);
  }

  /**
   * 获取数字格式选项列表
   * @return String[][]
   */
  public static String[][] getNumberFormats() {
    // Under a Chinese locale the codes are bare ("n", "c", "p") plus three Chinese number styles.
    // Otherwise each code carries the locale suffix, such as "n_" followed by
    // Messages.localeSuffix(). One-element rows are fixed patterns that serve as their own label.
    if(Messages.isChinese())
    return new String[][] {
        {"n", "数字"},
        {"c", "货币"},
        {"p", "百分比"},
        {"cn", "中文数字"},
        {"cbn", "中文大写数字"},
        {"rmb", "大写人民币"},
        {"n:###,###,###,##0"},
        {"n:###,###,###,##0.00"},
        {"n:###,###,###,##0.00%"}};
    else
      return new String[][] {
          {"n_"+Messages.localeSuffix(), Messages.get("doc.FormatNum")},
          {"c_"+Messages.localeSuffix(), Messages.get("doc.FormatCurrency")},
          {"p_"+Messages.localeSuffix(), Messages.get("doc.FormatPercent")},
          {"n:###,###,###,##0"},
          {"n:###,###,###,##0.00"},
          {"n:###,###,###,##0.00%"}
      };
  }

  /**
   * 获取日期格式选项列表
   * @return String[][]
   */
  public static String[][] getDateFormats() {
    // The labels for "cd" and "cld" show the current date in that format, computed on each call.
    if (Messages.isChinese())
      return new String[][] {
          {"d:yyyy\u5e74M\u6708d\u65e5"},
          {"d:yyyy-MM-dd"},
          {"d:yyyy/MM/dd"},
          {"cd", TextUtils.formatValue(DateUtil.
                                                getCurrentDate(),
                                                "cd")},
          {"cld", TextUtils.formatValue(DateUtil.
                                                 getCurrentDate(),
                                                 "cld")},
          {"d:yyyy\u5e74M\u6708d\u65e5 H\u65f6m\u5206s\u79d2"},
          {"d:yyyy\u5e74M\u6708d\u65e5 H\u65f6m\u5206"},
          {"d:yyyy\u5e74M\u6708d\u65e5 H\u65f6"},
          {"d:H\u65f6m\u5206s\u79d2"},
          {"d:yyyy-MM-dd HH:mm:ss"},
          {"d:yyyy/MM/dd HH:mm:ss"}};
    else
      return new String[][] {
          {"d:yyyy-MM-dd"},
          {"d:yyyy/MM/dd"},
          {"d:yyyy-MM-dd HH:mm:ss"},
          {"d:yyyy/MM/dd HH:mm:ss"},
      };
  }

  /**
   * Rows hold a format code and its label. The "dict:" code is a prefix for a dictionary format.
   * Under a Chinese locale four more conversions follow the common four.
   */
  public static String[][] getTextFormats() {
    if (Messages.isChinese())
      return new String[][] {
          {"t","去掉首尾空格"},
          {"u","字母大写"},
          {"l","字母小写"},
          {"dict:","字典"},
          {"繁","繁体"},
          {"简","简体"},
          {"全","全角"},
          {"半","半角"},
      };
    else{
      return new String[][] {
          {"t", Messages.get("doc.FormatTrim")},
          {"u", Messages.get("doc.FormatUppercase")},
          {"l", Messages.get("doc.FormatLowercase")},
          {"dict:", Messages.get("doc.FormatDict")},
      };
    }
  }

  /**
   * The leading "" stands for no format. Number, date and text formats follow in that order, and
   * the combo stays editable for custom patterns.
   */
  public static ComboBox createFormatCombo() {
    // Each call makes a new combo. fillCombo appends the rows, so the order is "", numbers, dates,
    // then text formats.
    ComboBox formatCombo = new ComboBox();
    formatCombo.setEditable(true);
    formatCombo.addItem("");
    fillCombo(formatCombo, getNumberFormats());
    fillCombo(formatCombo, getDateFormats());
    fillCombo(formatCombo, getTextFormats());
    return formatCombo;
  }

  /**
   * A one-element row is added as a plain string that serves as both value and label. A
   * two-element row becomes a ValueItem of value and label. For example, {"n:###,###,###,##0"} and
   * {"c", label}.
   */
  private static void fillCombo(ComboBox combo, String[][] items) {
    // Rows are appended in order, and every row must have at least one element.
    for (int i = 0; i < items.length; i++) {
      if (items[i].length > 1) {
        combo.addItem(new ValueItem(items[i][0],
                                     items[i][1]));
      }
      else {
        combo.addItem(items[i][0]);
      }
    }
  }

  /**
   * Built by ensurePanel for index 1 ("Text"). Like the paragraph table, it carries only the
   * header and name editor besides its own font, colour, format and link items.
   */
  private ArrayList buildFontItems() {
    ArrayList list = new ArrayList();
    FontChooser nameField = createFontNameField();
    list.add(new PropertyItem("fontName", Messages.get("doc.FontName"),
                               nameField));
    list.add(new PropertyItem("fontSize", Messages.get("doc.FontSize"),
                               PathProvider.fontSizeCombo()));
    // The style editor receives this panel, through which it can write values back.
    FontStyleField fontStyleField = new FontStyleField(this);
    list.add(new PropertyItem("fontStyle", Messages.get("doc.FontStyle"),
                               fontStyleField));
    // Font colour defaults to black and background to white; "cfont" and "cfontb" are the keys
    // handed to each ColorChooser.
    list.add(new PropertyItem("fontColor", Messages.get("doc.FontColor"),
                               new ColorChooser(Color.BLACK, "cfont")));

    list.add(new PropertyItem("backColor", Messages.get("doc.a.BackColor"),
                               new ColorChooser(Color.WHITE, "cfontb")));
    ImageChooser backImgEditor = new ImageChooser(designer);
    backImgEditor.setIcon(Resource.getIcon("cfontb&img"));
    list.add(new PropertyItem("backImg",
                               Messages.get("doc.a.BackImg"), backImgEditor));

    ComboBox formatCombo = createFormatCombo();
    list.add(new PropertyItem("format",
                               Messages.get("doc.TextFormat"), formatCombo));
    // Spacing is free text here, unlike the combo of presets in the SText table.
    list.add(new PropertyItem("spacing", Messages.get("doc.a.Spacing"),
                               new com.hg.swing.TextArea()));
    list.add(new PropertyItem("toolTip", Messages.get("doc.ToolTip"),
                               new com.hg.swing.TextArea()));
    list.add(new PropertyItem("href", Messages.get("doc.Href"),
                               new HrefAction(designer)));
    return addNameItem(list);
  }

  /**
   * Each call makes a new chooser filled with the application's current font names.
   */
  private FontChooser createFontNameField() {
    FontChooser nameField = new FontChooser();
    nameField.setFontNames(designer.getFontNames());
    // Every name field is registered here so refreshFontNames can reload its font list.
    fontCombos.add(nameField);
    return nameField;
  }

  /**
   * A blank row 100 high that ends each table.
   */
  private PropertyItem createSpacer() {
    // The spacer has an empty name and label, so getPropertyPairs skips it and bindListeners
    // attaches nothing to its JLabel.
    PropertyItem spacer = new PropertyItem("", "",
                                  new JLabel());
    spacer.height = 100;
    return spacer;
  }

  /**
   * Passes an empty type, so buildBaseItems adds left, top, width and height instead of line
   * endpoints.
   */
  private ArrayList addCommonItems(ArrayList items) {

    return buildBaseItems(items, "");
  }

  /**
   * Builds the common item list that follows a type's own items. With type "line", start and end
   * coordinates are added; otherwise left, top, width and height are added. The position header
   * names both sets.
   */
  private ArrayList buildBaseItems(ArrayList items, String type) {
    // The list starts with the header and name editor from addNameItem, so the type's own items
    // come before every common group.
    ArrayList list = addNameItem(items);
    // 列表中已有toolTip时不再重复添加
    boolean hasTip = false;
    // The whole list is scanned; a toolTip anywhere in the type's own items decides which of the
    // two "Other" groups is added later.
    for (int i = 0; i < list.size(); i++) {
      if(((PropertyItem)list.get(i)).name.equals("toolTip")){
        hasTip = true;
      }
    }

    // 位置相关设置
    list.add(createGroupItem(Messages.get("doc.Position"),
                            new String[] {"startX", "startY", "endX", "endY",
                                "top", "left", "width", "height", "padding",
                                "margin", "layoutFlow", "scale", "rotate",
                            "srotate", "distort", "sizeType", "align", "zPosition", "rectLayout", "dock"}));
    // Only buildArrowItems passes "line"; every other caller comes through addCommonItems with "".
    if (type.equals("line")) {
      // Line endpoints default to (0, 0) and (60, 20), the same numbers as the box defaults left
      // 0, top 0, width 60 and height 20.
      list.add(new PropertyItem("startX", Messages.get("doc.a.StartX"),
                                 new com.hg.swing.TextArea("0")));
      list.add(new PropertyItem("startY", Messages.get("doc.a.StartY"),
                                 new com.hg.swing.TextArea("0")));
      list.add(new PropertyItem("endX", Messages.get("doc.a.EndX"),
                                 new com.hg.swing.TextArea("60")));
      list.add(new PropertyItem("endY", Messages.get("doc.a.EndY"),
                                 new com.hg.swing.TextArea("20")));
    }
    else {
      list.add(new PropertyItem("left", Messages.get("doc.a.Left"),
                                 new com.hg.swing.TextArea("0")));
      list.add(new PropertyItem("top", Messages.get("doc.a.Top"),
                                 new com.hg.swing.TextArea("0")));
      list.add(new PropertyItem("width", Messages.get("doc.a.Width"),
                                 new com.hg.swing.TextArea("60")));
      list.add(new PropertyItem("height", Messages.get("doc.a.Height"),
                                 new com.hg.swing.TextArea("20")));
    }

    // Padding preselects "2" and margin "0"; both offer the same seven values.
    list.add(new PropertyItem("padding", Messages.get("doc.a.Padding"),
                               ComboBox.create(new String[] {"0",
                                "2", "4", "8", "10", "20", "40"}, "2")));
    list.add(new PropertyItem("margin", Messages.get("doc.a.Margin"),
                               ComboBox.create(new String[] {"0",
                                "2", "4", "8", "10", "20", "40"}, "0")));
    ComboBox zPositionEditor = new ComboBox();
    zPositionEditor.addItem(new ValueItem("top", Messages.get("doc.a.ZPositionTop")));
    zPositionEditor.addItem(new ValueItem("embed", Messages.get("doc.a.ZPositionEmbed")));
    zPositionEditor.addItem(new ValueItem("bottom", Messages.get("doc.a.ZPositionBottom")));
    // Index 0 selects "top" as the starting z position.
    zPositionEditor.setSelectedIndex(0);
    list.add(new PropertyItem("zPosition", Messages.get("doc.a.ZPosition"),
                               zPositionEditor));

    ComboBox sizeTypeEditor = new ComboBox();
    // Size types are stored as the values "normal", "autosize", "autowidth", "autoheight",
    // "autofont" and "autotip"; the document table offers only the first four.
    sizeTypeEditor.addItem(new ValueItem("normal", Messages.get("doc.SizeNormal")));
    sizeTypeEditor.addItem(new ValueItem("autosize", Messages.get("doc.SizeAuto")));
    sizeTypeEditor.addItem(new ValueItem("autowidth", Messages.get("doc.SizeAutoWidth")));
    sizeTypeEditor.addItem(new ValueItem("autoheight", Messages.get("doc.SizeAutoHeight")));
    sizeTypeEditor.addItem(new ValueItem("autofont", Messages.get("doc.SizeAutoFont")));
    sizeTypeEditor.addItem(new ValueItem("autotip", Messages.get("doc.SizeAutoTip")));
    list.add(new PropertyItem("sizeType", Messages.get("doc.SizeType"),
                               sizeTypeEditor));

    // 布局方向
    ComboBox layoutEditor = new ComboBox();
    layoutEditor.addItem(new ValueItem("h", Messages.get("doc.LayoutFlowH")));
    layoutEditor.addItem(new ValueItem("v", Messages.get("doc.LayoutFlowV")));
    // Index 0 preselects horizontal flow, "h".
    layoutEditor.setSelectedIndex(0);
    list.add(new PropertyItem("layoutFlow", Messages.get("doc.LayoutFlow"),
                               layoutEditor));
    ComboBox alignEditor = new ComboBox();
    alignEditor.addItem(new ValueItem("top", Messages.get("doc.AlignTop")));
    alignEditor.addItem(new ValueItem("center", Messages.get("doc.AlignCenter")));
    alignEditor.addItem(new ValueItem("bottom", Messages.get("doc.AlignBottom")));
    alignEditor.addItem(new ValueItem("distribute", Messages.get("doc.AlignDistribute")));
    // This "align" is the content alignment along the vertical axis (top, center, bottom,
    // distribute), unlike the paragraph table's horizontal "align".
    list.add(new PropertyItem("align", Messages.get("doc.ContentAlign"),
                               alignEditor));
    list.add(new PropertyItem("dock", Messages.get("doc.Dock"),
        new AlignmentPopup()));
    // The rect layout editor is a LinkAction bound to the designer.
    list.add(new PropertyItem("rectLayout", Messages.get("doc.a.RectLayout"),
                               new LinkAction(this.designer)));
    new ComboBox().setEditable(true);
    // Scale offers 0.1 to 1 in steps of 0.1 with nothing preselected, so an element starts without
    // a scale value.
    list.add(new PropertyItem("scale", Messages.get("doc.a.Scale"),
                               ComboBox.create("0.1,0.2,0.3,0.4,0.5,0.6,0.7,0.8,0.9,1".split(","), "")));
    // Rotate and srotate share the same preset angles in degrees, including 45 and -45, with "0"
    // as the default.
    list.add(new PropertyItem("rotate", Messages.get("doc.a.Rotate"),
                               ComboBox.create(new String[] {"0",
                                "90", "180", "270", "45", "-45"}, "0")));
    list.add(new PropertyItem("srotate", Messages.get("doc.a.SRotate"),
                               ComboBox.create(new String[] {"0",
                                "90", "180", "270", "45", "-45"}, "0")));
    // The distort editor is a SelectionHandler bound to the designer.
    list.add(new PropertyItem("distort", Messages.get("doc.a.Distort"),
                               new SelectionHandler(this.designer)));

    // 线条
    addStrokeItems(list);

    // 添加过滤器
    addFilterItems(list);


    if (hasTip == false) {
      // 其它
      list.add(createGroupItem(Messages.get("doc.a.Other"),
                              new String[] { "href", "toolTip", "visible","if", "comment"}));

      // The only shown list with its own toolTip, the input list, also has its own visible check
      // box, so in that case neither a second tooltip nor a second visible editor is added here.
      list.add(new PropertyItem("toolTip", Messages.get("doc.ToolTip"),
                                 new com.hg.swing.TextArea()));
    }else{
      list.add(createGroupItem(Messages.get("doc.a.Other"),
                              new String[] { "href", "comment"}));
    }
    // A link editor is added in both branches, so every table built here has exactly one "href"
    // item.
    list.add(new PropertyItem("href", Messages.get("doc.Href"),
                               new HrefAction(designer)));
    if (hasTip == false) {
      ComboBox visChooser = new ComboBox();
      visChooser.setEditable(true);
      visChooser.addItem(new ValueItem("true", Messages.get("doc.a.VisibleTrue")));
      visChooser.addItem(new ValueItem("false", Messages.get("doc.a.VisibleFalse")));
      // The visible choices are expressions over the page number. For example, "page%2=1" keeps
      // the element on odd pages only.
      visChooser.addItem(new ValueItem("page%2=1", Messages.get("doc.a.VisibleOddPage")));
      visChooser.addItem(new ValueItem("page%2=0", Messages.get("doc.a.VisibleEvenPage")));
      visChooser.addItem(new ValueItem("page=1", Messages.get("doc.a.VisibleFirstPage")));
      visChooser.addItem(new ValueItem("page=pages", Messages.get("doc.a.VisibleLastPage")));
      visChooser.addItem(new ValueItem("page>1", Messages.get("doc.a.VisibleFromSecond")));
      visChooser.setSelectedIndex(0);
      list.add(new PropertyItem("visible", Messages.get("doc.a.Visible"),
                                 visChooser));
    }

		// The condition combo is editable, so any expression can be typed besides the three
		// presets.
		ComboBox condEditor = new ComboBox();
		condEditor.setEditable(true);
		condEditor.addItem("true");
		condEditor.addItem("false");
		condEditor.addItem("1=1");
		condEditor.setSelectedIndex(0);
		// "if" holds the condition under which the element is laid out; the combo starts at
		// "true".
		list.add(new PropertyItem("if", Messages.get("doc.a.Condition"),
				condEditor));
    // The comment editor is an ExpressionField, so bindListeners attaches the focus listener to
    // its inner text component.
    list.add(new PropertyItem("comment", Messages.get("doc.a.Comment"),
                               new ExpressionField(this.designer)));
    return list;
  }

  /**
   * 添加线条与填充的相关设置
   * @param list ArrayList
   */
  private void addStrokeItems(ArrayList list) {
    // Shared by buildBaseItems and getDocPanel, so the document table and every element table
    // offer the same stroke and fill editors.
    list.add(createGroupItem(Messages.get("doc.a.Stroke"),
                            new String[] {"strokeStyle", "strokeWidth", "strokeImg", "color", "arc", "line", "layoutLine"}));
    ComboBox widthCombo = new ComboBox();
    // Line widths and dash styles are drawn by their renderers rather than shown as text; both
    // combos stay editable for values not in the preset lists.
    widthCombo.setRenderer(new Renderers.LineWidthRenderer());
    widthCombo.setEditable(true);
    // PathProvider fills the preset widths; the styles come from fillDashStyles below.
    PathProvider.fillLineWidths(widthCombo);
    list.add(new PropertyItem("strokeWidth", Messages.get("doc.a.StrokeWidth"),
                               widthCombo));
    ComboBox styleCombo = new ComboBox();
    styleCombo.setRenderer(new Renderers.DashStyleRenderer());
    styleCombo.setEditable(true);
    PathProvider.fillDashStyles(styleCombo);
    list.add(new PropertyItem("strokeStyle", Messages.get("doc.a.StrokeStyle"),
                               styleCombo));
    // Stroke colour defaults to black under the key "cline".
    list.add(new PropertyItem("color", Messages.get("doc.a.Color"),
                               new ColorChooser(Color.BLACK, "cline")));
    ImageChooser lineImgChooser = new ImageChooser(designer);
    lineImgChooser.setIcon(Resource.getIcon("cline&img"));
    list.add(new PropertyItem("strokeImg", Messages.get("doc.a.StrokeImg"), lineImgChooser));
    ComboBox arcCombo = new ComboBox();
    arcCombo.setEditable(true);
    arcCombo.addItem("0");
    arcCombo.addItem("5");
    arcCombo.addItem("10");
    arcCombo.addItem("15");
    arcCombo.addItem("20");
    arcCombo.addItem("30");
    arcCombo.addItem("40");
    // "-1" is offered alongside the corner arc sizes 0 to 40.
    arcCombo.addItem("-1");
    list.add(new PropertyItem("arc", Messages.get("doc.a.Arc"),
                               arcCombo));
    // The line editor is a BitPatternPopup.
    list.add(new PropertyItem("line", Messages.get("doc.a.Line"),
                               new BitPatternPopup()));
    list.add(new PropertyItem("layoutLine", Messages.get("doc.a.LayoutLine"),
                               checkComp()));

    // A second group for fill settings follows the stroke group in the same table.
    list.add(createGroupItem(Messages.get("doc.a.Fill"),
                            new String[] {"fillColor", "fillImg", "fillColor2", "gradual", "fillPercent", "fillRatio"}));
    list.add(new PropertyItem("fillColor", Messages.get("doc.a.FillColor"), new ColorChooser(Color.WHITE, "cfill")));
    // "gradual" gets a ColorPopup, while the two fill colours each get a ColorChooser defaulting
    // to white.
    list.add(new PropertyItem("gradual", Messages.get("doc.a.Gradual"), new ColorPopup()));
    list.add(new PropertyItem("fillColor2", Messages.get("doc.a.FillColor2"), new ColorChooser(Color.WHITE, "cfill2")));
    ImageChooser fillImgChooser = new ImageChooser(designer);
    fillImgChooser.setIcon(Resource.getIcon("cfill&img"));
    list.add(new PropertyItem("fillImg", Messages.get("doc.a.FillImg"), fillImgChooser));
    // Besides ratios 0 to 1, the fill ratio offers the expression "$[page/pages]", which is
    // evaluated rather than read as a number.
    list.add(new PropertyItem("fillRatio", Messages.get("doc.a.FillRatio"),
                                ComboBox.create("0,0.1,0.2,0.3,0.4,0.5,0.6,0.7,0.8,0.9,1,$[page/pages]".split(","), "")));
  }

  /**
   * Built by ensurePanel for index 5 ("Image"). The draw type combo lists every ImageElement mode,
   * while the Path and Group tables offer a shorter subset.
   */
  private ArrayList buildImageItems() {
    ArrayList list = new ArrayList();
    ComboBox drawTypeChooser = new ComboBox();
    drawTypeChooser.addItem(new ValueItem(ImageElement.ZOOM, Messages.get("doc.DrawTypeZoom")));
    drawTypeChooser.addItem(new ValueItem(ImageElement.REPEAT, Messages.get("doc.DrawTypeRepeat")));
    drawTypeChooser.addItem(new ValueItem(ImageElement.GRID_9, Messages.get("doc.DrawType9Grid")));
    drawTypeChooser.addItem(new ValueItem(ImageElement.CORNER_4, Messages.get("doc.DrawType4Corner")));
    drawTypeChooser.addItem(new ValueItem(ImageElement.FACT, Messages.get("doc.DrawTypeFact")));
    drawTypeChooser.addItem(new ValueItem(ImageElement.CENTER, Messages.get("doc.DrawTypeCenter")));
    drawTypeChooser.addItem(new ValueItem(ImageElement.ADJUST, Messages.get("doc.DrawTypeAdjust")));
    // Adjust variants are the ImageElement.ADJUST value with a side name appended, for example
    // ADJUST followed by "left".
    drawTypeChooser.addItem(new ValueItem(ImageElement.ADJUST + "left", Messages.get("doc.DrawTypeAdjustLeft")));
    drawTypeChooser.addItem(new ValueItem(ImageElement.ADJUST + "right", Messages.get("doc.DrawTypeAdjustRight")));
    drawTypeChooser.addItem(new ValueItem(ImageElement.ADJUST + "top", Messages.get("doc.DrawTypeAdjustTop")));
    drawTypeChooser.addItem(new ValueItem(ImageElement.ADJUST + "bottom", Messages.get("doc.DrawTypeAdjustBottom")));
    ImageChooser imgChooser = new ImageChooser(designer);
    list.add(new PropertyItem("src", Messages.get("doc.a.Src"), imgChooser));
    list.add(new PropertyItem("drawType", Messages.get("doc.DrawType"), drawTypeChooser));
    list.add(new PropertyItem("shape", Messages.get("doc.a.Shape"), new ShapeToolBar(designer)));

    return addCommonItems(list);
  }
  /**
   * 返回滤镜的映射表，值为本地化的名称
   * @return Map
   */
  public static Map getFilterMap(){
    // A LinkedHashMap keeps insertion order, so createFilterCombo lists the filters exactly as
    // they are put here, with the empty key for no filter first.
    LinkedHashMap map = new LinkedHashMap();
    map.put("", Messages.get("doc.FilterNone"));
    map.put("transparent", Messages.get("doc.FilterTransparent"));
    map.put("gradual", Messages.get("doc.FilterGradual"));
    map.put("gray", Messages.get("doc.FilterGray"));
    map.put("bin", Messages.get("doc.FilterBin"));
    map.put("quantize", Messages.get("doc.FilterQuantize"));
    map.put("contrast", Messages.get("doc.FilterContrast"));
    map.put("invert", Messages.get("doc.FilterInvert"));
        map.put("replace", Messages.get("doc.FilterReplace"));
    map.put("scale", Messages.get("doc.FilterScale"));
     map.put("fliph", Messages.get("doc.FilterFliph"));
    map.put("flipv", Messages.get("doc.FilterFlipv"));
    map.put("fliphv", Messages.get("doc.FilterFliphv"));
    map.put("rotate", Messages.get("doc.FilterRotate"));
    map.put("shear", Messages.get("doc.FilterShear"));
        map.put("perspective", Messages.get("doc.FilterPerspective"));
    map.put("mirror", Messages.get("doc.FilterMirror"));
    map.put("twirl", Messages.get("doc.FilterTwirl"));
    map.put("circle", Messages.get("doc.FilterCircle"));
    map.put("kaleidoscope", Messages.get("doc.FilterKaleidoscope"));
    map.put("glow", Messages.get("doc.FilterGlow"));
    map.put("light", Messages.get("doc.FilterLight"));
    map.put("glint", Messages.get("doc.FilterGlint"));
    map.put("shadow", Messages.get("doc.FilterShadow"));
    map.put("blur", Messages.get("doc.FilterBlur"));
     map.put("chrome", Messages.get("doc.FilterChrome"));
        map.put("3d", Messages.get("doc.Filter3d"));
        map.put("sharpen", Messages.get("doc.FilterSharpen"));
        map.put("edge", Messages.get("doc.FilterEdge"));
        map.put("emboss", Messages.get("doc.FilterEmboss"));
        map.put("feedback", Messages.get("doc.FilterFeedback"));
        map.put("weave", Messages.get("doc.FilterWeave"));
        map.put("crystallize", Messages.get("doc.FilterCrystallize"));
        map.put("oil", Messages.get("doc.FilterOil"));
    map.put("dissolve", Messages.get("doc.FilterDissolve"));
        return map;
  }
    /**
     * 创建滤镜下拉框
     * @return ComboBox
     */
    public static ComboBox createFilterCombo() {
      // Each call builds a new combo: first the built-in filters from getFilterMap, then any extra
      // filters registered in ImageFilters.filters.
      ComboBox filterCombo = new ComboBox();
      Map map = getFilterMap();
      for(Iterator i=map.keySet().iterator();i.hasNext();){
        String key = (String)i.next();
        filterCombo.addItem(new ValueItem(key, (String)map.get(key)));
      }
			// The registered list is read only when it is non-null; each entry contributes its
			// name as value and its description as label.
			if (ImageFilters.filters != null) {
				for (int i = 0; i < ImageFilters.filters.size(); i++) {
					XImgFilter filter = (XImgFilter) ImageFilters.filters.get(i);
					filterCombo.addItem(new ValueItem(filter.getName(), filter
							.getDescription()));
				}
				return filterCombo;
			}
      return filterCombo;
    }

  /**
   * 添加过滤器相关设置
   * @param list ArrayList
   */
  private void addFilterItems(ArrayList list) {
    // The filter group names three properties, though its editors are added in the order filter,
    // filterParam, filterTarget.
    list.add(createGroupItem(Messages.get("doc.Filter"),
                            new String[] {"filter", "filterTarget", "filterParam"}));
    list.add(new PropertyItem("filter", Messages.get("doc.Filter"),
                                createFilterCombo()));
    // The parameter editor gets this panel so it can read the chosen filter and write parameters
    // back.
    ButtonField filterParamEditor = new FilterParamField(this);
    filterParamEditor.setIcon(Resource.getIcon("param"));
    list.add(new PropertyItem("filterParam",
        Messages.get("doc.FilterParam"), filterParamEditor));

    ComboBox filterTargetEditor = new ComboBox();
    // "all", "shape" and "content" are the stored filter target values.
    filterTargetEditor.addItem(new ValueItem("all", Messages.get("doc.FilterTargetAll")));
    filterTargetEditor.addItem(new ValueItem("shape", Messages.get("doc.FilterTargetShape")));
    filterTargetEditor.addItem(new ValueItem("content", Messages.get("doc.FilterTargetContent")));
    list.add(new PropertyItem("filterTarget", Messages.get("doc.FilterTarget"),
                               filterTargetEditor));
  }

  /**
   * Each call replaces the typeCombo and chartPanel fields. setTarget, getTypeComponent and
   * getPropertyPairs use whichever combo was built last.
   */
  private ArrayList buildCompItems() {
    // Makes the shared bulletCombo field editable.
    bulletCombo.setEditable(true);
    ArrayList list = new ArrayList();

    // 加载扩展类型定义
    typeCombo = new ComboBox();
    try {
      // If FooterElement.getChartTypes throws HgException, the combo is left without types and the
      // table is still built.
      ArrayList chartItems = FooterElement.getChartTypes();
      for (int i = 0; i < chartItems.size(); i++) {
        ExtTypeDef item = (ExtTypeDef)
            chartItems.get(i);
        typeCombo.addItem(new ValueItem(item.name,
                                             item.label));
      }
    }
    catch (HgException ex) {
    }

    list.add(new PropertyItem("type", Messages.get("doc.a.Type"), typeCombo));

		list.add(createGroupItem(Messages.get("doc.a.extAtt"),
				new String[] { "$xatts$" }));
    chartPanel = new ContentPanel();
    // The "$xatts$" item has an empty label, so getPropertyPairs leaves it out; its editor is
    // chartPanel, which setTarget fills with the type's component.
    list.add(new PropertyItem("$xatts$", "", chartPanel));
    typeCombo.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
      }
    });
    // The first type is preselected only when at least one was loaded.
    if (typeCombo.getItemCount() > 0) {
      typeCombo.setSelectedIndex(0);
    }
    // Common items follow the type selector and the extension panel.
    return addCommonItems(list);
  }

  /**
   * Built by ensurePanel for index 12 ("CDoc"). Its "src" editor is a SourceField, and the "param"
   * group holds a ParamPanel that setTarget fills from the element.
   */
  private ArrayList buildReportItems() {
    ArrayList list = new ArrayList();
    list.add(new PropertyItem("src", Messages.get("doc.a.Src"), new SourceField(this)));
    ComboBox formatCombo = new ComboBox();
    formatCombo.addItem("");
    // The format combo starts with "" and then the image file extensions ImageLoader reports.
    String[] formats = ImageLoader.getKnownExtensions();
    for (int i = 0; i < formats.length; i++) {
      formatCombo.addItem(formats[i]);
    }
    list.add(new PropertyItem("format",
                               Messages.get("doc.Format"), formatCombo));
    // The shared target-type combo gets two more entries here: "cdoc" and "page".
    PropertyItem tarTypeItem = createTarTypeItem();
    ( (ComboBox)tarTypeItem.editor).
        addItem(new ValueItem("cdoc", Messages.get("doc.CompCDoc")));
    ( (ComboBox)tarTypeItem.editor).
        addItem(new ValueItem("page", Messages.get("doc.a.TarTypePage")));
    list.add(tarTypeItem);
    // Besides "true" and "false", run accepts the double-underscore values listed below, each with
    // a localized label.
    ComboBox runCombo = new ComboBox();
    runCombo.addItem(new ValueItem("true",
                                    Messages.get("swing.True")));
    runCombo.addItem(new ValueItem("false",
                                    Messages.get("swing.False")));
    runCombo.addItem(new ValueItem("__comp",
                                    Messages.get("doc.CDocComp")));
    runCombo.addItem(new ValueItem("__report",
                                    Messages.get("doc.Report")));
    runCombo.addItem(new ValueItem("__template",
                                    Messages.get("doc.CDocTemplate")));
    runCombo.addItem(new ValueItem("__back",
                                    Messages.get("doc.CDocBack")));
    runCombo.addItem(new ValueItem("__front",
                                    Messages.get("doc.CDocFront")));
    runCombo.addItem(new ValueItem("__param",
                                    Messages.get("doc.CDocParam")));
    runCombo.addItem(new ValueItem("__xdata",
                                    Messages.get("doc.CDocXData")));
    runCombo.addItem(new ValueItem("__content",
                                    Messages.get("doc.a.TarTypeContent")));
    list.add(new PropertyItem("run",
                               Messages.get("doc.Run"), runCombo));
    list.add(new PropertyItem("thumb",
        Messages.get("doc.Thumb"), new ImageChooser(designer)));
    list.add(createGroupItem(Messages.get("doc.Param"),
                            new String[] {"param"}));
    // A new ParamPanel replaces the field; setTarget later finds the panel again in this list
    // through getParamPanel.
    paramPanel = new ParamPanel(designer);
    list.add(new PropertyItem("param", "",
                               paramPanel));
    addFontParaItems(list);

    return addCommonItems(list);
  }

	/**
	 * 添加字体和段落相关属性
	 * 
	 * @param list
	 *            ArrayList
	 */
  private void addFontParaItems(ArrayList list) {
    // Shared by the CDoc, Http and ML tables; it adds a font and paragraph group with name, size,
    // line spacing and indent.
    list.add(createGroupItem(Messages.get("doc.FontAndPara"),
                            new String[] {"fontName", "fontSize", "lineSpacing", "indent"}));
    FontChooser nameField = createFontNameField();
    // A preferred width of 0 keeps the chooser from widening the table, while its height is kept.
    nameField.setPreferredSize(new Dimension(0, nameField.getPreferredSize().height));
    list.add(new PropertyItem("fontName", Messages.get("doc.FontName"),
                               nameField));
    list.add(new PropertyItem("fontSize", Messages.get("doc.FontSize"),
                               PathProvider.fontSizeCombo()));
    list.add(new PropertyItem("lineSpacing", Messages.get("doc.ParaLinespace"),
                               ComboBox.create(new String[] {"0", "1", "2", "3", "4", "5", "6", "8", "9", "10", "11", "12", "14", "16", "18", "20", "22", "24", "26", "28", "36", "48", "72", "96"}, "0")));
    list.add(new PropertyItem("indent", Messages.get("doc.ParaIndent"),
                                ComboBox.create(new String[] {"0", "10", "20", "30", "40", "50", "100"}, "0")));
  }

  /**
   * Built by ensurePanel for index 28 ("Http"). It shares the target type entries, thumbnail,
   * parameter panel and font group with the CDoc table.
   */
  private ArrayList buildUrlItems() {
    ArrayList list = new ArrayList();
    list.add(new PropertyItem("url", Messages.get("doc.a.url"),
                               new com.hg.swing.TextArea()));
    ComboBox methodCombo = new ComboBox();
    methodCombo.addItem("get");
    methodCombo.addItem("post");
    list.add(new PropertyItem("method", Messages.get("doc.a.Method"),
                               methodCombo));
    ComboBox charsetCombo = new ComboBox();
    // Charset is editable; "utf-8" and "gbk" are only presets.
    charsetCombo.setEditable(true);
    charsetCombo.addItem("utf-8");
    charsetCombo.addItem("gbk");
    list.add(new PropertyItem("charset", Messages.get("doc.a.Charset"),
                               charsetCombo));
    PropertyItem tarTypeItem = createTarTypeItem();
    ( (ComboBox)tarTypeItem.editor).
        addItem(new ValueItem("cdoc", Messages.get("doc.CompCDoc")));
    ( (ComboBox)tarTypeItem.editor).
        addItem(new ValueItem("page", Messages.get("doc.a.TarTypePage")));
    list.add(tarTypeItem);
    list.add(new PropertyItem("thumb",
        Messages.get("doc.Thumb"), new ImageChooser(designer)));
    list.add(createGroupItem(Messages.get("doc.Param"),
                            new String[] {"param"}));
    paramPanel = new ParamPanel(designer);
    list.add(new PropertyItem("param", "",
                               paramPanel));
    addFontParaItems(list);

    return addCommonItems(list);
  }

  /**
   * Built by ensurePanel for index 29 ("Toc"), with only the header, name editor and common items.
   */
  private ArrayList buildBlankItems() {
    return addCommonItems(new ArrayList());
  }

  /**
   * Returns a new item each time; callers such as the report and URL builders add more entries to
   * its combo.
   */
  private PropertyItem createTarTypeItem() {
    ComboBox tarTypeEditor = new ComboBox();
    tarTypeEditor.addItem(new ValueItem("rect", Messages.get("doc.a.TarTypeRect")));
    tarTypeEditor.addItem(new ValueItem("content", Messages.get("doc.a.TarTypeContent")));
    tarTypeEditor.addItem(new ValueItem("group", Messages.get("doc.a.TarTypeGroup")));
    tarTypeEditor.addItem(new ValueItem("text", Messages.get("doc.a.TarTypeText")));
    return new PropertyItem("tarType",
                               Messages.get("doc.a.TarType"), tarTypeEditor);
  }

  /**
   * Built by ensurePanel for index 23 ("ML"). The language combo is editable and lists five fixed
   * formats before the syntax highlighter's aliases.
   */
  private ArrayList buildTextItems() {
    ArrayList list = new ArrayList();
    list.add(createTarTypeItem());
    ComboBox langEditor = new ComboBox();
    langEditor.setEditable(true);
    langEditor.addItem("xdoc");
    langEditor.addItem("html");
    langEditor.addItem("txt");
    langEditor.addItem("csv");
    langEditor.addItem("md");
    // Only the first column of each alias row is added, as a plain string.
    for (int i = 0; i < SyntaxHighlighter.languageAliases.length; i++) {
      langEditor.addItem(SyntaxHighlighter.languageAliases[i][0]);
    }
    list.add(new PropertyItem("language",
                               Messages.get("doc.a.Language"), langEditor));
    list.add(new PropertyItem("text",
                               Messages.get("swing.Text"), new ExpressionField(this.
        designer)));
    addFontParaItems(list);
    return addCommonItems(list);
  }

  /**
   * The document table is built once and cached. Every call points propertyItems back at it.
   */
  private JPanel getDocPanel() {

      // The first call builds the whole document table: the attribute group from DocAttributes, a
      // layout group, the stroke and fill groups, a thumbnail group and a spacer.
      if (docPanel == null) {
        docItems = new ArrayList();
        // The header gets a copy of the names, so the group label never shares the DocAttributes
        // array.
        String[] names = new String[DocAttributes.names.length];
        System.arraycopy(DocAttributes.names, 0, names, 0, names.length);
        docItems.add(this.createGroupItem(Messages.get("doc.Doc"),
                                          names));
        for (int i = 0; i < DocAttributes.names.length; i++) {
          // Each name gets an editor chosen by its value, and its label comes from "doc.m." plus
          // the matching entry of DocAttributes.labels, so the two arrays must be the same length
          // and in step.
          if (DocAttributes.names[i].equals("desc")) {
            docItems.add(new PropertyItem(DocAttributes.names[i],
                                       Messages.get("doc.m." + DocAttributes.labels[i]),
                                       new ExpressionField(this.designer)));
          }
          else if (DocAttributes.names[i].equals("view")) {
            ComboBox viewCombo = new ComboBox();
            viewCombo.addItem(new ValueItem("text", Messages.get("doc.ViewTypeText")));
            viewCombo.addItem(new ValueItem("table", Messages.get("doc.ViewTypeTable")));
            viewCombo.addItem(new ValueItem("page", Messages.get("doc.ViewTypePage")));
            viewCombo.addItem(new ValueItem("web", Messages.get("doc.ViewTypeWeb")));
            docItems.add(new PropertyItem(DocAttributes.names[i],
                Messages.get("doc.m." + DocAttributes.labels[i]), viewCombo));
          }
          else if (DocAttributes.names[i].equals("action")) {
            docItems.add(new PropertyItem(DocAttributes.names[i],
                Messages.get("doc.m." + DocAttributes.labels[i]), new HrefActionDialog(designer)));
          }
          else if(DocAttributes.names[i].equals("printBack")){
            ComboBox printBackCombo = new ComboBox();
            // For printBack the empty value means printing everything and "false" means printing
            // only the inputs. setTarget loads this entry with the default "true", which matches
            // neither value.
            printBackCombo.addItem(new ValueItem("", Messages.get("doc.PrintAll")));
            printBackCombo.addItem(new ValueItem("false", Messages.get("doc.PrintInput")));
            docItems.add(new PropertyItem(DocAttributes.names[i],
                Messages.get("doc.m." + DocAttributes.labels[i]), printBackCombo));
          }else if(DocAttributes.names[i].equals("id")){
            PropertyItem idItem = new PropertyItem(DocAttributes.names[i],
                Messages.get("doc.m." + DocAttributes.labels[i]), new com.hg.swing.TextArea());
            ( (JTextField)idItem.editor).setEditable(false);
            docItems.add(idItem);
          }
          else {
            docItems.add(new PropertyItem(DocAttributes.names[i],
                Messages.get("doc.m." + DocAttributes.labels[i]), new com.hg.swing.TextArea()));
          }
        }
        // 布局
        docItems.add(createGroupItem(Messages.get("doc.Layout"),
                                     new String[] {
                                     "sizeType", "layoutFlow", "padding",
                                     "margin"}));
        // The document's size types stop at autoheight; autofont and autotip are offered only to
        // elements.
        ComboBox sizeTypeEditor = new ComboBox();
        sizeTypeEditor.addItem(new ValueItem("normal", Messages.get("doc.SizeNormal")));
        sizeTypeEditor.addItem(new ValueItem("autosize", Messages.get("doc.SizeAuto")));
        sizeTypeEditor.addItem(new ValueItem("autowidth", Messages.get("doc.SizeAutoWidth")));
        sizeTypeEditor.addItem(new ValueItem("autoheight", Messages.get("doc.SizeAutoHeight")));
        docItems.add(new PropertyItem("sizeType", Messages.get("doc.SizeType"),
                                   sizeTypeEditor));

        // 布局方向
        ComboBox layoutEditor = new ComboBox();
        layoutEditor.addItem(new ValueItem("h", Messages.get("doc.LayoutFlowH")));
        layoutEditor.addItem(new ValueItem("v", Messages.get("doc.LayoutFlowV")));
        layoutEditor.setSelectedIndex(0);
        docItems.add(new PropertyItem("layoutFlow", Messages.get("doc.LayoutFlow"),
                                   layoutEditor));
        // The document's padding defaults to "4", unlike the element default of "2".
        docItems.add(new PropertyItem("padding", Messages.get("doc.a.Padding"),
                                   ComboBox.create(new String[] {"0","4", "8", "10", "20", "40"}, "4")));

        docItems.add(new PropertyItem("margin", Messages.get("doc.a.Margin"),
                                   ComboBox.create(new String[] {"0","4", "8", "10", "20", "40"}, "0")));
        addStrokeItems(docItems);
        docItems.add(createGroupItem(Messages.get("doc.Thumb"),
            new String[]{"thumb"}));
        // The thumbnail item has an empty label, so it is drawn under its group header without a
        // label column.
        docItems.add(new PropertyItem("thumb", "",
            new ThumbnailPanel(designer)));


        docItems.add(createSpacer());
        // This must be set before bindListeners and createPanel, which both read propertyItems.
        this.propertyItems = docItems;
        bindListeners();
        docPanel =this.createPanel();

      }
    this.propertyItems = docItems;
    return docPanel;
  }

  /**
   * Built by ensurePanel for index 2 ("Line"). Passing "line" gives start and end points instead
   * of a bounding box.
   */
  private ArrayList buildArrowItems() {
    ArrayList list = new ArrayList();
    list.add(new PropertyItem("startArrow", Messages.get("doc.a.StartArrow"),
                               createArrowCombo()));
    list.add(new PropertyItem("endArrow", Messages.get("doc.a.EndArrow"),
                               createArrowCombo()));
    ComboBox lineStyleEditor = new ComboBox();
    lineStyleEditor.addItem(new ValueItem("line", Messages.get("doc.a.LineStyleLine")));
    lineStyleEditor.addItem(new ValueItem("broken", Messages.get("doc.a.LineStyleBroken")));
    lineStyleEditor.addItem(new ValueItem("arc", Messages.get("doc.a.LineStyleArc")));
    lineStyleEditor.addItem(new ValueItem("arc2", Messages.get("doc.a.LineStyleArc2")));
    list.add(new PropertyItem("lineStyle", Messages.get("doc.a.LineStyle"),
                               lineStyleEditor));

    return buildBaseItems(list, "line");
  }

  private ComboBox createArrowCombo() {
    ComboBox arrowCombo = new ComboBox();
    // IconItemRenderer draws each entry's icon next to its label.
    arrowCombo.setRenderer(new IconItemRenderer());
    // The "none" entry uses a plain 16x16 horizontal line at y = 8.
    BufferedImage arrowImg = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g2 = (Graphics2D) arrowImg.getGraphics();
    g2.setColor(Color.BLACK);
    g2.setStroke(new BasicStroke(1));
    // The none icon is drawn on a transparent 16x16 ARGB image.
    g2.drawLine(0, 8, 16, 8);
    arrowCombo.addItem(new IconItem("", Messages.get("doc.a.ArrowNone"), new ImageIcon(arrowImg)));
    // The other five entries use createArrowIcon with the same type string as their stored value.
    arrowCombo.addItem(new IconItem("bias", Messages.get("doc.a.ArrowBias"),
        createArrowIcon("bias")));
    arrowCombo.addItem(new IconItem("triangle", Messages.get("doc.a.ArrowTriangle"),
        createArrowIcon("triangle")));
    arrowCombo.addItem(new IconItem("circle", Messages.get("doc.a.ArrowCircle"),
        createArrowIcon("circle")));
    arrowCombo.addItem(new IconItem("rhombus", Messages.get("doc.a.ArrowRhombus"),
        createArrowIcon("rhombus")));
    arrowCombo.addItem(new IconItem("rect", Messages.get("doc.a.ArrowRect"),
        createArrowIcon("rect")));
    return arrowCombo;
  }

  /**
   * Scales the arrow image to 16 pixels and turns white into fully transparent, so only the arrow
   * shows against the list background.
   */
  private Icon createArrowIcon(String type){
    BufferedImage img = HorizontalRule.createArrowImage(type, 1.0);
    BufferedImage img2 = GraphicsUtil.scaleToFit(img, 16);
    // A tolerance of 0 replaces only exact white; other light pixels stay.
    BufferedImage img3 = GraphicsUtil.replaceColorWithTolerance(img2, Color.WHITE, new Color(255, 255, 255, 0), 0);
    return new ImageIcon(img3);
  }

  /**
   * Built by ensurePanel for index 3 ("Arc"). The arc type values come from EllipseElement
   * constants.
   */
  private ArrayList buildArcItems() {
    ArrayList list = new ArrayList();
    ComboBox typeEditor = new ComboBox();
    typeEditor.addItem(new ValueItem(EllipseElement.OPEN, Messages.get("doc.a.ArcTypeOpen")));
    typeEditor.addItem(new ValueItem(EllipseElement.CHORD, Messages.get("doc.a.ArcTypeChord")));
    typeEditor.addItem(new ValueItem(EllipseElement.PIE, Messages.get("doc.a.ArcTypePie")));
    typeEditor.addItem(new ValueItem(EllipseElement.RING, Messages.get("doc.a.ArcTypeRing")));
    typeEditor.addItem(new ValueItem(EllipseElement.THIN_RING, Messages.get("doc.a.ArcTypeThinRing")));
    typeEditor.addItem(new ValueItem(EllipseElement.THICK_RING, Messages.get("doc.a.ArcTypeThickRing")));
    list.add(new PropertyItem("type", Messages.get("doc.a.ArcType"),
                               typeEditor));
    ComboBox startAngleEditor = ComboBox.create(new String[] {"0", "90", "180", "270", "360"}, "0") ;
    list.add(new PropertyItem("start", Messages.get("doc.a.ArcStart"),
                               startAngleEditor));
    // Start angle defaults to 0 and extent to 360, so a new arc starts as a full ellipse.
    ComboBox extentEditor = ComboBox.create(new String[] {"0", "90", "180", "270", "360"}, "360") ;
    list.add(new PropertyItem("extent", Messages.get("doc.a.ArcExtent"),
                               extentEditor));

    return addCommonItems(list);
  }

  /**
   * Built by ensurePanel for index 20 ("SText"). The font name chooser also updates the font of
   * the text editor so it previews the chosen face.
   */
  private ArrayList buildTextCompItems() {
    ArrayList list = new ArrayList();
    list.add(new PropertyItem("text", Messages.get("doc.a.Text"),
                                          new com.hg.swing.TextArea()));
    FontChooser nameField = createFontNameField();
    nameField.setPreferredSize(new Dimension(0, nameField.getPreferredSize().height));
    // When the font changes, the text field switches to that font only if it can display every
    // non-space character of the text. Otherwise it falls back to XFont's font for an empty name.
    // Empty text always takes the chosen font.
    nameField.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ev) {
        // getValue reads the name just chosen; XFont builds a plain 12 point font for it.
        Font font = XFont.createFont(getValue("fontName"), Font.PLAIN, 12);
        PropertyItem textItem = FilterFactory.this.getItem("text");
        // The font is applied only when the text item's editor is a ButtonField; otherwise the
        // listener changes nothing.
        if (textItem != null && textItem.editor instanceof ButtonField) {
          com.hg.swing.TextArea txtArea = ( (ButtonField) textItem.editor).getTextField();
          String text = getValue("text");
          boolean canDraw = true;
          // For example, with text "A B" only 'A' and 'B' are checked; the space is skipped.
          for (int i = 0; i < text.length(); i++) {
            if (!Character.isSpaceChar(text.charAt(i)) &&
                !font.canDisplay(text.charAt(i))) {
              canDraw = false;
              break;
            }
          }
          if (canDraw) {
            txtArea.setFont(font);
          } else {
            txtArea.setFont(XFont.createFont("", Font.PLAIN, 12));
          }
        }
      }
    });
    list.add(new PropertyItem("fontName", Messages.get("doc.FontName"),
                                          nameField));

    list.add(new PropertyItem("bold", Messages.get("doc.FontBold"),
                                          checkComp()));
    list.add(new PropertyItem("italic", Messages.get("doc.FontItalic"),
                                          checkComp()));
    // Spacing presets run from "0" to "150", and a localized "auto" entry is appended after them.
    ComboBox spaceEditor = ComboBox.create(new String[] {"0", "25", "50", "75", "100", "150"}, "0");
    spaceEditor.addItem(new ValueItem("auto", Messages.get("doc.a.SpacingAuto")));
    list.add(new PropertyItem("spacing", Messages.get("doc.a.Spacing"), spaceEditor));
    list.add(new PropertyItem("format", Messages.get("doc.a.Format"),
                               createFormatCombo()));

    return addCommonItems(list);
  }

  /**
   * Built by ensurePanel for index 22 ("Path"). The draw type list here omits repeat, 9-grid,
   * 4-corner and center.
   */
  private ArrayList buildShapeItems() {
    ArrayList list = new ArrayList();
    list.add(new PropertyItem("shape", Messages.get("doc.a.Shape"), new ShapeToolBar(designer)));

    ComboBox drawTypeEditor = new ComboBox();
    drawTypeEditor.addItem(new ValueItem(ImageElement.ZOOM, Messages.get("doc.DrawTypeZoom")));
    drawTypeEditor.addItem(new ValueItem(ImageElement.FACT, Messages.get("doc.DrawTypeFact")));
    drawTypeEditor.addItem(new ValueItem(ImageElement.ADJUST, Messages.get("doc.DrawTypeAdjust")));
    drawTypeEditor.addItem(new ValueItem(ImageElement.ADJUST + "left", Messages.get("doc.DrawTypeAdjustLeft")));
    drawTypeEditor.addItem(new ValueItem(ImageElement.ADJUST + "right", Messages.get("doc.DrawTypeAdjustRight")));
    drawTypeEditor.addItem(new ValueItem(ImageElement.ADJUST + "top", Messages.get("doc.DrawTypeAdjustTop")));
    drawTypeEditor.addItem(new ValueItem(ImageElement.ADJUST + "bottom", Messages.get("doc.DrawTypeAdjustBottom")));
    list.add(new PropertyItem("drawType", Messages.get("doc.DrawType"),
                                          drawTypeEditor));
    // Repeat counts run 1 to 10, then 20, 50 and 100, with "1" as the default.
    ComboBox repeatEditor = ComboBox.create("1,2,3,4,5,6,7,8,9,10,20,50,100".split(","), "1");
    list.add(new PropertyItem("repeat", Messages.get("doc.a.Repeat"),
        repeatEditor));

    return addCommonItems(list);
  }

  /**
   * Built by ensurePanel for index 21 ("Polygon"). Point counts run 3 to 10, with "3" preselected.
   */
  private ArrayList buildPointsItems() {
    ArrayList list = new ArrayList();
    ComboBox pointsCombo = ComboBox.create("3,4,5,6,7,8,9,10".split(","), "3");
    list.add(new PropertyItem("points", Messages.get("doc.a.Points"), pointsCombo));

    return addCommonItems(list);
  }

  /**
   * Built by ensurePanel for index 17 ("Group"), with a text expression and the short draw type
   * list.
   */
  private ArrayList buildGroupItems() {
    ArrayList list = new ArrayList();
    list.add(new PropertyItem("text", Messages.get("doc.CompGroup"),
        new ExpressionField(this.designer)));
    ComboBox drawTypeEditor = new ComboBox();
    drawTypeEditor.addItem(new ValueItem(ImageElement.ZOOM, Messages.get("doc.DrawTypeZoom")));
    drawTypeEditor.addItem(new ValueItem(ImageElement.FACT, Messages.get("doc.DrawTypeFact")));
    drawTypeEditor.addItem(new ValueItem(ImageElement.ADJUST, Messages.get("doc.DrawTypeAdjust")));
    drawTypeEditor.addItem(new ValueItem(ImageElement.ADJUST + "left", Messages.get("doc.DrawTypeAdjustLeft")));
    drawTypeEditor.addItem(new ValueItem(ImageElement.ADJUST + "right", Messages.get("doc.DrawTypeAdjustRight")));
    drawTypeEditor.addItem(new ValueItem(ImageElement.ADJUST + "top", Messages.get("doc.DrawTypeAdjustTop")));
    drawTypeEditor.addItem(new ValueItem(ImageElement.ADJUST + "bottom", Messages.get("doc.DrawTypeAdjustBottom")));
    list.add(new PropertyItem("drawType", Messages.get("doc.DrawType"),
                                          drawTypeEditor));
    return addCommonItems(list);
  }

	/**
	 * Built by ensurePanel for index 18 ("Table"). Header and footer row counts run 0 to 5;
	 * hfRepeat stores "", "header", "footer" or the pair "header,footer".
	 */
	private ArrayList buildTableItems() {
		ArrayList list = new ArrayList();
		list.add(new PropertyItem("header", Messages.get("doc.a.Header"), ComboBox.create(
				"0,1,2,3,4,5".split(","), "0")));
		list.add(new PropertyItem("footer", Messages.get("doc.a.Footer"), ComboBox.create(
				"0,1,2,3,4,5".split(","), "0")));
		ComboBox hfRepeatCombo = new ComboBox();
    hfRepeatCombo.addItem(new ValueItem("", ""));
    hfRepeatCombo.addItem(new ValueItem("header", Messages.get("doc.a.HFRepeatHeader")));
    hfRepeatCombo.addItem(new ValueItem("footer", Messages.get("doc.a.HFRepeatFooter")));
    hfRepeatCombo.addItem(new ValueItem("header,footer", Messages.get("doc.a.HFRepeatHeaderFooter")));
		list.add(new PropertyItem("hfRepeat", Messages.get("doc.a.HFRepeat"),
				hfRepeatCombo));
    // The data editor is a DataField, whose button goes through loadData.
    list.add(new PropertyItem("data", Messages.get("doc.a.Data"), new DataField(
        this, this.designer)));
    list.add(new PropertyItem("merge", Messages.get("doc.a.Merge"), checkComp()));

    // An input group follows the data settings, with a check box and a target type list.
    list.add(createGroupItem(Messages.get("doc.CompInput"),
                            new String[] {"input", "tarType"}));
    list.add(new PropertyItem("input", Messages.get("doc.CompInput"), checkComp()));
    // 目标类型
    ComboBox tarTypeEditor = new ComboBox();
    // "table" is first, followed by one "chart:" entry for each type in ChartTypes.list(), in that
    // order.
    tarTypeEditor.addItem(new ValueItem("table", Messages.get("doc.CompTable")));
		// Chart targets are stored as "chart:" followed by the chart type's value.
		List chartTypes = ChartTypes.list();
		for (int i = 0; i < chartTypes.size(); i++) {
			ValueItem chartType = (ValueItem) chartTypes.get(i);
			tarTypeEditor.addItem(new ValueItem("chart:" + chartType.value,
					chartType.label));
		}
    list.add(new PropertyItem("tarType",
                               Messages.get("doc.a.TarType"), tarTypeEditor));

    return addCommonItems(list);
  }

  /**
   * 构建只含通用属性的属性表
   * @return ArrayList
   */
  private ArrayList buildEmptyItems() {
    return addCommonItems(new ArrayList());
  }

  /**
   * Built by ensurePanel for index 6 ("If"), with a rect or content target and a condition
   * expression.
   */
  private ArrayList buildConditionItems() {
    ArrayList list = new ArrayList();
    // 目标类型
    ComboBox tarTypeEditor = new ComboBox();
    tarTypeEditor.addItem(new ValueItem("rect", Messages.get("doc.a.TarTypeRect")));
    tarTypeEditor.addItem(new ValueItem("content", Messages.get("doc.a.TarTypeContent")));
    list.add(new PropertyItem("tarType",
                               Messages.get("doc.a.TarType"), tarTypeEditor));
    list.add(new PropertyItem("condition", Messages.get("doc.a.Condition"),
                               new ExpressionField(this.designer)));
    return addCommonItems(list);
  }

  /**
   * Returns a new list holding only a target type combo with "rect" and "content"; the If, While,
   * For and data builders start from it.
   */
  private ArrayList createTarTypeList() {
    ArrayList list = new ArrayList();
    // 目标类型
    ComboBox tarTypeEditor = new ComboBox();
    tarTypeEditor.addItem(new ValueItem("rect", Messages.get("doc.a.TarTypeRect")));
    tarTypeEditor.addItem(new ValueItem("content", Messages.get("doc.a.TarTypeContent")));
    list.add(new PropertyItem("tarType",
                               Messages.get("doc.a.TarType"), tarTypeEditor));
    return list;
  }

  /**
   * Built by ensurePanel for index 10 ("While"); it has the same items as the If table.
   */
  private ArrayList buildIfItems() {
    ArrayList list = createTarTypeList();
    list.add(new PropertyItem("condition", Messages.get("doc.a.Condition"),
                               new ExpressionField(this.designer)));
    return addCommonItems(list);
  }

  /**
   * Built by ensurePanel for index 7 ("For"). "from" is free text defaulting to "1", and "to" is a
   * combo of 1 to 10 defaulting to "10".
   */
  private ArrayList buildRepeatItems() {
    ArrayList list = createTarTypeList();
    list.add(new PropertyItem("from", Messages.get("doc.a.From"),
        new com.hg.swing.TextArea("1")));
    list.add(new PropertyItem("to", Messages.get("doc.a.To"),
        ComboBox.create("1,2,3,4,5,6,7,8,9,10".split(","), "10")));
    return addCommonItems(list);
  }

  /**
   * The item is named after the label and has an empty label of its own, so getPropertyPairs skips
   * it. The GroupLabel shows the label and knows which property names belong under it.
   */
  private PropertyItem createGroupItem(String label, String[] names) {
    return new PropertyItem(label, "",
                                  new GroupLabel(label, names));
  }

  /**
   * Returns a new list with a target type and a data editor; several data-driven tables build on
   * it.
   */
  private ArrayList createBaseItems() {
    ArrayList list = createTarTypeList();
    list.add(new PropertyItem("data", Messages.get("doc.a.Data"),
                               new DataField(this, this.designer)));

    return list;
  }

  /**
   * Built by ensurePanel for index 14 ("Cross"). Left and top group items and statistics are free
   * text.
   */
  private ArrayList buildGroupLeftItems(){
    ArrayList list = createBaseItems();
    // 删掉direction属性
    for(int i=0;i<list.size();i++){
      PropertyItem item = (PropertyItem)list.get(i);
      if(item.name.equals("direction")){
        list.remove(i);
        break;
      }
    }

    list.add(new PropertyItem("leftGroupItems", Messages.get("doc.a.LeftGroupItems"),
        new com.hg.swing.TextArea()));
    list.add(new PropertyItem("topGroupItems", Messages.get("doc.a.TopGroupItems"),
        new com.hg.swing.TextArea()));
    list.add(new PropertyItem("statItems", Messages.get("doc.a.StatItems"),
        new com.hg.swing.TextArea()));

    return addCommonItems(list);
  }

  /**
   * Built by ensurePanel for index 15 ("GroupSet"), adding group items and statistics to the base
   * items.
   */
  private ArrayList buildGroupOnlyItems() {
    ArrayList list = createBaseItems();
    // 删掉direction属性
    for (int i = 0; i < list.size(); i++) {
      PropertyItem item = (PropertyItem) list.get(i);
      if (item.name.equals("direction")) {
        list.remove(i);
        break;
      }
    }

    list.add(new PropertyItem("groupItems", Messages.get("doc.a.GroupItems"),
        new com.hg.swing.TextArea()));
    list.add(new PropertyItem("statItems", Messages.get("doc.a.StatItems"),
        new com.hg.swing.TextArea()));

    return addCommonItems(list);
  }
  /**
   * Built by ensurePanel for index 16 ("PageSet"). The rows combo is editable and offers multiples
   * of 5.
   */
  private ArrayList buildPageRowsItems(){
    ArrayList list = createBaseItems();

    ComboBox pageRowsCombo = new ComboBox();
    pageRowsCombo.setEditable(true);
    // Offers 5 to 50 rows in steps of 5.
    for(int i=1;i<11;i++){
      pageRowsCombo.addItem(String.valueOf(i*5));
    }
    list.add(new PropertyItem("pageRows", Messages.get("doc.a.PageRows"),
                   pageRowsCombo));

    return addCommonItems(list);
  }
  /**
   * Built by ensurePanel for index 9 ("Field").
   */
  private ArrayList buildPlainItems(){
    ArrayList list = createBaseItems();

    return addCommonItems(list);
  }

  /**
   * Built by ensurePanel for index 11 ("Chart"). The local typeCombo from ChartTypes shadows the
   * ext type field, which stays as it was.
   */
  private ArrayList buildChartItems() {
    ArrayList list = new ArrayList();
    ComboBox typeCombo = ChartTypes.createCombo();

    list.add(new PropertyItem("type", Messages.get("doc.a.Type"),
                                          typeCombo));
    list.add(new PropertyItem("title", Messages.get("doc.a.Title"),
                                          new com.hg.swing.TextArea()));
    list.add(new PropertyItem("subTitle", Messages.get("doc.a.SubTitle"),
                                          new com.hg.swing.TextArea()));
    // Both axis label combos are editable, start with "" and offer "hidden"; any other typed text
    // is kept as is.
    ComboBox labelXCombo = new ComboBox();
    labelXCombo.setEditable(true);
    labelXCombo.addItem("");
    labelXCombo.addItem(new ValueItem("hidden", Messages.get("doc.a.Hidden")));
    list.add(new PropertyItem("labelX", Messages.get("doc.a.labelX"),
                               labelXCombo));
ComboBox labelYCombo = new ComboBox();
    labelYCombo.setEditable(true);
    labelYCombo.addItem("");
    labelYCombo.addItem(new ValueItem("hidden", Messages.get("doc.a.Hidden")));
    list.add(new PropertyItem("labelY", Messages.get("doc.a.labelY"),
                               labelYCombo));
    ComboBox legendCombo = new ComboBox();
    // Legend positions are stored as "auto", "top", "bottom", "left", "right" or "hidden".
    legendCombo.addItem(new ValueItem("auto", Messages.get("doc.a.Auto")));
    legendCombo.addItem(new ValueItem("top", Messages.get("doc.a.Top")));
    legendCombo.addItem(new ValueItem("bottom", Messages.get("doc.a.Bottom")));
    legendCombo.addItem(new ValueItem("left", Messages.get("doc.a.Left")));
    legendCombo.addItem(new ValueItem("right", Messages.get("doc.a.Right")));
    legendCombo.addItem(new ValueItem("hidden", Messages.get("doc.a.Hidden")));
    list.add(new PropertyItem("legend", Messages.get("doc.a.Legend"),
                               legendCombo));

    // PaletteField gets this panel so the generated palette can be written into its own text.
    list.add(new PropertyItem("palette", Messages.get("doc.a.Palette"),
                                                new PaletteField(this)));
    FontChooser nameField = createFontNameField();
    nameField.setPreferredSize(new Dimension(0, nameField.getPreferredSize().height));
    list.add(new PropertyItem("fontName", Messages.get("doc.FontName"),
                               nameField));
    ComboBox sizeCombo = PathProvider.fontSizeCombo();
    // "hidden" is inserted at position 1, right after the first size entry.
    sizeCombo.insertItemAt(new ValueItem("hidden", Messages.get("doc.a.Hidden")), 1);
    list.add(new PropertyItem("fontSize", Messages.get("doc.FontSize"),
                               sizeCombo));
    list.add(new PropertyItem("fontColor", Messages.get("doc.FontColor"),
                               new ColorChooser(Color.BLACK, "cfont")));

    // 数据集相关
    list.add(createGroupItem(Messages.get("doc.a.Data"),
                            new String[] {"data","dataItem", "rowset", "conn", "sql",  "maxRows"}));
    // The data button opens the chart data dialog; dataItem uses a ChartDataEditor bound to this
    // panel.
    list.add(new PropertyItem("data", Messages.get("doc.a.Data"),
                               new ChartDataField(this, this.designer)));
    list.add(new PropertyItem("dataItem", Messages.get("doc.a.DataItem"),
                               new ChartDataEditor(this)));

    ArrayList items = createBaseItems();
    removeItemNamed(items, "data");
    removeItemNamed(items, "tarType");
    list.addAll(items);

    return addCommonItems(list);
  }

  /**
   * Returns null unless the target is a chart's widget whose query succeeds. The session is always
   * closed, and errors from the query or the close are ignored.
   */
  protected List getDbFields() {
    // The target must be a Widget whose element is a ChartElement; for any other target no session
    // is opened.
    List cols = null;
    if (target instanceof Widget && ((Widget) target).element instanceof ChartElement) {
      Widget chartView = (Widget)
          target;
      // A session is opened on the widget's document for this single query.
      com.hg.sql.DataSession session = com.hg.sql.SqlUtil.openConnection(chartView.getDocument());
      try {
        // The query's fields are cloned, so the list returned is not the query's own.
        cols = ( (ChartElement) chartView.element).query(session).
            cloneFields();
      }
      catch (HgException ex) {
      }
      finally {
        try {
          session.close();
        }
        catch (HgException ex) {
        }
      }
    }
    return cols;
  }

  /**
   * Removes only the first item with that name.
   */
  private void removeItemNamed(ArrayList items, String name) {
    // The list is changed in place.
    for (int i = 0; i < items.size(); i++) {
      if (((PropertyItem) items.get(i)).name.equals(name)) {
        items.remove(i);
        break;
      }
    }
  }
  /**
   * Opens the data dialog on the target's data. The last branch assumes a Widget whose element is
   * a RowListDoc; any other target throws ClassCastException. On OK the editor is updated and the
   * property is written.
   */
  public void loadData(){
    // A new dialog is made on each call.
    DataDialog dlg = new DataDialog(designer);
    // The checks run in order: a RowListDoc target, a Widget holding a Group, a Group target, then
    // the widget's element read as a RowListDoc.
    if (this.target instanceof RowListDoc) {
      dlg.edit( ( (RowListDoc) target).queryText);
    }
    else if (this.target instanceof Widget && ((Widget) target).element instanceof Group) {
      // Group data is passed as the group's string form rather than a query text.
      dlg.edit(( (Group) ( (Widget) target).element).toString());
    }
    else if (this.target instanceof Group) {
      dlg.edit(( (Group) target).toString());
    }
    else {
      dlg.edit( ((RowListDoc) ( (Widget) target).element).queryText);
    }
    // setValue shows the result in the data editor, and setProperty then writes it to the
    // selection.
    if(dlg.confirmed){
      String data = dlg.getResult();
      setValue("data",data);
      setProperty("data", data);
    }
  }
  /**
   * Returns null when the target is none of these types.
   */
  private Item resolveElement(Object target) {
    // A Widget and a PageRow each give their element, and a RootNode gives its content. An Item is
    // returned as it is.
    Item element = null;
    if (target instanceof Widget) {
      element = ( (Widget) target).element;
    }
    else if (target instanceof PageRow) {
      element = ( (PageRow) target).element;
    }
    else if (target instanceof RootNode) {
      element = ( (RootNode) target).content;
    }
    else if (target instanceof Item) {
      element = (Item) target;
    }
    return element;
  }

  /**
   * The first "param" item whose editor is a ParamPanel wins; if none is found, the current field
   * is returned unchanged.
   */
  private ParamPanel getParamPanel(ArrayList items) {
    for (int i = 0; i < items.size(); i++) {
      PropertyItem item = (PropertyItem) items.get(i);
      if (item.name.equals("param") && item.editor instanceof ParamPanel) {
        return (ParamPanel) item.editor;
      }
    }
    return paramPanel;
  }

  /**
   * Reloads the panel for a new selection: commits a pending field, then loads either the document
   * table or the table for the element's type.
   */
  public void setTarget(Object target) {
    // 先提交仍有焦点的控件的值
    if (focusName != null) {
      // The pending value is read from the editor before the target changes, so it goes to the
      // element that was being edited.
      String lastname = getValue(focusName);
      String name = focusName;
      // focusName is cleared before the commit. setProperty can call setTarget again (for blocks,
      // a cdoc source change or an ext type change), and a name still set there would be committed
      // a second time. The commit must also run before updating is raised, since setProperty
      // ignores every call while updating is true.
      focusName = null;

      setProperty(name, lastname);
    }

    // While updating is true, setProperty returns at once. Events fired by combos and check boxes
    // as setValue fills them are therefore not written back to the element. The finally block
    // always lowers the flag, also after the early return.
    updating = true;
    try{
    this.target = target;
    // 当选择为空时即文档设置
    if (this.target == null) {
      // The document comes from the designer's current editor.
      DocumentContext doc = this.designer.getEditor().getDocument();
      // The document's table must be the current one before its values are shown in it.
      getDocPanel();
      for (int i = 0; i < DocAttributes.names.length; i++) {
          // "view" defaults to "text"; every other document attribute defaults to the empty
          // string.
          setValue(DocAttributes.names[i], doc.getAttr(DocAttributes.names[i],
              (DocAttributes.names[i].equals("view")?"text":"")));
      }
      // printBack is read again with the default "true", replacing the empty default the loop gave
      // it.
      setValue("printBack", doc.getAttr("printBack", "true"));
      if(getItem("thumb")!=null&& getItem("thumb").editor instanceof ThumbnailPanel){
        ( (ThumbnailPanel)getItem("thumb").editor).setThumbnailPath(doc.
            getAttr("thumb"));
      }

      // Body layer attributes are loaded after the document attributes, so a body layer value with
      // the same name replaces the one shown by the loop above.
      HashMap attrs = doc.bodyLayer.getAttributes();
      String name;
      for(Iterator i = attrs.keySet().iterator();i.hasNext();){
        name = (String)i.next();
        // Only String values are shown; other attribute values are skipped.
        if(attrs.get(name) instanceof String)
          setValue(name, (String)attrs.get(name));
      }
      // A preferred width of 0 lets the scroll pane size the table horizontally, while the height
      // is kept for scrolling.
      this.getDocPanel().setPreferredSize(new Dimension(0,
          getDocPanel().getPreferredSize().height));
      scrollPane.setViewportView(this.getDocPanel());

      // The guide button is hidden for the document, and the finally block then hides the whole
      // toolbar.
      this.guideButton.setVisible(false);
      // The toolbar and scroll pane are added back if the toolbar has been removed from the main
      // panel.
      if(toolBar.getParent()==null){
        this.mainPanel.add(toolBar, BorderLayout.NORTH);
        this.mainPanel.add(scrollPane, BorderLayout.CENTER);
      }
      return;
    }
    // 根据类型加载属性
    Item element = resolveElement(target);

    // getTypeIndex also builds the type's table on first use through ensurePanel. For types 12 and
    // 28 that creates paramPanel, which the branch below needs.
    currentType = getTypeIndex(element);

    HashMap attrs = element.getAttributes();
    if (currentType == 12 || currentType == 28) {
      paramPanel = getParamPanel(itemLists[currentType]);
      // Parameters come from a CdocView element, from an HttpImageView target, or from a new
      // HttpImageView wrapped around a WebContentElement.
      if (element instanceof CdocView) {
        paramPanel.setParams( ( (CdocView) element).getParams());
      }
      else if (target instanceof HttpImageView) {
        paramPanel.setParams( ( (HttpImageView) target).getAttributeList());
      }
      else if (element instanceof WebContentElement) {
        paramPanel.setParams(new HttpImageView(this.designer,
            (WebContentElement) element).getAttributeList());
      }
      // When the element has no "param" text yet, the panel's current text is stored in attrs
      // under that key, so the loop below shows it.
      if (MapUtil.getString(attrs, "param").length() == 0) {
        attrs.put("param", paramPanel.getParamText());
      }
      // propertyItems points at the parameter editors only long enough to bind listeners to them.
      // It is set back to the type's own list further down.
      this.propertyItems = paramPanel.getPropertyPanel().propertyItems;
      bindListeners();
      for (int i = 0; i < propertyItems.size(); i++) {
        PropertyItem item = (PropertyItem)propertyItems.get(i);
        JComponent comp;
        if (item.editor instanceof JButton ||
            item.editor instanceof JLabel || item.editor instanceof
            GroupLabel) {
          // Buttons and labels are skipped, as in bindListeners.
          comp = null;
        }
        else if (item.editor instanceof ExpressionField) {
          comp = ( (ExpressionField) item.editor).textComponent;
        }
        else {
          comp = item.editor;
        }
        if (comp != null) {
          // Every parameter editor is named "param". Focus and action events from any of them are
          // handled as a change of the single "param" property.
          comp.setName("param");
        }
      }

      // The height is the rows above the parameter panel plus the panel itself. For example, a
      // header of 300 and parameters of 120 give 420.
      this.typePanels[currentType].setPreferredSize(new Dimension(0,
          headerHeight + paramPanel.getPreferredSize().height));

    } else if (currentType == 13) {
      // The combo entry whose value equals the element's "type" is selected. With no match, the
      // previous selection stays.
      String typeChar = MapUtil.getString(attrs, "type", "");
      // Ext type values are compared with the element's "type" attribute, which defaults to ""
      // when absent.
      for (int i = 0; i < typeCombo.getItemCount(); i++) {
        if ( ( (ValueItem) typeCombo.getItemAt(i)).value.equals(typeChar)) {
          typeCombo.setSelectedIndex(i);
          break;
        }
      }
      // getTypeComponent can replace propertyItems while it builds a new ParamPanel; the
      // assignment below restores it.
      chartPanel.setContent(getTypeComponent());
      this.typePanels[currentType].setPreferredSize(new Dimension(0,
          headerHeight + chartPanel.getPreferredSize().height));

    }

		// This restores the type's own item list after the branches above swapped it, so setValue
		// below finds names in it.
		propertyItems = itemLists[currentType];
		// The guide button is shown only for types 8, 14, 15, 16, 18, 19 and 29.
		this.guideButton.setVisible(currentType == 8 || currentType == 14 || currentType == 15 || currentType == 16 || currentType == 18 || currentType == 19 || currentType==29);
		// 加载全部属性,应当在具体panel属性加载后设置
		String key;
		// Only String attribute values are shown. The loop runs after the type branches, so
		// attribute values replace any value those branches put in an editor.
		for (Iterator i = attrs.keySet().iterator(); i.hasNext();) {
			key = (String) i.next();
			if (attrs.get(key) instanceof String) {
				setValue(key, (String) attrs.get(key));
			}
		}

		// The type's panel becomes the scroll view each time, even when the type is the same as
		// before.
		this.scrollPane.setViewportView(this.typePanels[currentType]);
		if (this.toolBar.getParent() == null) {
			this.mainPanel.add(toolBar, BorderLayout.NORTH);
			this.mainPanel.add(scrollPane, BorderLayout.CENTER);
		}

    }finally{
      // The toolbar holds the data widgets' commands (the guide and the colour scheme), so it is
      // shown exactly when the guide button is. For document settings both are hidden.
      toolBar.setVisible(guideButton.isVisible());
      updating = false;
    }
  }

  /**
   * Returns the ParamPanel for the selected ext type, built once and cached by type name in
   * compPanels. The index check relies on typeCombo listing the types in the same order as
   * FooterElement.getChartTypes(). Building a new panel leaves propertyItems pointing at its
   * items.
   */
  private JComponent getTypeComponent(){
    // The selected index is looked up in the type list again on every call, so a cached panel is
    // found by its type name.
    if (typeCombo.getSelectedItem() != null) {
      try {
        if(typeCombo.getSelectedIndex()<FooterElement.getChartTypes().size()){
        ExtTypeDef item = (ExtTypeDef)
          FooterElement.getChartTypes().get(typeCombo.
                                            getSelectedIndex());
        if (compPanels.containsKey(item.name)) {
          // A cached panel is returned without binding listeners again.
          return (JComponent) compPanels.get(item.name);
        }
        else {
          // The new panel is filled from the type definition's attributes, then its items are
          // wired to this panel before it is cached.
          ParamPanel configPanel = new ParamPanel(this.designer);
          configPanel.setParams(item.attributes);
          this.propertyItems = configPanel.getPropertyPanel().propertyItems;
          bindListeners();
          compPanels.put(item.name, configPanel);
          return configPanel;
        }
        }
      }
      catch (Exception ex1) {
      }
    }
    // With no selection, a failed lookup or an index past the list, an empty decorated panel is
    // returned. This panel is new on every call and is not cached.
    JPanel noneCompPanel = new JPanel();
    ToolBarUtil.decorate(noneCompPanel);
    noneCompPanel.setPreferredSize(noneCompPanel.getMinimumSize());
    return noneCompPanel;
  }

  /**
   * This maps an element to its index in typeNames and itemLists. The first matching instanceof
   * wins, so a class has to be tested before any class it extends. DocElement comes last as the
   * general case, and an element matching nothing stays at 0. This method never yields 9. It also
   * builds the matching table through ensurePanel.
   */
  private int getTypeIndex(Item element) {
    // The tests run in the order written and the first match sets the index. For example,
    // QueryResultView is tested before RowListDoc, so an element of both types gets 29.
    int typeId = 0;
    if (element instanceof DocParagraph) {
      typeId = 0;
    }
    else if (element instanceof Block) {
      typeId = 1;
    }
    else if (element instanceof HorizontalRule) {
      typeId = 2;
    }
    else if (element instanceof EllipseElement) {
      typeId = 3;
    }
    else if (element instanceof ImageElement) {
      typeId = 5;
    }
    else if (element instanceof TarElement) {
      typeId = 6;
    }
    else if (element instanceof LoopBlock) {
      typeId = 7;
    }
    else if (element instanceof CrossTab) {
      typeId = 14;
    }
    else if (element instanceof GroupSetElement) {
      typeId = 15;
    }
    else if (element instanceof PageSetBlock) {
      typeId = 16;
    }
    else if (element instanceof LogoData) {
      typeId = 17;
    }
    else if (element instanceof Group) {
      typeId = 18;
    }
    else if (element instanceof Cell2) {
      typeId = 19;
    }
    else if (element instanceof ChartComponent) {
      typeId = 20;
    }
    else if (element instanceof PolygonEle) {
      typeId = 21;
    }
    else if (element instanceof PathShape) {
      typeId = 22;
    }else if(element instanceof MultiLineElement){
      typeId = 23;
    }else if(element instanceof ColumnFormat){
      typeId = 24;
    }else if (element instanceof QueryResultView) {
      typeId = 29;
    }
    else if (element instanceof RowListDoc) {
      // RowListDoc is tested only after the types above it, so any element matching an earlier
      // test keeps that earlier index.
      typeId = 8;
    }
    else if (element instanceof WhileBlock) {
      typeId = 10;
    }
    else if (element instanceof ChartElement) {
      typeId = 11;
    }
    else if (element instanceof CdocView) {
      typeId = 12;
    }
    else if (element instanceof FooterElement) {
      typeId = 13;
    }
    else if(element instanceof BarcodeData){
        typeId = 25;
      }
      else if(element instanceof DictElement){
        typeId = 26;
      }else if(element instanceof ItemDb){
        typeId = 27;
      }else if(element instanceof WebContentElement){
        typeId = 28;
      }
    else if (element instanceof DocElement) {
      // DocElement maps to index 4 ("Rect"), whose table holds only the common items.
      typeId = 4;
    }
    // The table is built before the index is returned, so itemLists[typeId] is non-null for the
    // caller.
    ensurePanel(typeId);
    return typeId;
  }

  /**
   * Public so other code can build a table ahead of use; the check on itemLists makes repeated
   * calls do nothing.
   */
  public void ensurePanel(int typeId) {
    // 首次使用时构建该类型的属性表
    if (itemLists[typeId] == null) {
      // Each branch compares typeId with the next value of i, so branch n builds the table for
      // index n. The branch order must stay aligned with typeNames and getTypeIndex; for example
      // the sixth branch (i == 5) builds the image table for "Image". Inserting or removing a
      // branch shifts every later index.
      int i = 0;
      // i starts at 0 and each test increments it, so for typeId 3 the first three tests fail with
      // i at 0, 1 and 2, and the fourth builds the arc table.
      if (typeId == i++) {
        itemLists[typeId] = buildHeadingItems();
      }
      else if (typeId == i++) {
        itemLists[typeId] = buildFontItems();
      }else if(typeId == i++){
        itemLists[typeId] = buildArrowItems();
      }
      else if (typeId == i++) {
          itemLists[typeId] = buildArcItems();
      }
      else if (typeId == i++) {
          // The "Rect" type has only the common items; addNameItem accepts null.
          itemLists[typeId] = addCommonItems(null);
      }
      else if (typeId == i++) {
          itemLists[typeId] = buildImageItems();
    }else if(typeId == i++){
      itemLists[typeId] = buildConditionItems();
    }else if(typeId == i++){
      itemLists[typeId] = buildRepeatItems();
    }
    else if (typeId == i++) {
      // Index 8 ("List") gets the base target type and data items plus the common items.
      itemLists[typeId] = buildDataItems();
    }else if(typeId == i++){
      itemLists[typeId] = buildPlainItems();
    }else if(typeId == i++){
        itemLists[typeId] = buildIfItems();
    }
    else if (typeId == i++) {
        itemLists[typeId] = buildChartItems();
    }
    else if (typeId == i++) {
        itemLists[typeId] = buildReportItems();
    }
    else if (typeId == i++) {
        // Index 13 ("Ext") uses buildCompItems, which also replaces typeCombo and chartPanel.
        itemLists[typeId] = buildCompItems();
    }else if(typeId == i++){
      itemLists[typeId] = buildGroupLeftItems();
    }else if(typeId == i++){
      itemLists[typeId] = buildGroupOnlyItems();
    }else if(typeId == i++){
      itemLists[typeId] = buildPageRowsItems();
    }else if(typeId == i++){
      itemLists[typeId] = buildGroupItems();
    }else if (typeId == i++) {
        itemLists[typeId] = buildTableItems();
    }else if(typeId == i++){
        itemLists[typeId] = buildEmptyItems();
    }else if(typeId == i++){
        itemLists[typeId] = buildTextCompItems();
    }else if(typeId == i++){
      itemLists[typeId] = buildPointsItems();
    }else if(typeId == i++){
      itemLists[typeId] = buildShapeItems();
    }else if(typeId == i++){
      itemLists[typeId] = buildTextItems();
    }else if(typeId == i++){
      itemLists[typeId] = buildInputItems();
    }else if(typeId == i++){
      itemLists[typeId] = buildBarcodeItems();
    }else if(typeId == i++){
      itemLists[typeId] = buildDicItems();
    }else if(typeId == i++){
      itemLists[typeId] = buildSwitchItems();
    }
    else if (typeId == i++) {
      itemLists[typeId] = buildUrlItems();
    }
    else if (typeId == i++) {
      // Index 29 ("Toc") is normally already filled by initItems, in which case this branch is not
      // reached.
      itemLists[typeId] = buildBlankItems();
    }
    // Index 0 is always the group header that addNameItem puts first, so its GroupLabel takes the
    // type title. For example, typeId 11 gives the key "doc.CompChart".
    PropertyItem typeItem = (PropertyItem) itemLists[typeId].get(0);
    ( (GroupLabel) typeItem.editor).setText(Messages.get("doc.Comp" +
        typeNames[typeId]));
    // propertyItems must point at the new list before createPanel and bindListeners run, because
    // both read that field.
    propertyItems = itemLists[typeId];
    // The spacer is appended only once, because each list is built only once.
    propertyItems.add(createSpacer());
    // createPanel runs before bindListeners, so listeners are attached to the editors the panel
    // lays out.
    typePanels[typeId] = this.createPanel();
    bindListeners();
    // The preferred width is set to 0 as for the document table, keeping the computed height.
    typePanels[typeId].setPreferredSize(new Dimension(0,
        typePanels[typeId].getPreferredSize().
        height));
    // 记录参数面板之上的属性表高度
    if (typeId == 12 || typeId == 13 || typeId == 28) {
      // headerHeight is shared by types 12, 13 and 28. It holds the height of whichever of them
      // was built last.
      headerHeight = typePanels[typeId].getPreferredSize().height;
    }

    }
  }
  /**
   * Built by ensurePanel for index 8 ("List").
   */
  private ArrayList buildDataItems(){
    ArrayList list = createBaseItems();
    return addCommonItems(list);
  }

  // 焦点在控件时并不立即设置属性，而是在焦点移开时设置
  public void focusGained(FocusEvent e) {
    // The name was set on the component by bindListeners, or set to "param" for parameter editors
    // in setTarget; the value is read through that name.
    focusName = ( (JComponent) e.getSource()).getName();
    currentValue = getValue(focusName);
  }
  public void focusLost(FocusEvent e) {
    // The value is committed when focus leaves, and focusName is cleared only after setProperty
    // returns.
    String name = ( (Component) e.getSource()).getName();
    setProperty(name, getValue(name));
    focusName = null;
  }

  /**
   * Writes one edited property to the selection and repaints what it affects. The name is the
   * editor component's name, and the value is the editor's text.
   */
  public void setProperty(String name, String value) {
    // Calls made while setTarget is loading values are dropped here.
    if (updating) {
      // This also drops commits made by setTarget's nested loads and by listeners fired from
      // setValue.
      return;
    }

    // With no selection, the property belongs to the document. Names listed in DocAttributes go to
    // the document attributes; any other name goes to the body layer.
    if (target == null) {
      DocumentContext doc = this.designer.getEditor().getDocument();
      for (int i = 0; i < DocAttributes.names.length; i++) {
        if (name.equals(DocAttributes.names[i])) {
          // Document attribute names are matched first; the loop returns after the first match, so
          // a name is written to only one place.
          doc.attributes.put(DocAttributes.names[i], value);
          // Changing "view" replaces the current editor with a newly created one.
          if (name.equals("view")) {
            this.designer.setDocument(doc);
          }
          designer.setModified();
          return;
        }
      }
      // Names not in DocAttributes go to the body layer, and the editor is repainted to show the
      // change.
      doc.bodyLayer.setAttribute(name, value);
      designer.setModified();
      this.designer.getEditor().repaint();
      return;
    }
    // The element is taken from the target the same way setTarget does, through resolveElement.
    Item element = resolveElement(target);
    if (name.equals("name")) {
      // If passThrough throws, nothing is written and the element keeps its old name.
      try {
        // The name is run through PathProvider.passThrough and the result is shown in the name
        // editor before any attribute is written.
        setValue("name", PathProvider.passThrough(this.designer, value));
      }
      catch (Exception ex) {
        return;
      }
    }
    // The old name is kept so references can be renamed from it once the new name is set.
    String tmpName = element.name;
    // For a Block, the value is applied to every root selected in the text view, not only to the
    // target's element.
    if (element instanceof Block) {
      // For text blocks the attribute goes to each selected root's content.
      ArrayList list = designer.getEditor().getSelectedRoots();
      for (int i = 0; i < list.size(); i++) {
        ( (RootNode) list.get(i)).content.setAttribute(name, value);
      }
    }
    else {
      // the elements on the page take their places first: a drag moves only their widgets
      if (target instanceof Widget && ((Widget) target).getParent() instanceof DocumentView)
        designer.getEditor().positionPages(false);
      // The attribute is written after pages are positioned, so the widget refresh below sees the
      // element's new value.
      element.setAttribute(name, value);
      if (target instanceof Widget) {
        Widget comp = (Widget) target;
        // These properties change the layout inside the widget. Position and size properties
        // instead change its bounds, and a DocumentView parent is told about the change.
        if (name.equals("padding") || name.equals("margin") ||
            name.equals("align") || name.equals("strokeWidth")) {
          // A widget refresh is enough for these layout properties; its bounds stay where they
          // are.
          comp.refresh();
        }
        else if (name.equals("top") || name.equals("left") ||
                 name.equals("width") || name.equals("height") ||
                 name.equals("startX") || name.equals("startY") ||
                 name.equals("endX") || name.equals("endY")) {
          // Position and size changes refresh the widget first, then move it to its element's
          // coordinates converted to pixels.
          comp.refresh();
          if(comp.getParent() instanceof DocumentView){
            // the widget goes to its element's place, which left and top change
            comp.setLocation(designer.toPixels(comp.element.x), designer.toPixels(comp.element.y));
            ((DocumentView) comp.getParent()).placeContinuousPage(comp);
            designer.refresh();
          }
        }
      }
    }
    // Read after the write, so a rename compares the old name with the element's new one.
    String newName = element.name;
    if (name.equals("name")) {
      // Types 8, 9, 11, 14, 15, 16 and 19 pass 4 to renameReferences; all other types pass 3.
      if (currentType == 8 || currentType == 9 || currentType == 11 ||
          currentType == 14 || currentType == 15 || currentType == 16 ||
          currentType==19) {
        designer.getEditor().renameReferences(tmpName, newName, 4);
      }
      else {
        designer.getEditor().renameReferences(tmpName, newName, 3);
      }
    }
    // Every accepted change marks the document as modified.
    designer.setModified();
    // A SheetHost target repaints itself; otherwise what is repainted depends on the element type.
    if (target instanceof SheetHost) {
      ( (SheetHost) target).repaint();
    }else{
      if (element instanceof DocParagraph || element instanceof Block) {
        // Paragraphs and blocks live in the text flow, so the editor is refreshed as well as
        // repainted.
        designer.getEditor().refresh();
        designer.getEditor().repaint();
        if (element instanceof Block) {
          // focusName is cleared before reselecting, so the nested setTarget does not commit the
          // same field again.
          focusName = null;
          setTarget(designer.getTarget());
        }
      }
      else if (element instanceof Item) {
        // For other items only the page editor of an Editor is repainted, or the document view
        // itself when the editor is not an Editor.
        DocumentView editor = designer.getEditor();
        if(editor instanceof Editor){
          ( (Editor)editor).pageEditor.repaint();
        }else{
          editor.repaint();
        }
      }
    }
    // cdoc来源或扩展类型更改时重新加载属性表
    if (currentType == 12 && name.equals("src")) {
      // A new cdoc source or a new ext type changes the set of parameter editors, so the whole
      // table is reloaded.
      setTarget(target);
    }
    else if (currentType == 13 && name.equals("type")) {
      setTarget(target);
    }

    }

  /**
   * Shows the value in its editor and writes it to the selection, for helpers that set a value
   * the user did not type.
   */
  void applyValue(String name, String value) {
    // setValue runs first, so the editor shows the new value before setProperty writes it.
    setValue(name, value);
    setProperty(name, value);
  }

  /**
   * Wires every editor in the current propertyItems list to this panel. Check boxes and combos
   * commit on each action event. Text editors commit when they lose focus, and a TextArea also
   * commits on its action event. Editors that get a focus listener are also named after their
   * property; handlers use that name to find which property an event belongs to.
   */
  private void bindListeners() {
    // Goes through propertyItems as it is at call time, so callers set that field to the list they
    // want wired before calling.
    for (int i = 0; i < propertyItems.size(); i++) {
      PropertyItem item = (PropertyItem)propertyItems.get(i);
      Component comp = item.editor;
      if (item.editor instanceof JButton ||
          item.editor instanceof JLabel || item.editor instanceof
          GroupLabel) {
        // Buttons, plain labels and group headers take no input, so nothing is attached to them.
        comp = null;
      }
      else if (item.editor instanceof JCheckBox) {
        ( (JCheckBox) item.editor).addActionListener(this);
        // Check boxes are neither named nor given a focus listener here, since their action event
        // already commits.
        comp = null;
      }
      else if (item.editor instanceof com.hg.swing.TextArea) {
        ( (com.hg.swing.TextArea) item.editor).
            addActionListener(this);
        ( (com.hg.swing.TextArea) item.editor).addKeyListener(KeyListeners.create(this.designer));
      }
      else if (item.editor instanceof ComboBox) {
        ComboBox combo = (ComboBox) item.editor;
        combo.addActionListener(this);
        // Only an editable combo whose editor is a text component gets the key listener; its focus
        // is not tracked, as the combo commits on action.
        if (combo.isEditable()&&combo.getEditor().getEditorComponent() instanceof JTextComponent) {
			JTextComponent textField = (JTextComponent) combo.getEditor()
					.getEditorComponent();
          textField.addKeyListener(KeyListeners.create(
              this.designer));
        }
        comp = null;
      }
      else if (item.editor instanceof ButtonField) {
        ( (ButtonField) item.editor).
            listener = this;
        ( (ButtonField) item.editor).getTextField().addKeyListener(KeyListeners.
            create(this.designer));
        // For button fields the inner text field is what gains and loses focus, so it gets the
        // focus listener and the property's name.
        comp = ( (ButtonField) item.editor).getTextField();
      }
      else if (item.editor instanceof EditorField) {
        ( (EditorField) item.editor).listener = this;
        ( (EditorField) item.editor).getInput().textComponent.addKeyListener(KeyListeners.
            create(this.designer));
        // Editor fields likewise register the listener on their input's text component.
        comp = ( (EditorField) item.editor).getInput().textComponent;
      }
      else if (item.editor instanceof ExpressionField) {
        comp = ( (ExpressionField) item.editor).textComponent;
      }
      if (comp != null) {
        comp.addFocusListener(this);
        comp.setName(item.name);
      }
    }
  }

  /**
   * Built by ensurePanel for index 24 ("Input"). It defines its own toolTip and visible editors,
   * which makes buildBaseItems leave those two out.
   */
  private ArrayList buildInputItems() {
    ArrayList list = new ArrayList();
    ComboBox typeEditor = new ComboBox();
    typeEditor.addItem(new ValueItem("text", Messages.get("doc.input.text")));
    typeEditor.addItem(new ValueItem("textarea", Messages.get("doc.input.textarea")));
    typeEditor.addItem(new ValueItem("label", Messages.get("doc.input.label")));
    typeEditor.addItem(new ValueItem("xlabel", Messages.get("doc.input.xlabel")));
    typeEditor.addItem(new ValueItem("html", Messages.get("doc.input.html")));
    typeEditor.addItem(new ValueItem("date", Messages.get("doc.input.date")));
    typeEditor.addItem(new ValueItem("time", Messages.get("doc.input.time")));
    typeEditor.addItem(new ValueItem("datetime", Messages.get("doc.input.datetime")));
    typeEditor.addItem(new ValueItem("password", Messages.get("doc.input.password")));
    typeEditor.addItem(new ValueItem("spinner", Messages.get("doc.input.spinner")));
    typeEditor.addItem(new ValueItem("slider", Messages.get("doc.input.slider")));
    typeEditor.addItem(new ValueItem("combo", Messages.get("doc.input.combo")));
    typeEditor.addItem(new ValueItem("select", Messages.get("doc.input.select")));
    typeEditor.addItem(new ValueItem("list", Messages.get("doc.input.list")));
    typeEditor.addItem(new ValueItem("radio", Messages.get("doc.input.radio")));
    typeEditor.addItem(new ValueItem("check", Messages.get("doc.input.check")));
    typeEditor.addItem(new ValueItem("pcheck", Messages.get("doc.input.pcheck")));
    typeEditor.addItem(new ValueItem("xselect", Messages.get("doc.input.xselect")));
    typeEditor.addItem(new ValueItem("image", Messages.get("doc.input.image")));
    typeEditor.addItem(new ValueItem("color", Messages.get("doc.input.color")));
    typeEditor.addItem(new ValueItem("audio", Messages.get("doc.input.audio")));
    typeEditor.addItem(new ValueItem("video", Messages.get("doc.input.video")));
    typeEditor.addItem(new ValueItem("file", Messages.get("doc.input.file")));
    typeEditor.addItem(new ValueItem("xdoc", Messages.get("doc.input.xdoc")));
    typeEditor.addItem(new ValueItem("sign", Messages.get("doc.input.sign")));
    typeEditor.addItem(new ValueItem("verify", Messages.get("doc.input.verify")));
    typeEditor.addItem(new ValueItem("barcode", Messages.get("doc.input.barcode")));
    typeEditor.addItem(new ValueItem("button", Messages.get("doc.input.button")));
    typeEditor.addItem(new ValueItem("stat", Messages.get("doc.input.stat")));
    // The input type values run from "text" to "stat"; each is stored as its value and shown with
    // its localized label.
    list.add(new PropertyItem("type", Messages.get("doc.a.Type"),
                               typeEditor));
    list.add(new PropertyItem("value", Messages.get("doc.a.Value"),
        new InputValueField(this)));
    list.add(new PropertyItem("option", Messages.get("doc.a.Option"),
        new InputOptionField(this)));
    list.add(new PropertyItem("toolTip", Messages.get("doc.ToolTip"),
                               new com.hg.swing.TextArea()));
    list.add(new PropertyItem("font", Messages.get("doc.Font"),
                               new com.hg.swing.TextArea()));
    list.add(new PropertyItem("format", Messages.get("doc.a.Format"),
                               createFormatCombo()));
    list.add(new PropertyItem("enable", Messages.get("doc.a.Enable"), checkComp()));
    list.add(new PropertyItem("visible", Messages.get("doc.a.Visible"), checkComp()));

    ComboBox tarTypeEditor = new ComboBox();
    tarTypeEditor.setEditable(true);
    // The empty value stands for the content target.
    tarTypeEditor.addItem(new ValueItem("", Messages.get("doc.a.TarTypeContent")));
    tarTypeEditor.addItem(new ValueItem("rect", Messages.get("doc.CompRect")));
    tarTypeEditor.addItem(new ValueItem("input", Messages.get("doc.CompInput")));
    tarTypeEditor.addItem(new ValueItem("stext", Messages.get("doc.CompSText")));
    // Barcode targets are stored as "barcode:" followed by the symbology, for example
    // "barcode:QRCode"; the label uses the same suffix.
    tarTypeEditor.addItem(new ValueItem("barcode:QRCode",
        Messages.get("doc.CompBarcode") + ":QRCode"));
    tarTypeEditor.addItem(new ValueItem("barcode:PDF417",
        Messages.get("doc.CompBarcode") + ":PDF417"));
    tarTypeEditor.addItem(new ValueItem("barcode:Code39",
        Messages.get("doc.CompBarcode") + ":Code39"));
    tarTypeEditor.addItem(new ValueItem("barcode:Code128",
                                    Messages.get("doc.CompBarcode") + ":Code128"));
    tarTypeEditor.addItem(new ValueItem("table", Messages.get("doc.CompTable")));
    tarTypeEditor.addItem(new ValueItem("path", Messages.get("doc.CompPath")));
		// Chart targets follow the fixed entries, using the same "chart:" value form as the
		// table's target list.
		List chartTypes = ChartTypes.list();
		for (int i = 0; i < chartTypes.size(); i++) {
			ValueItem chartType = (ValueItem) chartTypes.get(i);
			tarTypeEditor.addItem(new ValueItem("chart:" + chartType.value,
					chartType.label));
		}
    list.add(new PropertyItem("tarType", Messages.get("doc.a.TarType"), tarTypeEditor));

    // The validation group lists "length", which has no editor in this list.
    list.add(createGroupItem(Messages.get("doc.a.Validate"),
                            new String[] {"dataType", "length"
                            , "notNull", "minValue", "maxValue",
                            "maxLength", "minLength", "regExp", "regTip"}));
    // The data type combo starts with an empty string entry and is editable, so an unlisted type
    // can be typed.
    ComboBox dataTypeEditor = new ComboBox();
    dataTypeEditor.addItem("");
    dataTypeEditor.setEditable(true);
    dataTypeEditor.addItem(new ValueItem("str", Messages.get("doc.DataTypeStr")));
    dataTypeEditor.addItem(new ValueItem("int", Messages.get("doc.DataTypeInt")));
    dataTypeEditor.addItem(new ValueItem("number", Messages.get("doc.DataTypeNumber")));
    dataTypeEditor.addItem(new ValueItem("date", Messages.get("doc.DataTypeDate")));
    dataTypeEditor.addItem(new ValueItem("time", Messages.get("doc.DataTypeTime")));
    dataTypeEditor.addItem(new ValueItem("datetime", Messages.get("doc.DataTypeDatetime")));
    dataTypeEditor.addItem(new ValueItem("email", Messages.get("doc.DataTypeEmail")));
    list.add(new PropertyItem("dataType", Messages.get("doc.a.DataType"), dataTypeEditor));

    list.add(new PropertyItem("notNull", Messages.get("doc.a.NotNull"), checkComp()));
    list.add(new PropertyItem("minLength", Messages.get("doc.a.MinLength"),
                               new com.hg.swing.TextArea()));
    list.add(new PropertyItem("maxLength", Messages.get("doc.a.MaxLength"),
                               new com.hg.swing.TextArea()));
    list.add(new PropertyItem("minValue", Messages.get("doc.a.MinValue"),
                               new com.hg.swing.TextArea()));
    list.add(new PropertyItem("maxValue", Messages.get("doc.a.MaxValue"),
                               new com.hg.swing.TextArea()));
    list.add(new PropertyItem("regExp", Messages.get("doc.a.RegExp"),
                               new com.hg.swing.TextArea()));
    list.add(new PropertyItem("regTip", Messages.get("doc.a.RegTip"),
                               new com.hg.swing.TextArea()));

    return addCommonItems(list);
  }

  /**
   * The check box gets a single-space label and a field border, which it paints, so it lines up
   * with the text editors.
   */
  private JComponent checkComp() {
    JCheckBox check = new JCheckBox(" ");
    check.setBorder(ToolBarUtil.createFieldBorder());
    check.setBorderPainted(true);
    return check;
  }
  /**
   * Built by ensurePanel for index 25 ("Barcode"). The value editor is an expression field given a
   * row height of 50.
   */
  private ArrayList buildBarcodeItems() {
    ArrayList list = new ArrayList();

    list.add(new PropertyItem("type", Messages.get("doc.a.Type"),
                               BarcodeDialog.buildTypeCombo()));
    PropertyItem valueItem = new PropertyItem("value", Messages.get("doc.a.Value"),
                               new ExpressionField(this.designer));
    valueItem.height = 50;
    list.add(valueItem);
    list.add(new PropertyItem("withText", Messages.get("doc.a.WithText"), checkComp()));

    FontChooser nameField = createFontNameField();
    nameField.setPreferredSize(new Dimension(0, nameField.getPreferredSize().height));
    list.add(new PropertyItem("fontName", Messages.get("doc.FontName"),
                               nameField));
    list.add(new PropertyItem("fontSize", Messages.get("doc.FontSize"),
                               PathProvider.fontSizeCombo()));
    // Bar alignment is stored as "left", "center" or "right".
    ComboBox barAlignEditor = new ComboBox();
    barAlignEditor.addItem(new ValueItem("left", Messages.get("doc.AlignLeft")));
    barAlignEditor.addItem(new ValueItem("center", Messages.get("doc.AlignCenter")));
    barAlignEditor.addItem(new ValueItem("right", Messages.get("doc.AlignRight")));
    list.add(new PropertyItem("barAlign", Messages.get("doc.Align"),
                               barAlignEditor));
    return addCommonItems(list);
  }

  /**
   * Built by ensurePanel for index 26 ("Dict"); the item editor is a DictItemField bound to this
   * panel.
   */
  private ArrayList buildDicItems() {
    ArrayList list = new ArrayList();
    list.add(new PropertyItem("item", Messages.get("doc.a.DicItem"), new DictItemField(this)));
    // 目标类型
    ComboBox tarTypeEditor = new ComboBox();
    tarTypeEditor.addItem(new ValueItem("rect", Messages.get("doc.a.TarTypeRect")));
    tarTypeEditor.addItem(new ValueItem("content", Messages.get("doc.a.TarTypeContent")));
    list.add(new PropertyItem("tarType",
                               Messages.get("doc.a.TarType"), tarTypeEditor));
    return addCommonItems(list);
  }

  /**
   * Built by ensurePanel for index 27 ("Switch"), with a free-text item and a rect or content
   * target.
   */
  private ArrayList buildSwitchItems() {
    ArrayList list = new ArrayList();
    list.add(new PropertyItem("item", Messages.get("doc.a.SwitchItem"), new com.hg.swing.TextArea()));
    // 目标类型
    ComboBox tarTypeEditor = new ComboBox();
    tarTypeEditor.addItem(new ValueItem("rect", Messages.get("doc.a.TarTypeRect")));
    tarTypeEditor.addItem(new ValueItem("content", Messages.get("doc.a.TarTypeContent")));
    list.add(new PropertyItem("tarType",
                               Messages.get("doc.a.TarType"), tarTypeEditor));
    return addCommonItems(list);
  }

  /**
   * Lists (name, label) pairs for the target's type and builds the table on first use. Items with
   * an empty label, such as group headers, spacers and embedded panels, are skipped.
   */
  public ArrayList getPropertyPairs(Object target) {
    // getTypeIndex builds the table when needed, so this can be called for a target that was never
    // shown.
    ArrayList atts = itemLists[getTypeIndex(resolveElement(target))];
    ArrayList values = new ArrayList();

    for (int i = 0; i < atts.size(); i++) {
      PropertyItem item = (PropertyItem)atts.get(i);
      // A pair holds the property name and its localized label.
      if (item.label.length() > 0) {
        values.add(new String[] {item.name
                   , item.label});
      }
      // 扩展组件追加其类型定义的属性
      if (i == 1 && target instanceof Widget && ((Widget) target).element instanceof FooterElement) {
        String typeChar = (String) ( (FooterElement) ( (Widget) target).
                                   element).getAttribute("type");
        // The element's type is matched against the combo values, and the same index is used to
        // read the type definition.
        for (int j = 0; j < typeCombo.getItemCount(); j++) {
          if ( ( (ValueItem) typeCombo.getItemAt(j)).value.equals(typeChar)) {
            try {
              ArrayList items = ( (ExtTypeDef)
                                 FooterElement.getChartTypes().get(j)).
                  attributes;
              for (int k = 0; k < items.size(); k++) {
                values.add(new String[] {
                           ( (TreeItem) items.get(k)).name,
                           ( (TreeItem) items.get(k)).getLabel()});
              }
            }
            catch (HgException ex) {
            }
            // The search stops at the first matching type.
            break;
          }
        }
      }
    }
    // A "text" pair is always appended last, even when the table already has a text item.
    values.add(new String[] {"text", Messages.get("swing.Text")});

    return values;
  }

  public void stateChanged(ChangeEvent e) {
    // Like focusLost, the source's name picks the property and its editor's current value is
    // committed.
    String name = ((JComponent) e.getSource()).getName();
    setProperty(name, getValue(name));
  }

  /**
   * Commits at once and remembers the value as currentValue.
   */
  public void actionPerformed(ActionEvent e) {
    // The value is read before setProperty, which may reload the table through setTarget.
    String name = ((JComponent) e.getSource()).getName();
    String value = getValue(name);
    setProperty(name, value);
    currentValue = value;
  }

  /**
   * For ext elements, a name missing from the main table is looked up in the selected type's
   * ParamPanel. That lookup can build and cache the panel.
   */
  public PropertyItem getItem(String name) {
    // The lookup first searches propertyItems, which setTarget points at the current type's list.
    PropertyItem item = super.getItem(name);
    if(currentType==13 && item==null && typeCombo.getSelectedItem()!=null && getTypeComponent() instanceof ParamPanel){
      item = ((ParamPanel)getTypeComponent()).getPropertyPanel().getItem(name);
    }
    return item;
  }

  /**
   * Reloads the font list in every FontChooser made by createFontNameField.
   */
  public void refreshFontNames(){
    // Each chooser is refilled with a fresh call to designer.getFontNames().
    for(int i=0;i<fontCombos.size();i++){
      FontChooser fontCombo = (FontChooser)fontCombos.get(i);
      fontCombo.setFontNames(this.designer.getFontNames());
    }
  }

  /**
   * Renders table cells as buttons labelled with the cell value's string form.
   */
  static class ButtonCellRenderer extends DefaultTableCellRenderer {
    final FilterFactory owner;

    ButtonCellRenderer(FilterFactory owner) {
      this.owner = owner;
    }
    public Component getTableCellRendererComponent(JTable table, Object value,
        boolean isSelected, boolean hasFocus, int row, int column) {
      // A new button is made for every cell; value must not be null.
      return new JButton(value.toString());
    }

  }

  /**
   * Source editor for CDoc documents: open, edit and insert buttons stand in for the single
   * inherited button.
   */
  static class SourceField extends EditorField {
    private JButton editButton;
    final FilterFactory owner;

    public SourceField(FilterFactory owner) {
      super("");
      this.owner = owner;
      JToolBar barButton = new JToolBar(JToolBar.VERTICAL);
      barButton.setRollover(true);
      barButton.setFloatable(false);
      barButton.setBorder(null);
      JButton openButton = new JButton(Resource.getIcon("open"));
      openButton.setToolTipText(Messages.get("swing.Select"));
      // Each button's action object receives this field, through which the three actions reach the
      // source text.
      openButton.addActionListener(new SourceOpenAction(this));
      barButton.add(openButton);
      JButton callbackButton = new JButton(Resource.getIcon("edit"));
      callbackButton.setToolTipText(Messages.get("swing.Edit"));
      callbackButton.addActionListener(new SourceEditAction(this));
      barButton.add(callbackButton);
      editButton = new JButton(Resource.getIcon("insert"));
      editButton.setToolTipText(Messages.get("doc.ToInner"));
      editButton.addActionListener(new SourceInsertAction(this));
      editButton.setVisible(false);
      barButton.add(editButton);
      // The inherited button is replaced by a vertical toolbar with open, edit and insert buttons.
      this.remove(button);
      this.add(barButton, BorderLayout.EAST);
    }

    public void setText(String s) {
      super.setText(s);
      // setText may run from the superclass constructor before editButton is assigned. The insert
      // button is shown only for a non-empty source.
      if(editButton != null){
        this.editButton.setVisible(s.length()>0);
      }
    }
  }

  /**
   * Opens the chart data dialog from the data item of the Chart table.
   */
  static class ChartDataField extends EditorField {
    final FilterFactory owner;

    /**
     * The designer argument is not stored; the dialog takes the designer from the owner.
     */
    public ChartDataField(FilterFactory owner, Application designer) {
      this.owner = owner;
      setIcon(Resource.getIcon("edit"));
    }

    /**
     * The target is either a ChartElement or a widget holding one. Data is written before type;
     * each is shown with setValue and then written with setProperty.
     */
    protected void onButtonClick() {
      ChartElement chartData;
      // A ChartElement target is used directly; any other target is read as a Widget whose element
      // is a ChartElement.
      if (owner.target instanceof ChartElement) {
        chartData = ( (ChartElement) owner.target);
      }
      else {
        chartData = ( (ChartElement) ( (Widget)owner.target).element);
      }
      ChartDataDialog dlg = new ChartDataDialog(owner.designer);
      dlg.setLocationRelativeTo(this);
      // The dialog opens on the chart's current data and chart type.
      dlg.edit(chartData.data, chartData.chartType);
      if (dlg.confirmed) {
        String data = dlg.getResult();
        owner.setValue("data", data);
        owner.setProperty("data", data);
        owner.setValue("type", dlg.getChartType());
        owner.setProperty("type", dlg.getChartType());
      }

    }
  }

  /**
   * Palette editor whose button offers generated palettes; the chosen text is produced by
   * generateFill.
   */
  static class PaletteField extends ButtonField {
    final FilterFactory owner;

    public PaletteField(FilterFactory owner) {
      this.owner = owner;
      setIcon(Resource.getIcon("gen"));
      this.button.setToolTipText(Messages.get("doc.AutoGenerate"));
    }
    @Override
    protected void onButtonClick() {
      JPopupMenu popupMenu = new JPopupMenu();
      // One PaletteMenuAction serves all five items; it tells them apart by the clicked item's
      // text, which generateFill compares with the same labels.
      ActionListener actionListener = new PaletteMenuAction(this);
      JMenuItem colorsItem = new JMenuItem(Messages.get("doc.Color"),
                                           Resource.getIcon("color"));
      colorsItem.addActionListener(actionListener);
      popupMenu.add(colorsItem);
      JMenuItem imgTextItem = new JMenuItem(Messages.get("doc.ImgTexture"),
                                            Resource.getIcon("texture"));
      imgTextItem.addActionListener(actionListener);
      popupMenu.add(imgTextItem);
      JMenuItem imgPatternItem = new JMenuItem(Messages.get("doc.ImgPattern"),
                                               Resource.getIcon("pattern"));
      imgPatternItem.addActionListener(actionListener);
      popupMenu.add(imgPatternItem);
      JMenuItem imgFontItem = new JMenuItem(Messages.get("doc.ImgIcon"),
                                            Resource.getIcon("about"));
      imgFontItem.addActionListener(actionListener);
      popupMenu.add(imgFontItem);
      popupMenu.addSeparator();
      JMenuItem clearItem = new JMenuItem(Messages.get("swing.Clear"),
                                          Resource.getIcon("clear"));
      clearItem.addActionListener(actionListener);
      popupMenu.add(clearItem);
      // The menu opens below the button, right-aligned with its right edge.
      popupMenu.show(button, button.getWidth() - popupMenu.getPreferredSize().width, button.getHeight());
    }

    /**
     * text is the label of the clicked menu item, compared against the same localized strings that
     * built the menu. Any other label yields "".
     */
    final String generateFill(String text) {

	  // Each call builds a new palette string; nothing is kept between calls.
	  StringBuffer buffer;


	  if (text.equals(Messages.get("doc.Color"))) {
		// An empty field gets a fixed list of ten colours; otherwise 24 random named colours are
		// generated.
		if (getText().length() == 0) {
		  return "#1f81bc,#5c5c61,#90ed7d,#ffbc75,#999eff,#ff7599,#fdec6d,#8085e8,#9e5a66,#ffcc66";
		}

		buffer = new StringBuffer();
		// Colour names come from ColorUtil.namedColors, and each pick appends the mapped value,
		// not the name.
		Object[] colorNames = ColorUtil.namedColors.
			keySet().toArray();
		Set names = new HashSet();
		// White and black start as already used, so they are never picked, and light colours are
		// also rejected. This needs at least 24 eligible names, or the loop does not end.
		names.add("white");
		names.add("black");
		String nextName;
		Random random = new Random();
		for (int i = 0; i < 24; i++) {
		  if (i > 0) {
			buffer.append(",");
		  }
		  // An index is drawn at random into the name array, which has the same size as the map.
		  nextName = (String) colorNames[Math.abs(random.nextInt()) %
			  ColorUtil.namedColors.size()];
		  // Names already used or rejected as light are drawn again until a new dark name appears.
		  while (names.contains(nextName) || isLightColor(nextName)) {
			nextName = (String) colorNames[Math.abs(random.nextInt()) %
				ColorUtil.namedColors.size()];
		  }
		  names.add(nextName);
		  buffer.append(ColorUtil.namedColors.get(nextName));
		}
		return buffer.toString();
	  }
	  else if (text.equals(Messages.get("doc.ImgTexture"))) {
		// Textures draw 24 numbers out of 120, patterns out of 48 and icons out of 46, each with
		// its own prefix.
		return generateImgText("@t", 120);
	  }
	  else if (text.equals(Messages.get("doc.ImgPattern"))) {
		return generateImgText("$@p", 48);
	  }
	  else if (text.equals(Messages.get("doc.ImgIcon"))) {
		return generateImgText("@b", 46);
	  }
	  return "";
	}

	private String generateImgText(String prefix, int cnt) {
	  StringBuffer buffer = new StringBuffer();
	  Set names = new HashSet();
	  Random random = new Random();
	  String nextName;
	  for (int i = 0; i < 24; i++) {
		if (i > 0) {
		  buffer.append(",");
		}
		// The remainder lies in 0 to cnt - 1, so adding 1 gives 1 to cnt; with cnt 48, a remainder
		// of 47 gives 48.
		nextName = String.valueOf(Math.abs(random.nextInt()) % cnt + 1);
		while (names.contains(nextName)) {
		  nextName = String.valueOf(Math.abs(random.nextInt()) % cnt + 1);
		}
		names.add(nextName);
		buffer.append(prefix + nextName);
	  }
	  return buffer.toString();
	}

	/**
	 * A colour counts as light only when all three channels are above 128; for example, (200, 200,
	 * 100) is not light. An unparseable name falls back to black and is not light.
	 */
	private boolean isLightColor(String color) {
	  // Black is the fallback colour, so a name ColorUtil cannot parse counts as dark.
	  Color parsed = ColorUtil.parseColor(color, Color.BLACK);
	  int v = 128;
	  if(parsed.getRed()>v&&parsed.getGreen()>v&&parsed.getBlue()>v){
		return true;
	  }
	  return false;
	}


  }

  /**
   * Data editor for tables and data-driven elements; its button delegates to the owner.
   */
  static class DataField extends EditorField {
    final FilterFactory owner;

    public DataField(FilterFactory owner, Application designer) {
      this.owner = owner;
      // The designer argument is not stored; only the owner is kept.
      setIcon(Resource.getIcon("edit"));
    }
    /**
     * Editing goes through the panel's loadData, which picks the data by target type.
     */
    protected void onButtonClick() {
      owner.loadData();

    }
  }
}
