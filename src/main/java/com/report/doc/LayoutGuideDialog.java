/*
 * Modal dialog that turns the fields of a data element into report layout: a field table lists
 * each source column with its label, width, grouping, statistic and component choice, and a
 * template list picks a style. showDialog or loadTarget sets the target widget and fills the table
 * from its query. On OK, card mode places label, data and statistic widgets on the target, and
 * component mode fills the cells of a sheet. Style templates are read once from a config resource
 * into static maps shared by every instance, and refreshAll reloads them.
 */
package com.report.doc;

import com.hg.swing.Dialogs;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.DbConnection;
import com.hg.sql.SqlUtil;
import com.hg.sql.SqlField;
import com.hg.swing.CheckBoxCellRenderer;
import com.hg.swing.CheckHeaderRenderer;
import com.hg.swing.ComboBox;
import com.hg.swing.ComboCellRenderer;
import com.hg.swing.PropertyItem;
import com.hg.swing.ValueItem;
import com.hg.swing.RowSetTableModel;
import com.hg.util.HgLogger;
import com.hg.util.Messages;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableColumnModel;

public class LayoutGuideDialog extends BaseDialog implements Applyable {

	/**
	 * The mode decides which table columns initTable creates and what applyLayout does; only
	 * MODE_LAYOUT_CARD and MODE_COMPONENT change the target on OK.
	 */
	public static final int MODE_LAYOUT_CARD=0, MODE_FIELD_LIST = 1, MODE_GRID_HEADER=2,  MODE_SUMMARY=3,
	MODE_TOTAL=4, MODE_TABLE=5, MODE_WIDE=6, MODE_COMPONENT=7;
	
	private int charWidth() {
		return context.getCharSize().width;
	}
	
	private int charHeight() {
		return context.getCharSize().height;
	}
	
    public int mode;
	private Application context;
	private JTable fieldTable;
	private ComboBox typeCombo;
	private JPanel contentPanel;
	private ShapeList templateList;
	
	private Widget target;
	/**
	 * Set by loadFromQuery: when true, labels come from the ALISE attribute or the name without a
	 * leading "@", not the raw field name.
	 */
	private boolean aliasMode = false;
	public String caption;
	
	/**
	 * Template name mapped to a map of part key ("" for the whole template, or label, data, stat)
	 * to DocElement; static, so one load serves every dialog.
	 */
	private static HashMap templateCache;
	private static ArrayList templateNames;
	
	public LayoutGuideDialog(Application c, int m) {
		super(c);
		context = c;
		mode = m;
		initUI();
		setModal(true);
	}
	
	/**
	 * Rebuilds every table row from a field list; each field row starts checked and gets one char
	 * width as its width.
	 */
	private void fillTable(ArrayList fs) {
		RowSet rs = ((RowSetTableModel)fieldTable.getModel()).rowSet;
		rs.clear();
		// Card and component modes start with an extra unchecked row named "i" and width 96, so it
		// is left out unless the user ticks it.
		if(mode==MODE_LAYOUT_CARD || mode==MODE_COMPONENT) {
			Row row = rs.add();
			row.set("layout", "false");
			row.set("NAME", "i");
			row.set("LABEL", Messages.get("layout.N"));
			row.set("WIDTH", String.valueOf(96));
		}
		for(int i = 0; i < fs.size(); i++) {
			Row row = rs.add();
			row.set("layout", "true");
			Field f = (Field)fs.get(i);
			if(!aliasMode) {
				row.set("NAME",f.name);
				row.set("LABEL",f.name);
			} else {
				String fn = f.name;
				row.set("NAME",fn);
				// In alias mode a non-empty ALISE attribute replaces the name as label; e.g.
				// aliasFields turns "amount" into NAME "__xpath__amount" with label "amount".
				if(f instanceof SqlField) {
					if(((SqlField)f).getAttribute("ALISE").length() > 0)
						fn = ((SqlField)f).getAttribute("ALISE");
				}
				if( fn.startsWith("@") ) {
					row.set("LABEL", fn.substring(1)); 
				} else {
					row.set("LABEL", fn); 
				}
			}
			row.set("WIDTH", String.valueOf(charWidth()));
		}
		fieldTable.updateUI();
	}
	
