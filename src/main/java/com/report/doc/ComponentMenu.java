/*
 * Builds a popup menu of insertable components from three parallel tables of message keys, icon
 * names and type codes, one entry per position. Each item stores its code as its component name. A
 * shared listener parses that name back and forwards the code, label and icon to the handler set
 * through setListener. Entries from position 13 onward go into an advanced submenu. Page menus
 * also get an XData item and a statistics submenu.
 */
package com.report.doc;

import com.hg.swing.Resource;
import com.hg.util.Messages;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * 插入组件菜单
 */
public class ComponentMenu extends JPopupMenu {

	/**
	 * Receiver of every selection; until setListener is called, dispatch drops clicks.
	 */
	private MenuActionHandler listener;
	
	/**
	 * Position i here matches iconNames[i] and typeCodes[i]; the constructor indexes all three
	 * together up to iconNames.length, so they must keep the same length and order.
	 */
	private static String[] labelKeys = { 
		"swing.Text", "doc.Bind",
		"doc.CompRect", "doc.CompTable", "doc.CompList", "doc.CompSText", 
		"doc.CompImage", "doc.CompPath", "doc.CompInput", 
		"doc.CompChart",
		"doc.CompBarcode", "doc.CompML",
		"doc.CompCDoc", "doc.CompExt", "doc.CompDict",
		"doc.CompSwitch", "doc.CompFor",
	};
	
	private static String[] iconNames = { 
		"text", "link",
		"rectangle", "xtable", "table", "stext", 
		"img", "path", "textfield", "chart", 
		"barcode", "html", 
		"xdoc", "extele", "dic",
		"switch", "for",
	};
	
	public ComponentMenu() {
		this(true, false);
	}
	
	public ComponentMenu(boolean isPage) {
		this(true, isPage);
	}
	/**
	 * With all false the loop starts at position 2, leaving out the text and bind entries.
	 */
	public ComponentMenu(boolean all, boolean isPage) {
		ActionListener actlis = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JMenuItem menu = (JMenuItem)e.getSource();
				// The name was set from a type code, so parsing recovers negative command and
				// statistic codes as well as component codes.
				int type = Integer.parseInt(menu.getName());
				dispatch(type, menu.getText(), menu.getIcon());
			}
		};
		JMenu advance = new JMenu(Messages.get("doc.CompAdvance"));
		advance.setIcon(Resource.getIcon("advance"));
		
		// 图标
		for (int i=all?0:2; i<iconNames.length; i++) {
			JMenuItem item = new JMenuItem(Messages.get(labelKeys[i]), Resource.getIcon(iconNames[i]));
			item.setName(String.valueOf(typeCodes[i]));
			item.addActionListener(actlis);
			// Entries with keys doc.CompExt through doc.CompFor land in the submenu; the first of
			// them also places the submenu, plus XData for pages, right after entry 12.
			if (i >= 13) {
				if (i == 13) {
					// 高级菜单
					this.add(advance);
					if (isPage) {
						JMenuItem menu = new JMenuItem("XData", Resource.getIcon("tree&xdoc"));
						menu.addActionListener(actlis);
						menu.setName(String.valueOf(XDATA));
						this.add(menu);
					}
				}
				advance.add(item);
			} else {
				this.add(item);
			}
			
		}		
		
		// 计算菜单
		if (isPage) {
			JMenu calculate = new JMenu(Messages.get("doc.Stat"));
			calculate.setIcon(Resource.getIcon("sum"));
			this.add(calculate);
		
			String[] functionNames = {"count", "sum", "avg", "max", "min"};
			int[] functionCodes = {STAT_COUNT, STAT_SUM, STAT_AVG, STAT_MAX, STAT_MIN};
		
			for (int i=0; i<functionNames.length; i++) {
				JMenuItem menu = new JMenuItem(Messages.get("doc."+functionNames[i]), Resource.getIcon(functionNames[i]));
				menu.setName(String.valueOf(functionCodes[i]));
				menu.addActionListener(actlis);
				calculate.add(menu);
			}
		}
	}
	
	protected void dispatch(int code, String text, Icon icon) {
		if (listener != null) {
			listener.handle(code, text, icon);
		}
	}
	
	public void setListener(MenuActionHandler handler) {
		this.listener = handler;
	}
	
	/** 统计函数：计数 */
	public final static int STAT_COUNT = -1;
	/** 统计函数：求和 */
	public final static int STAT_SUM = -2;
	/** 统计函数：平均 */
	public final static int STAT_AVG = -3;
	/** 统计函数：求最大值 */
	public final static int STAT_MAX = -4;
	/** 统计函数：求最小值 */
	public final static int STAT_MIN = -5;
	
	/** 命令：链接 */
	public final static int LINK = -6;
	// 高级选项: -7 
	public final static int XDATA = -7;
	public final static int SMART_DRAG = -8; 
	
	/**
	 * Component codes here are non-negative, while LINK and the other command and statistic codes
	 * are negative, so a handler can tell them apart by sign.
	 */
	private static int[] typeCodes = {
		/*Text*/0,
		LINK,
		3, 15, 10, 6,
		16, 5, 20,
		17,
		22, 19,
		18, 21, 23,
		24, 8,
	};

	/**
	 * 添加智能拖拽菜单
	 */
	public void addSmartDragItem() {
		ActionListener actlis = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JMenuItem menu = (JMenuItem)e.getSource();
				int type = Integer.parseInt(menu.getName());
				dispatch(type, menu.getText(), menu.getIcon());
			}
		};
		JMenuItem item = new JMenuItem(Messages.get("doc.DragTypeSmart"), Resource.getIcon("gen&advance"));
		item.setName(String.valueOf(SMART_DRAG));
		item.addActionListener(actlis);
		// Index 0 puts the smart-drag entry above everything the constructor added; a second call
		// adds another copy.
		this.insert(item, 0);
	}
}
