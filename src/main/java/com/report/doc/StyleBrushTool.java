/*
 * Implements a format brush. Pressing the toggle button copies the style of the current selection
 * into the style field and switches the host to a brush cursor. While the toggle stays pressed,
 * applyStyle pushes those attributes onto whatever is selected at that moment and refreshes the
 * host. buildStyle reads up to three parts (a box, a paragraph and a text run), choosing where to
 * read them by the selection's type. applyTo writes each part back through the selection's box,
 * paragraph and text setters, with keys prefixed by ":".
 */
package com.report.doc;

import com.hg.doc.XFont;

import com.hg.swing.Resource;
import com.hg.util.ColorUtil;
import com.hg.util.MapUtil;
import com.hg.util.Messages;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.JToggleButton;

/**
 * 样式志
 *
 */
public class StyleBrushTool {

	/**
	 * The cursor hotspot sits at (0, 10) in the brush image.
	 */
	public Cursor brushCursor = Toolkit.getDefaultToolkit().createCustomCursor(
			Resource.getIcon("curbrush").getImage(), 
			new Point(0, 10), "brush");

	public JToggleButton brushButton;

	public StyleSet style = new StyleSet();

	/**
	 * Every element buildStyle creates is built against this private context rather than the
	 * host's document.
	 */
	private DocumentContext styleCache = new DocumentContext();

	private Application host;
	