	public JPanel getContentPanel() {
		return contentPanel;
	}
	
	/**
	 * Puts contentPanel back into the CENTER slot of the content pane.
	 */
	public void attachPanel() {
		getContentPane().add(contentPanel, BorderLayout.CENTER);
	}
	
    /**
     * Builds the type combo (card mode only), the field table and the template list as property
     * items, then lays them out; the five type strings are matched again by text in buildLayout.
     */
    public void initUI() {
    	if( mode == MODE_LAYOUT_CARD ) {
			typeCombo = new ComboBox();
			typeCombo.addItem(Messages.get("layout.Card"));
			typeCombo.addItem(Messages.get("layout.CardWithoutLabel"));
			typeCombo.addItem(Messages.get("layout.CardText"));
			typeCombo.addItem(Messages.get("layout.List"));
			typeCombo.addItem(Messages.get("layout.ListWithLabel"));
			
			items.add(new PropertyItem("type", Messages.get("layout.Type"), typeCombo));
    	}
    	
    	initTable();
    	PropertyItem fieldsItem = new PropertyItem("fields", Messages.get("layout.Field"), new JScrollPane(fieldTable));
		fieldsItem.height = 100;
    	items.add(fieldsItem);
    	
    	templateList = new ShapeList(this);
    	templateList.setEditable(false);
    	loadTemplates();
    	
    	JScrollPane sp = new JScrollPane(templateList);
    	sp.setMinimumSize(new Dimension(0,80));
    	items.add(new PropertyItem("template", Messages.get("layout.StyleTemplate"), sp));
    	
		contentPanel = createItemPanel();
		
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);

		setSize(520, 380);

		setTitle(Messages.get("doc.LayoutGuide"));
		centerWindow();
    }
    
    /**
     * Loads the static config on first use only; a failed load still leaves a non-null cache, so
     * later calls do not retry until refreshAll.
     */
    private void loadTemplates() {
        if(templateCache == null) {
        	loadTemplateConfig();
        }
        ArrayList tempNames = new ArrayList();
        // The leading entry is not a template name, so while it is selected createTemplate and
        // applyTemplate find no map and leave elements plain.
        tempNames.add(Messages.getOrDefault("无", ""));
        tempNames.addAll(templateNames);
        templateList.setListData(tempNames.toArray());
    }
    
    /**
     * Chooses columns by mode, e.g. MODE_FIELD_LIST gives layout, LABEL, NAME, WIDTH, LGRP, STAT,
     * while MODE_GRID_HEADER gives NAME, LGRP, TGRP, STAT.
     */
    private void initTable() {
    	int i;
		ArrayList fs = new ArrayList();
		
		if(mode!=MODE_GRID_HEADER) {
			fs.add(new Field("layout"));
		}
		
		if(mode!=MODE_GRID_HEADER) {
			fs.add(new Field("LABEL"));
		}
		fs.add(new Field("NAME"));		
		
		if(mode==MODE_LAYOUT_CARD || mode==MODE_FIELD_LIST || mode==MODE_SUMMARY) {
			fs.add(new Field("WIDTH"));
		}
		if(mode==MODE_FIELD_LIST || mode==MODE_GRID_HEADER || mode==MODE_TABLE || mode==MODE_WIDE) {
			fs.add(new Field("LGRP"));
		}
		if(mode==MODE_GRID_HEADER || mode==MODE_WIDE) {
			fs.add(new Field("TGRP"));
		}
		
		if(mode!=MODE_SUMMARY && mode!=MODE_LAYOUT_CARD)
			fs.add(new Field("STAT"));
		
		if(mode==MODE_LAYOUT_CARD || mode==MODE_COMPONENT) {
			fs.add(new Field("comp"));
		}
		
		HashMap fDisplay = new HashMap();
		fDisplay.put("layout", Messages.get("layout.Layout"));
		fDisplay.put("LABEL", Messages.get("layout.Label"));
		fDisplay.put("NAME", Messages.get("layout.Field"));
		fDisplay.put("WIDTH", Messages.get("layout.Width"));
		fDisplay.put("TGRP", Messages.get("layout.TopGroup"));
		// LGRP is titled as a left group only when TGRP also exists, that is in grid header and
		// wide modes.
		fDisplay.put("LGRP", (mode!=MODE_GRID_HEADER && mode!=MODE_WIDE)?
				Messages.get("layout.Group") : Messages.get("layout.LeftGroup"));
		fDisplay.put("STAT", Messages.get("layout.Stat"));
		fDisplay.put("comp", Messages.get("layout.Component"));
		
		RowSet rs = new RowSet(fs);
		RowSetTableModel model = new RowSetTableModel(rs);
		model.columnTitles = fDisplay;
		
		fieldTable = new JTable(model);
		
		// Column indexes in the column model match the order of fs, so each editor is attached by
		// the field's position.
		for(i = 0; i < fs.size(); i++) {
			String n = ((Field)fs.get(i)).name;
			TableColumnModel tcm = fieldTable.getColumnModel();
			if(n.equals("STAT")) {
				ComboBox editor = new ComboBox();
				editor.addItem("");
				editor.addItem(new ValueItem("count", Messages.get("doc.count")));
				editor.addItem(new ValueItem("sum", Messages.get("doc.sum")));
				editor.addItem(new ValueItem("avg", Messages.get("doc.avg")));
				editor.addItem(new ValueItem("max", Messages.get("doc.max")));
				editor.addItem(new ValueItem("min", Messages.get("doc.min")));
				tcm.getColumn(i).setCellEditor(new DefaultCellEditor(editor));
				tcm.getColumn(i).setCellRenderer(new ComboCellRenderer(editor));
				tcm.getColumn(i).setMaxWidth(80);
			}
			if( n.equals("NAME") ) {
				// Index 2 is NAME in every mode except MODE_GRID_HEADER, where layout and LABEL
				// are absent; the name stays in the row but its column is squeezed to zero width.
				if(mode != MODE_GRID_HEADER) {
					tcm.getColumn(2).setMaxWidth(0);
					tcm.getColumn(2).setMinWidth(0);
					tcm.getColumn(2).setPreferredWidth(0);
				}
			}
			if(n.equals("WIDTH")) {
				ComboBox editor = new ComboBox();
				editor.setEditable(true);
				// Offers 15 widths from 80 to 360 in steps of 20, e.g. j=3 gives 140; the combo is
				// editable so other values can be typed.
				for(int j=0; j<15; j++)
					editor.addItem(String.valueOf(80 + j * 20));
				tcm.getColumn(i).setCellEditor(new DefaultCellEditor(editor));
				tcm.getColumn(i).setMaxWidth(60);
			}
			if(n.equals("LGRP") || n.equals("TGRP") || n.equals("layout")) {
				tcm.getColumn(i).setCellEditor(new DefaultCellEditor(new JCheckBox()));
				tcm.getColumn(i).setCellRenderer(new CheckBoxCellRenderer());
				tcm.getColumn(i).setMaxWidth(60);
			}
			if(n.equals("layout")) {
				fieldTable.getTableHeader().setDefaultRenderer(new CheckHeaderRenderer(fieldTable, true));
			}
			if( n.equals("comp") ) {
				// Each entry is a component code later passed to context.createWidget; rows
				// without a choice fall back to code 3 when read.
				ComboBox comp = new ComboBox();
				comp.addItem(String.valueOf(3));
				comp.addItem(String.valueOf(6));
				comp.addItem(String.valueOf(16));
				comp.addItem(String.valueOf(19));
				comp.addItem(String.valueOf(22));
				comp.addItem(String.valueOf(23));
				comp.addItem(String.valueOf(24));
				
				comp.addItem(String.valueOf(17));
				comp.addItem(String.valueOf(21));
				comp.setRenderer(new TitleCellRenderer());
				tcm.getColumn(i).setCellEditor(new DefaultCellEditor(comp));
				tcm.getColumn(i).setCellRenderer(new ComponentCellRenderer());
				tcm.getColumn(i).setMaxWidth(60);
			}
		}
		fieldTable.setRowHeight(24);
	}
    
    /**
     * Applies the layout before the base class closes the dialog, so the target is changed even
     * though the dialog is modal.
     */
    public void onOk() {
    	applyLayout();
    	super.onOk();
    }
    
    public void applyLayout() {
    	if( mode == MODE_LAYOUT_CARD ) {
			buildLayout();
    	} else if( mode == MODE_COMPONENT ) {
    		applyTableToCard();
    	}
    }
    
    /**按字段表填充表格*/
	private void applyTableToCard() {
		// The target must be a SheetPanel whose element is a Group; otherwise the cast fails.
		SheetPanel sp = (SheetPanel)target;
		if(sp == null) return;
		int i;
		RowSet rs = ((RowSetTableModel)fieldTable.getModel()).rowSet;
		
		//先计算表格大小
		boolean hasStat = false;
		// First pass: c ends as the number of checked rows minus one, and any statistic forces one
		// stat row; bad rows are skipped silently.
		int c = -1;
		for(i=0;i<rs.size();i++) {
			try {
				Row row = rs.get(i);
				if(row.getString("layout").equals("true")) {
					c++;
					if(row.getString("STAT").length() > 0) {
						((Group) sp.element).statRows =1;
						hasStat = true;
					}
				}
			} catch(Exception e) {}
		}
		// At least one header row, a stat band only if needed, plus one data row; e.g. three
		// checked fields, one with a sum and headerRows 0 give rc=1, sc=1, five rows requested?
		// No: rc+sc+1 is 3 rows and 3 columns.
		int rc = Math.max(1, ((Group) sp.element).headerRows);
		int sc = Math.max(hasStat ? 1 : 0, ((Group) sp.element).statRows);
		sp.ensureRows(rc + sc + 1);
		sp.ensureColumns( c + 1);
		
		c = -1;
		for(i=0;i<rs.size();i++) {
			try {
				Row row = rs.get(i);
				if(row.getString("layout").equals("true")) {
					c++;
					// Second pass styles the header cell and, when any statistic exists, the cell
					// in the first stat row counted from the bottom.
					applyCellTemplate(sp, 0, c, "label");
					if(hasStat)
						 applyCellTemplate(sp, sp.cells.length - sc, c, "stat");
					// A header cell that already has text keeps it; only empty ones get the row's
					// label.
					if(sp.getCellText(0, c).length() == 0)
						sp.setCellValue(0, c, row.getString("LABEL"));
					
					// The chosen component is created, styled from the data template, adjusted per
					// code, bound to the field and placed as the inner element of data row rc.
					int cc = row.getInt("comp", 3);
					Widget cell = context.createWidget(cc);
					DocElement d = cell.element;
					applyTemplate(d, "data");
					
					if(cc == 22) {
						d.background = null;
					}
					if(cc == 16) {
						d.background = Color.WHITE;
						((ImageElement) d).fitMode = ImageElement.FILL_ZOOM;
					}
					if(cc == 6) {
						d.background = Color.BLACK;
					}
					d.border = "11110000";
					
					NameHelper.bindTo(context, d,
							PathProvider.toExpression(context, sp.element.name, row.getString("NAME")));
					
					sp.cells[rc][c].setInnerElement(d);
					
					String f = row.getString("STAT");
					if(f.length() > 0) {
						String fn = row.getString("NAME");
						// Strips the "__xpath__" prefix added by aliasFields, e.g.
						// "__xpath__amount" with sum gives "{%sum(<group expr>,amount)%}"; count
						// takes no field argument.
						if(fn.startsWith("__xpath__"))
							fn = fn.substring(9);
						sp.setCellValue(sp.cells.length - sc, c,
								"{%" + f + "(" +
								PathProvider.toScriptExpr(context, sp.element.name, false, false) +
								( f.equals("count") ? "" : "," + fn) + ")%}"
								);
					}
					
				}
			} catch(Exception e) {
				// A failing row shows an error but the loop still processes the remaining rows.
				Dialogs.showError(e);
			}
		}
		sp.repaint();
	}
    
    /**设置目标组件并加载字段*/
	public void loadTarget(Widget node) {
		loadFromQuery(node, null);
	}
	
	/**
	 * Same as fillTable without the extra unchecked row and without the ALISE lookup; it also sets
	 * the target.
	 */
	public void fillRowsFromList(Widget node, ArrayList fs) {
		target = node;
		int i;
		RowSet rs = ((RowSetTableModel)fieldTable.getModel()).rowSet;
		rs.clear();
		for(i = 0; i < fs.size(); i++) {
			Row row = rs.add();
			row.set("layout", "true");
			if(!aliasMode) {
				row.set("NAME",((Field)fs.get(i)).name);
				row.set("LABEL",((Field)fs.get(i)).name);
			} else {
				
				String fn = ((Field)fs.get(i)).name;
				row.set("NAME",fn);
				if( fn.startsWith("@") ) {
					row.set("LABEL", fn.substring(1)); 
				} else {
					row.set("LABEL", fn); 
				}
			}
			row.set("WIDTH", String.valueOf(charWidth()));
		}
		fieldTable.updateUI();
	}
	
	/**
	 * Opens a connection for the node's document, binds it to the session, reads the rows and
	 * closes the connection whatever happens, ignoring errors from close.
	 */
	public void loadFromQuery(Widget node, String q) {
		target = node;
		DbConnection conn = SqlUtil.openConnection(node.getDocument());
		try{
			Session.bind(conn, context.getDocument());
			if(!(target.element instanceof Group)) {
				RowSet list = ((RowListDoc)target.element).fetchRows(conn);
				// A result with one "$XPATH" column and at least one row is treated as an XPath;
				// its fields are read from the document.
				if(list.size() > 0 && list.fieldSize() == 1 && list.fieldAt(0).name.equals("$XPATH")) {
					String x = (String)list.getCellValue(0,0);
					aliasMode = true;
					fillTable(context.getDocument().getXPathFields(x));
				}else if(!target.element.type.equals("list") && !target.element.type.equals("toc")) {
					aliasMode = false;
					fillTable(list.cloneFields());
				} else {
					aliasMode = true;
					fillTable(aliasFields(list.cloneFields()));
				}
			}
			else if(target.element instanceof Group) {
				RowSet list = ((Group)target.element).queryRowSet(conn);
				aliasMode = true;
				if(list.size() > 0 && list.fieldSize() == 1 && list.fieldAt(0).name.equals("$XPATH")) {
					String x = (String)list.getCellValue(0,0);
					fillTable(context.getDocument().getXPathFields(x));
				} else {
					fillTable(aliasFields(list.cloneFields()));
				}
			}
			else {
				fillTable(new ArrayList());
			}
		}
		catch(Exception e) {
		    Dialogs.showError(e);
		    fillTable(new ArrayList());
		}finally {
		    try{conn.close();}catch(Exception e){}
		}
	}
	
	/**
	 * Replaces each field in place, so the caller's list is changed and also returned.
	 */
	private ArrayList aliasFields(ArrayList fs) {
		int i;
		for(i = 0; i < fs.size(); i++) {
			Field f = (Field)fs.get(i);
			SqlField nf = new SqlField();
			nf.name = "__xpath__" + f.name;
			nf.attributes.put("ALISE", f.name);
			fs.set(i, nf);
		}
		return fs; 
	}
	
	/**
	 * Before loading, a SheetPanel whose Group has kind 24 and exactly one child is made two
	 * pixels taller.
	 */
	public void showDialog(Widget node) {
		if(node instanceof SheetPanel) {
			Group g = (Group)(node.element);
			if(g.kind == 24 && g.children.size() == 1) {
				node.setSize(node.getWidth(), node.getHeight() + 2);
			}
		}
		loadTarget(node);
		attachPanel();
		// The dialog is modal, so this blocks until OK or cancel.
		super.setVisible(true);
	}

    /**
     * Walks checked rows in table order; x grows by each width and y by one per placed row, so
     * cells line up left to right in list types and top to bottom in card types.
     */
    protected void buildLayout() {
    	Widget tar = target;
    	// The type is compared by its localized text against the strings added in initUI.
    	String type = typeCombo.getSelectedItem().toString();
    	
    	RowSet rs = ((RowSetTableModel)fieldTable.getModel()).rowSet;
    	int y=0, x = 0, i;
    	Widget b = null;
    	for(i = 0; i < rs.size(); i++) {
    		Row row = rs.get(i);
    		if( row.getString("layout").equals("true")) {
    			int w = row.getInt("WIDTH");
    			if( type.equals(
    					Messages.get("layout.CardText"))) {
    				// A target holding only one empty text row is cleared first, so the first line
    				// added replaces the placeholder.
    				if(tar.rows.size() == 1 &&
    						((PageRow)tar.rows.get(0)).elements.size() ==1 &&
    						((PageRow)tar.rows.get(0)).elements.get(0) instanceof RootNode &&
    						((RootNode)((PageRow)tar.rows.get(0)).elements.get(0)).content.text.length() == 0
    				) {
    					tar.rows.clear();
    				}
    				
    				PageRow pr = new PageRow(context, tar.element.context);
    				
    				RootNode rn = new RootNode(pr);
    				// Each field becomes a text line "label:expression"; this branch does not move
    				// x or y.
    				rn.content.text = row.getString("LABEL") + ":" + PathProvider.toExpression(context, tar.element.name, row.getString("NAME"));
    				pr.elements.add(rn);
    				tar.rows.add(pr);
    				tar.refresh();
    				tar.revalidate();
    				tar.repaint();
    			} else {
					if(!(type.equals(
							Messages.get("layout.List")) ||
							type.equals(
							Messages.get("layout.CardWithoutLabel")))) { //自动创建标题
	    				// Labels are made for the Card and ListWithLabel types only; List and
	    				// CardWithoutLabel skip them.
	    				Widget a = new Widget(context, createTemplate("label"));
	    				a.setText(row.getString("LABEL"));
						if(type.equals( Messages.get("layout.Card"))) {
		    				a.setBounds(0, y*charHeight(),charWidth()+context.getPixelSize() * 2,
		    						charHeight()+context.getPixelSize() * 2);
							tar.addChild(a);
						}else if(type.equals( Messages.get("layout.ListWithLabel"))) {
		    				a.setBounds(x, 0, w+context.getPixelSize() * 2,
		    						charHeight()+context.getPixelSize() * 2);
		    				((PageRow)a.rows.get(0)).setAlign("center");
							tar.addChild(a);
						}
					}
					
					int cc = row.getInt("comp", 3);
					Widget cell = 
						context.createWidget(row.getInt("comp", 3));
					DocElement d = cell.element;
					applyTemplate(d, "data");
					
					if(cc == 22) {
						d.background = null;
					}
					if(cc == 16) {
						d.background = Color.WHITE;
						((ImageElement) d).fitMode = ImageElement.FILL_ZOOM;
					}
					if(cc == 6) {
						d.background = Color.BLACK;
					}
					d.border = "11110000";
					
					NameHelper.bindTo(context, cell.element,
							PathProvider.toExpression(context, tar.element.name, row.getString("NAME")));
					// E.g. List with widths 100 and 120 places cells at x=0 and x=100, each
					// widened by two pixel sizes.
					if(type.equals( Messages.get("layout.Card")))
						cell.setBounds(charWidth(), y*charHeight(),w+context.getPixelSize() * 2,
							charHeight()+context.getPixelSize() * 2);
					else if(type.equals( Messages.get("layout.CardWithoutLabel")))
						cell.setBounds(0, y*charHeight(),w+context.getPixelSize() * 2,
								charHeight()+context.getPixelSize() * 2);
					else if(type.equals( Messages.get("layout.List")))
						cell.setBounds(x, 0,w+context.getPixelSize() * 2,
							charHeight()+context.getPixelSize() * 2);
					else if(type.equals( Messages.get("layout.ListWithLabel")))
						cell.setBounds(x, charHeight(), w+context.getPixelSize() * 2,
							charHeight()+context.getPixelSize() * 2);
					tar.addChild(cell);
					
					if(row.getString("STAT", "").length() > 0) {
						// The first statistic creates one stat band just under the target, as wide
						// as it and two char heights tall, whose top follows the target's top plus
						// its total height.
						if(b==null) {
							b = new Widget(context, 
									createTemplate("stat"));
							
							b.setBounds(tar.getX(), tar.getY() + tar.getHeight(), tar.getWidth(),
									charHeight() * 2);
							b.setAttribute("sizeType", "autosize");
							b.setAttribute("top",
									"{%to_int(" + PathProvider.toBindingExpr(context, tar.element.name, "top") + ") + "
									+ PathProvider.toBindingExpr(context, tar.element.name, "totalHeight") + "%}");
						}
						Widget t = new Widget(context, 
								createTemplate("stat"));
						// The formula takes the plain field name, without the "__xpath__" prefix
						// of aliasFields, as applyTableToCard does.
						String fn = row.getString("NAME");
						if(fn.startsWith("__xpath__"))
							fn = fn.substring(9);
						t.setText("{%" + row.getString("STAT", "")
								+ "(" + PathProvider.toScriptExpr(context, tar.element.name, false, false)
								+ ", " + fn + ")%}");
						// Each stat widget sits in the band at the same x as its data cell.
						t.setBounds(x, 0, w+context.getPixelSize() * 2,
								charHeight()+context.getPixelSize() * 2);
						b.addChild(t);
					}
					
					x += w;
					y ++;
	    		}
    		}
    	}
    	// The band is added only when the target has a parent, which must be a SheetHost.
    	if(b != null && tar.getParent() != null) {
    		SheetHost p = (SheetHost) tar.getParent();
    		p.addChild(b);
    	}
    }
    
    /**
     * Any failure, such as a row or column outside the cell array, is ignored so a missing cell
     * does not stop the fill.
     */
    private void applyCellTemplate(SheetPanel sp, int row, int col, String v) {
    	try {
    		applyTemplate(sp.cells[row][col], v);
    	} catch(Exception ex) {
    		
    	}
    }
    
    /**
     * Builds a new element from the selected template's part: attributes copied, then only its
     * first paragraph and that paragraph's first block, with the text blanked; target must be set
     * first for its document.
     */
    public DocElement createTemplate(String n) {
    	HashMap tmp = (HashMap)templateCache.get(templateList.getSelectedValue());
    	if(tmp != null && tmp.containsKey(n)) {
    		DocElement te = (DocElement)tmp.get(n);
    		HashMap m = te.toMap();
    		// Attributes listed in ImageLoader.attributeNames are never copied from a template.
    		for(int i=0; i<ImageLoader.attributeNames.length; i++) {
    			m.remove(ImageLoader.attributeNames[i]);
    		}
    		DocElement e = new DocElement(target.getDocument(), m);
    		for(int i=0; i<te.children.size(); i++) {
    			if(te.children.get(i) instanceof DocParagraph) {
    				DocParagraph tp = (DocParagraph)te.children.get(i);
    				DocParagraph p = new DocParagraph(target.getDocument(), tp.toMap());
    				e.children.add(p);
    				for(int j=0; j<tp.children.size(); j++) {
    					if(tp.children.get(j) instanceof Block) {
    						Block r = (Block)tp.children.get(j);
    						HashMap rm = r.toMap();
    						rm.put("TEXT", "");
    						p.children.add(new Block(target.getDocument(), rm));
    						break;
    					}
    				}
    				break;
    			}
    		}
    		return e;
    	} else {
    		return new DocElement(target.getDocument());
    	}
    }
    
    /**
     * Unlike createTemplate, restyles an existing element; the text of its first block is kept
     * because TEXT is removed before loading.
     */
    private void applyTemplate(DocElement e, String n) {
    	HashMap tmp = (HashMap)templateCache.get(templateList.getSelectedValue());
    	if(tmp != null && tmp.containsKey(n)) {
    		DocElement te = (DocElement)tmp.get(n);
    		HashMap m = te.toMap();
    		for(int i=0; i<ImageLoader.attributeNames.length; i++) {
    			m.remove(ImageLoader.attributeNames[i]);
    		}
    		e.loadFrom(m);
    		DocParagraph tp=null; Block tr=null;
			for(int i=0; i<te.children.size(); i++) {
				if(te.children.get(i) instanceof DocParagraph) {
					tp = (DocParagraph) te.children.get(i);
					for(int j=0; j<tp.children.size(); j++) {
						if(tp.children.get(j) instanceof Block) {
							tr = (Block) tp.children.get(j);
							break;
						}
					}
					break;
				}
			}
			
			// A template part without a paragraph holding a block contributes attributes only.
			if(tp == null || tr == null) return;
			
			DocParagraph cp=null; Block cr=null;
			int i;
			// The element's first paragraph receives the template paragraph settings; if it has
			// none, a new one is appended.
			for(i=0; i<e.children.size(); i++) {
				if(e.children.get(i) instanceof DocParagraph) {
					cp = (DocParagraph)e.children.get(i);
					if(cp.children.get(0) instanceof Block) {
						cr = (Block) cp.children.get(0);
					} else {
						cr = new Block(e.context);
						cp.children.add(cr);
					}
					break;
				}
			}
			
			//应用段落设置
			
			HashMap p = tp.toMap();
			// The paragraph's name is not copied onto the target paragraph.
			p.remove("name");
			if(cp != null)
				cp.loadFrom(p);
			else {
				cp = new DocParagraph(e.context, p);
				e.children.add(cp);
			}
			
			HashMap r = tr.toMap();
			r.remove("TEXT");
			if(cr != null) {
				cr.loadFrom(r);
			} else {
				cr = new Block(e.context, r);
				cp.children.add(cr);
			}
    	}
    }
    
    /**加载配置*/
	public static void loadTemplateConfig() {
		templateCache = new HashMap();
		templateNames = new ArrayList();
		try {
			DocumentContext c = Converter.parse(Res.getResStream("conf/layout.xdoc"));
			for(int i=0; i< c.secondaryLayers.size(); i++) {
				if(c.secondaryLayers.get(i) instanceof DocElement) {
					registerTemplate((DocElement)c.secondaryLayers.get(i));
				}
			}
			for(int i=0; i<c.primaryLayers.size(); i++) {
				DocParagraph p = (DocParagraph)c.primaryLayers.get(i);
				if(p.children.size() >0 && p.children.get(0) instanceof DocElement) {
					registerTemplate((DocElement)p.children.get(0));
				}
			}
		} catch(Exception ex) {
			HgLogger.error(ex);
		}
	}
	
	private static void registerTemplate(DocElement e) {
		HashMap tmp = new HashMap();
		// Key "" holds the whole template for getImage. Only children named label, data or
		// stat are registered. A repeated template name overwrites the cache entry but appears
		// twice in templateNames.
		tmp.put("", e);
		for(int i=0; i< e.children.size(); i++) {
			if(e.children.get(i) instanceof DocElement) {
				DocElement t = (DocElement)e.children.get(i);
				if(t.name.equals("label")) {
					// Each registered part gets localized sample text for previews; it does not
					// reach documents, since createTemplate blanks TEXT and applyTemplate drops
					// it.
					DocElement.setText(t, Messages.get("doc.Title"));
					tmp.put(t.name, t);
				} else if(t.name.equals("data")) {
					DocElement.setText(t, Messages.get("doc.Data"));
					tmp.put(t.name, t);
				} else if(t.name.equals("stat")) {
					DocElement.setText(t, Messages.get("doc.Stat"));
					tmp.put(t.name, t);
				}
			}
		}
		templateNames.add(e.name);
		templateCache.put(e.name, tmp);
	}
    
    /**
     * Reloads the shared config once, then refills the template list of each non-null dialog
     * passed in.
     */
    protected static void refreshAll(LayoutGuideDialog[] candidates) {
    	loadTemplateConfig();
		for(int i=0; i<candidates.length; i++) {
			if(candidates[i] != null) {
				candidates[i].loadTemplates();
			}
		}
	}

	public BufferedImage getImage(Object obj) {
		if(templateCache.containsKey(obj)) {
			DocElement sheet = (DocElement)((HashMap)templateCache.get(obj)).get("");
			// The template is drawn at half its size.
			return DocElement.renderImage(sheet, sheet.width / 2, sheet.height / 2);
		} else {
			// Unknown keys, such as the leading list entry, get a blank 10×10 transparent image.
			return new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB);
		}
	}

}