	public StyleBrushTool(final Application host) {
		this.host = host;
		brushButton = new JToggleButton(Resource.getIcon("brush"));
		brushButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JToggleButton brushButton = (JToggleButton) e.getSource();
				// The style is taken when the button is pressed. Releasing it only restores the
				// default cursor and leaves the captured style in place.
				if (brushButton.isSelected()) {
					captureStyle();
					host.setCursor(brushCursor);
				} else {
					host.setCursor(Cursor.getDefaultCursor());
				}
			}
		});
		brushButton.setToolTipText(Messages.get("doc.StyleBrush"));
	}

	/**
	 * 捕获当前选择内容的样式
	 */
	public void captureStyle() {
		style = getCurrentStyle();
	}

	/**
	 * 当前选择内容的样式集
	 */
	public StyleSet getCurrentStyle() {
		return buildStyle(true);
	}
	/**
	 * 为当前选择内容建立一个样式集对象
	 * @param capture 未使用
	 * @return 样式集
	 */
	public StyleSet buildStyle(boolean capture) {
		// Runs in two passes: the first sets layoutBox, and the second sets textBlock and
		// textItem. Fields that no branch sets keep whatever a new StyleSet holds.
		StyleSet ret = new StyleSet();
		SheetHost of = host.getSelection();
		if (of instanceof SheetPanel) {
			SheetPanel sht = (SheetPanel) of;
			// With a range selected, the box comes from the cell at selStart, indexed as
			// cells[y][x]. Without one, it comes from the sheet element itself.
			if (sht.hasSelection()) {
				ret.layoutBox = new DocElement(styleCache, 
						sht.cells[sht.
						selStart.y][sht.selStart.x].unwrap().getAttributes());
			} else {
				ret.layoutBox = new DocElement(styleCache, 
						sht.element.getAttributes());
			}
		} else if (of instanceof Widget) {
			ret.layoutBox = new DocElement(styleCache, 
					((Widget) of).element.getAttributes());
		} else if (of instanceof ContainerNode) {
			ContainerNode sh = (ContainerNode) of;
			// Both box and text styles are read from the grid's anchor cell here. A null cell
			// leaves layoutBox null, and no text style is read.
			CellIndex lc = sh.getGrid().getAnchorPosition();
			// The cell element's attributes are wrapped in a new DocElement, as in the other
			// branches.
			DocElement sheetBlock = sh.getGrid().getCell(lc.row, lc.col);
			ret.layoutBox = sheetBlock == null ? null
					: new DocElement(styleCache, sheetBlock.getAttributes());
			if (sheetBlock != null) {
				ArrayList children = sheetBlock.children;
				if (children.size() > 0) {
					// The cell's first child is cast to a paragraph. That paragraph's first child
					// supplies textItem only when it is a Block.
					DocParagraph para = (DocParagraph) children.get(0);
					ret.textBlock = new DocParagraph(styleCache, para.getAttributes());
					if (para.children.size() > 0 && para.children.get(0) instanceof Block) {
						ret.textItem = new Block(styleCache,
								((Block) para.children.get(0)).getAttributes());
					}
				}
			}

		} else {
			ret.layoutBox = null;
		}
		if (of instanceof SheetPanel) {
			// The text style always comes from the selStart cell, even when the first pass read
			// the box from the sheet element.
			Point lc = ((SheetPanel) of).selStart;
			DocElement e = ((SheetPanel) of).cells[lc.y][lc.x].unwrap();
			if (e.children.size() > 0) {
				DocParagraph para = (DocParagraph) e.children.get(0);
				ret.textBlock = new DocParagraph(styleCache, para.getAttributes());
				if (para.children.size() > 0 && para.children.get(0) instanceof Block) {
					ret.textItem = new Block(styleCache, 
							((Block) para.children.get(0)).getAttributes());
				}
			}
		} else if (of instanceof ContainerNode) {
			//已在上面处理
		} else if (of instanceof ButtonItem) {
			// For a column button, the style is rebuilt from its format map. The presence of
			// "bold" or "italic" alone turns them on, and a missing "name" or "size" falls back to
			// XFont's defaults.
			Map map = ((ColumnFormat) ((ButtonItem) of).element).toMap();
			ret.textBlock = new DocParagraph(styleCache);
			if (map.containsKey("align")) {
				ret.textBlock.align = (String) map.get("align");
			}
			ret.textItem = new Block(styleCache);
			if (map.containsKey("color")) {
				ret.textItem.color = ColorUtil.parseColor(
						(String) map.get("color"), null);
			}
			if (map.containsKey("bold")) {
				ret.textItem.bold = true;
			}
			if (map.containsKey("italic")) {
				ret.textItem.italic = true;
			}
			ret.textItem.fontName = com.hg.util.MapUtil.getString(
					map, "name", XFont.defaultFontName);
			ret.textItem.fontSize = com.hg.util.MapUtil.getInt(
					map, "size", XFont.defaultFontSize);
		} else {
			// Any other selection reads the paragraph from the column at the caret's index. The
			// text run comes from the owner's content when the owner is a RootNode, otherwise it
			// is an empty Block.
			PageColumn column = (PageColumn) of.columns.get(of.caretPosition.index);
			ret.textBlock = new DocParagraph(styleCache, 
					column.entry.element.getAttributes());
			if (of.getOwner() instanceof RootNode) {
				RootNode node = (RootNode) of.getOwner();
				ret.textItem = new Block(styleCache, node.content.getAttributes());
			} else {
				ret.textItem = new Block(styleCache);
			}
		}
		return ret;
	}

	/**
	 * 将现有样式应用到当前选择(刷上去)
	 */
	public void applyStyle() {
		// Does nothing unless the brush toggle is pressed.
		if (brushButton.isSelected()) {
			applyTo(host.getSelection());
			host.refresh();
		}
	}

	/**
	 * 应用到目标
	 * @param of 目标
	 */
	private void applyTo(SheetHost of) {
		// Each key gets a ":" prefix, so "align" is passed as ":align". "name" is never copied.
		if (style.textBlock != null) {
			HashMap map = style.textBlock.getAttributes();
			for (String key : (Set<String>) map.keySet()) {
				if (key.equals("name")) {
					continue;
				}
				of.setParagraphStyle(new StringBuffer(":").append(key).toString(), 
						map.get(key));
			}
		}
		if (style.textItem != null) {
			HashMap map = style.textItem.getAttributes();
			for (String key : (Set<String>) map.keySet()) {
				// "text" is skipped as well, so content is never copied, only formatting.
				if (key.equals("name") || key.equals("text")) {
					continue;
				}
				of.setTextStyle(new StringBuffer(":").append(key).toString(),
						map.get(key));
			}
		}
		if (style.layoutBox != null) {
			HashMap map = style.layoutBox.getAttributes();
			// Attribute names listed in ImageLoader.attributeNames are removed so they are not
			// applied as box style.
			for (int b = 0; b < ImageLoader.attributeNames.length; b++) {
				map.remove(ImageLoader.attributeNames[b]);
			}
			for (String key : (Set<String>) map.keySet()) {
				of.setBoxStyle(new StringBuffer(":").append(key).toString(), map.get(key));
			}
		} else {
			return;
		}
	}

}
