/*
 * Builds the document editor's edit popup menu and the edit toolbar from a single set of named
 * Swing actions. Each action reads the editor's current selection only when it fires. Most actions
 * work on the selection itself when it reports being its own target, and otherwise on the
 * SheetHost parent of a selected WrapperNode. Besides clipboard, undo and find commands, the class
 * turns a selection into an XML-text ShapeTextBox and parses one back into widgets. It also wraps
 * highlighted content in a sized WrapperNode, and moves a group wrapper out of its container to
 * the insert point.
 */
package com.report.doc;

import com.hg.swing.Dialogs;
import com.hg.swing.BaseAction;
import com.hg.swing.Resource;
import com.hg.swing.TextEdit;
import com.hg.util.Messages;
import com.hg.util.XmlUtil;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.text.JTextComponent;

/**
 * Popup whose entries come from createMenuItems; createToolBar reuses the same cached actions for
 * toolbar buttons.
 */
public class EditPopupMenu extends JPopupMenu {

	/**
	 * Source of the selection, document, undo controller, status bar and toolbar that every action
	 * uses.
	 */
	Application editor;
	public EditPopupMenu(Application editor){
		this.editor = editor;
		// The list mixes plain items and a JMenu, both JMenuItem subclasses, so the cast holds for
		// every entry.
		ArrayList items = createMenuItems();
		for(int i = 0;i<items.size();i++){
			add((JMenuItem)items.get(i));
		}
	}
	
	/** 返回复制操作的目标 */
	final SheetHost getTarget(){
		// There are three cases. A self-targeting selection is used as is. A WrapperNode inside a
		// SheetHost yields that parent. Anything else is still returned, after its owner is
		// prepared.
		if(editor.getSelection().isSelfTarget()){
			return editor.getSelection();
		}else if(editor.getSelection() instanceof WrapperNode && editor.getSelection().getParent() instanceof SheetHost){
			return (SheetHost)editor.getSelection().getParent();
		} else {
			// In the fallback case the selection is returned unchanged, but the owner is prepared
			// first: a RootNode owner is activated, and any other owner is flagged to request
			// focus.
			SheetHost result = editor.getSelection();
			if(result.getOwner() instanceof RootNode){
				result.setActive(true);
			} else {
				// Any owner that is not a RootNode is cast to WrapperNode, so it has to be one.
				WrapperNode host = (WrapperNode)result.getOwner();
				host.focusRequested = true;
			}
			return result;
		}
	}
	
	/**
	 * Lazily filled by createActions and keyed by command name; both menu and toolbar look actions
	 * up by these keys.
	 */
	private HashMap actions;
	/** 创建编辑操作命令 */
	public HashMap createActions(){
		// The actions are built once and cached, so menu items and toolbar buttons share the same
		// BaseAction instances.
		if(actions==null){
			actions = new HashMap();

			actions.put("cut", new BaseAction(
				Messages.get("swing.Cut"), Resource.getIcon("cut")) {
				public void actionPerformed(ActionEvent event) {
					// Unlike copy, cut has no fallback: if neither case in getTarget's first two
					// branches applies, nothing is cut.
					if(editor.getSelection().isSelfTarget()){
						editor.getSelection().cut();
					} else if(editor.getSelection() instanceof WrapperNode 
						&& editor.getSelection().getParent() instanceof SheetHost){
						((SheetHost)editor.getSelection().getParent()).cut();
					}
				}});
			actions.put("copy", new BaseAction(
				Messages.get("swing.Copy"), Resource.getIcon("copy")) {
				public void actionPerformed(ActionEvent event) {
					// Copy uses getTarget, so a selection that is neither case still gets copied
					// after its owner is activated or focused.
					getTarget().copy();
				}});

			actions.put("copyXml", new BaseAction(
				"XDOC "+Messages.get("swing.Text"), Resource.getIcon("xml")) {
				public void actionPerformed(ActionEvent event) {
					// The copy-as actions differ only in the format key passed to copyAs: xml,
					// json, xdoc, svg, txt, img or imguri.
					getTarget().copyAs("xml");
				}});
			actions.put("copyJson", new BaseAction(
				"JSON "+Messages.get("swing.Text"), Resource.getIcon("json")) {
				public void actionPerformed(ActionEvent event) {
					getTarget().copyAs("json");
				}});
			actions.put("copyXmlFile", new BaseAction(
				Messages.get("swing.Copy")+".xdoc", Resource.getIcon("xdoc")) {
				public void actionPerformed(ActionEvent event) {
					getTarget().copyAs("xdoc");
				}});
			actions.put("copySvg", new BaseAction(
				"SVG "+Messages.get("swing.Text"), Resource.getIcon("svg"))  {
				public void actionPerformed(ActionEvent event) {
					getTarget().copyAs("svg");
				}});
			actions.put("copyTxt", new BaseAction(
				Messages.get("swing.Text"), Resource.getIcon("txt")) {
				public void actionPerformed(ActionEvent event) {
					getTarget().copyAs("txt");
				}});
			actions.put("copyImg", new BaseAction(
				Messages.get("doc.CompImage"), Resource.getIcon("img")) {
				public void actionPerformed(ActionEvent event) {
					getTarget().copyAs("img");
				}});
			actions.put("copyImgUri", new BaseAction(
				Messages.get("doc.CompImage")+"(URI)", Resource.getIcon("img")) {
				public void actionPerformed(ActionEvent event) {
					getTarget().copyAs("imguri");
				}});
			
			actions.put("paste", new BaseAction(
				Messages.get("swing.Paste"), Resource.getIcon("paste")) {
				public void actionPerformed(ActionEvent event) {
					// Paste always goes to the raw selection, without the parent redirection the
					// other clipboard actions use.
					editor.getSelection().pasteClipboard();
				}});
				
			actions.put("delete", new BaseAction(
				Messages.get("swing.Delete"), Resource.getIcon("delete")) {
				public void actionPerformed(ActionEvent event) {
					if(editor.getSelection().isSelfTarget()){
						editor.getSelection().delete();
					} else if(editor.getSelection() instanceof WrapperNode 
						&& editor.getSelection().getParent() instanceof SheetHost){
						// After a parent host is deleted it becomes the selection, so later
						// actions act on it rather than on the removed child.
						SheetHost target = (SheetHost)editor.getSelection().getParent();
						target.delete();
						editor.setSelected(target);
					}
				}});
			actions.put("search", new BaseAction(
				Messages.get("swing.Search"), Resource.getIcon("query")) {
				public void actionPerformed(ActionEvent event) {
					editor.find();
				}});
			actions.put("selectAll", new BaseAction(
				Messages.get("swing.SelectAll"), Resource.getIcon("selectall")) {
				public void actionPerformed(ActionEvent event) {
					editor.getSelection().selectAll();
				}});

			actions.put("undo", new BaseAction(
				Messages.get("swing.Undo"), Resource.getIcon("undo")) {
				public void actionPerformed(ActionEvent event) {
					editor.getEditor().controller.undo();
				}});
			actions.put("redo", new BaseAction(
				Messages.get("swing.Redo"), Resource.getIcon("redo")) {
				public void actionPerformed(ActionEvent event){
					editor.getEditor().controller.redo();
				}});

			actions.put("inout", new BaseAction(
				Messages.get("doc.FloatEmbed"), Resource.getIcon("inout")){
				public void actionPerformed(ActionEvent event) {
					// A self-targeting SheetPanel is never toggled directly; it can only take the
					// second branch.
					if(editor.getSelection().isSelfTarget() 
						&& !(editor.getSelection() instanceof SheetPanel)){
						editor.getSelection().toggleFloat();
					} else if(editor.getSelection() instanceof WrapperNode 
						&& editor.getSelection().getParent() instanceof SheetHost){
						((SheetHost)editor.getSelection().getParent()).toggleFloat();
					}
				}});
			actions.put("edit", new BaseAction(
				"编辑内容", Resource.getIcon("edit")){
				public void actionPerformed(ActionEvent event) {
					// A focused text component takes precedence: its edit is recorded on the text
					// undo manager instead of editing a widget.
					Component focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
					if(focusOwner instanceof JTextComponent) {
						editor.getTextUndo().addEdit(new TextEdit((JTextComponent)focusOwner));
					} else {
						// editCurrentCell can change the selection, so it is read again before the
						// WrapperNode check.
						SheetHost current = editor.getSelection();
						if(current instanceof SheetPanel){
							((SheetPanel)current).editCurrentCell();
							current = editor.getSelection();
						}
						if(current instanceof WrapperNode){
							((WrapperNode)current).edit();
						}
					}
				}});
			actions.put("group", new BaseAction(
				Messages.get("doc.Group"), Resource.getIcon("g")){
				public void actionPerformed(ActionEvent event) {
					// The group action runs startInlineEdit; the mapping from key to method is by
					// this code, not by the key's name.
					startInlineEdit();
				}});
			actions.put("ungroup", new BaseAction(
				Messages.get("doc.UnGroup"), Resource.getIcon("ug")){
				public void actionPerformed(ActionEvent event) {
					// Bound to pasteFromXmlText, which reverses what startInlineEdit produces.
					pasteFromXmlText();
				}});
			actions.put("inbox", new BaseAction(
				Messages.get("doc.InBox"), Resource.getIcon("inbox")){
				public void actionPerformed(ActionEvent event) {
					// Bound to duplicateSelection; its return value is ignored here.
					duplicateSelection();
				}});

			actions.put("outbox", new BaseAction(
				Messages.get("doc.OutBox"), Resource.getIcon("outbox")){
				public void actionPerformed(ActionEvent event) {
					moveSelectionOut();
				}});
			actions.put("brush", new BaseAction(
				Messages.get("doc.StyleBrush"), Resource.getIcon("brush")){
				public void actionPerformed(ActionEvent event) {
					// Fires the editor toolbar's own brush button, so this action behaves exactly
					// like clicking that button.
					editor.toolbar.brushButton.doClick();
				}});
		}
		return actions;
	}
	/**
	 * 选中对象开始文本输入操作。
	 * 
	 */
	final void startInlineEdit(){
		SheetHost host = editor.getSelection();
		// Group selections are refused with a status bar message only, with no dialog.
		if(!host.isGroup()){
			Rectangle rectangle = host.getRect();
			// A selected region of positive width is converted in place; zero width falls through
			// to the whole-wrapper case.
			if(rectangle.width > 0){
				//将选中区域封装为组合对象
				//区域的宽高各加上两倍边距
				WrapperNode pack = host.toWrapper(false, true);
				// The region grows by one pixel size on each side. For example, a rectangle
				// (10,20,100,50) with margin 2 becomes (8,18,104,54).
				int margin = editor.getPixelSize();
				rectangle.setBounds(rectangle.x - margin, rectangle.y - margin, 
					rectangle.width + margin*2, rectangle.height + margin*2);
				// The wrapper's bounds are taken from the already enlarged size plus one, so in
				// that example they are (0,0,105,55).
				pack.setBounds(0, 0, rectangle.width + 1, rectangle.height + 1);
				LogoData logo = new LogoData(host.getDocument());
				// The logo holds only the wrapper's XML text, which pasteFromXmlText later parses
				// back.
				logo.imageData = null;
				logo.xmlText = Converter.toText(pack.toElement());
				ShapeTextBox tbox = new ShapeTextBox(editor, logo);
				tbox.setBounds(rectangle);
				// The host's content is cleared before the text box is added, so the box replaces
				// what was selected.
				host.clearContent();
				host.addChild(tbox);
				// The focus flag is set before requestFocus is called.
				tbox.focusRequested = true;
				tbox.requestFocus();
				//刷新
				editor.refresh();
			} else if(host instanceof WrapperNode){
				SheetHost host2 = (SheetHost)host.getParent();
				// Nothing happens for wrappers in a SheetPanel, or in a DocumentView whose widgets
				// list does not hold them.
				if((host2 instanceof SheetPanel) || (host2 instanceof DocumentView && !host2.widgets.contains(host))){
					//不处理
				} else {
					LogoData logo = new LogoData(host.getDocument());
					logo.xmlText = Converter.toText(((WrapperNode)host).toElement());
					ShapeTextBox tbox = new ShapeTextBox(editor, logo);
					tbox.setBounds(((WrapperNode)host).getBounds());
					// The text box takes the wrapper's exact bounds and its place in the parent;
					// here the parent, not the box, is asked for focus.
					host2.removeChild((WrapperNode)host);
					host2.addChild(tbox);
					tbox.focusRequested = true;
					host2.requestFocus();
					//刷新
					editor.refresh();
				}
			} else {
				// This is reached for a non-group selection with zero width that is not a
				// WrapperNode.
				Dialogs.showMessage(editor, Messages.get("swing.PleaseSelect", Messages.get("doc.CompPath")));
			}
		} else {
			editor.statusBar.showMessage(Messages.get("doc.CompGroup"));
		}
	}
	/**
	 * 选中对象按文本输入值恢复为组合对象。
	 * 
	 */
	final void pasteFromXmlText(){
		SheetHost host = editor.getSelection();
		// Only a non-group ShapeTextBox can be converted back; any other selection gets a dialog,
		// and a group gets a status message.
		if(!host.isGroup()){
			if(host instanceof ShapeTextBox){
				LogoData logo = (LogoData)((ShapeTextBox)host).element;
				String text = logo.xmlText;
				// Text that does not start with "<" is left alone silently, as is XML that
				// converts to something other than a DocElement.
				if(text.startsWith("<")){
					 try {
						DocItem pack = Converter.toItem(host.getDocument(), XmlUtil.parseText(text).getRootElement());
						SheetHost host2 = (SheetHost)host.getParent();
						if(pack instanceof DocElement){
							// A blank target is unpacked: each child becomes its own widget
							// instead of the whole element becoming one widget.
							if(ImageLoader.isBlankTarget((DocElement)pack)){
								ArrayList list = ((DocElement)pack).children;
								for (int i = 0; i < list.size(); i++) {
									// Child positions are relative to the text box. A box at
									// (40,60) holding a child at (5,10) places it at (45,70),
									// keeping its size.
									Widget host3 = Widget.create(editor, (DocElement)list.get(i));
									//设置边界
									host3.setBounds(host.getLocation().x+host3.getLocation().x, 
											host.getLocation().y+host3.getLocation().y, 
											host3.getWidth(), host3.getHeight());
									host3.focusRequested = true;
									host2.addChild(host3);
								}
								// Overflow content is kept as a separate wrapper built from a
								// fresh element of the same type that holds the text box element's
								// children.
								if(host.hasOverflow()){
									DocElement overflow = (DocElement)((ShapeTextBox)host).toElement();
									DocElement overflow2 = new DocElement(overflow.context); overflow2.type = overflow.type;
									overflow2.children.addAll(overflow.children);
									host2.addChild(new WrapperNode(editor, overflow2));
								}
							} else {
								// A non-blank element becomes one widget placed at the text box's
								// location.
								Widget host3 = Widget.create(editor, (DocElement)pack);
								//设置边界
								host3.setLocation(((WrapperNode)host).getLocation());
								host2.addChild(host3);
								if(host.hasOverflow()){
									DocElement overflow = (DocElement)((ShapeTextBox)host).toElement();
									DocElement overflow2 = new DocElement(overflow.context); overflow2.type = overflow.type;
									overflow2.children.addAll(overflow.children);
									host2.addChild(new WrapperNode(editor, overflow2));
								}
							}
							// The text box is removed only after all replacements are added, and
							// only on the DocElement path.
							host2.removeChild((WrapperNode)host);
							host2.requestFocus();
							editor.refresh();
						}
					} catch (Exception ex) {
						// Any parse or conversion failure is reported in an error dialog.
						Dialogs.showError(editor, ex);
					}
					
				}
			} else {
				Dialogs.showMessage(editor, Messages.get("swing.PleaseSelect", Messages.get("doc.CompGroup")));
			}
		} else {
			editor.statusBar.showMessage(Messages.get("doc.CompRect"));
		}
	}
	/**
	 * 创建一个编辑菜单数组
	 * 
	 */
	public ArrayList createMenuItems(){
		ArrayList menuItems = new ArrayList();
		HashMap commands = createActions();
		
		// The order of additions here is the order of entries in the popup.
		JMenuItem item = new JMenuItem((BaseAction)commands.get("inout"));
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I, ActionEvent.CTRL_MASK));
		menuItems.add(item);
		
		item = new JMenuItem((BaseAction)commands.get("cut"));
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, ActionEvent.CTRL_MASK));
		menuItems.add(item);

		item = new JMenuItem((BaseAction)commands.get("copy"));
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, ActionEvent.CTRL_MASK));
		menuItems.add(item);
		
		// The copy-as submenu entries have no accelerators; only the top-level items get
		// shortcuts.
		JMenu menu = new JMenu(Messages.get("doc.CopyAs"));
		menu.setIcon(Resource.getIcon("copy"));
		menu.add(new JMenuItem((BaseAction)commands.get("copyXml")));
		menu.add(new JMenuItem((BaseAction)commands.get("copyJson")));
		menu.add(new JMenuItem((BaseAction)commands.get("copyXmlFile")));
		menu.add(new JMenuItem((BaseAction)commands.get("copySvg")));
		menu.add(new JMenuItem((BaseAction)commands.get("copyTxt")));
		menu.add(new JMenuItem((BaseAction)commands.get("copyImg")));
		menu.add(new JMenuItem((BaseAction)commands.get("copyImgUri")));
		menuItems.add(menu);
		
		item = new JMenuItem((BaseAction)commands.get("paste"));
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, ActionEvent.CTRL_MASK));
		menuItems.add(item);

		item = new JMenuItem((BaseAction)commands.get("delete"));
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
		menuItems.add(item);

		item = new JMenuItem((BaseAction)commands.get("selectAll"));
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, ActionEvent.CTRL_MASK));
		menuItems.add(item);
		
		item = new JMenuItem((BaseAction)commands.get("edit"));
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, ActionEvent.CTRL_MASK));
		menuItems.add(item);
		
		item = new JMenuItem((BaseAction)commands.get("group"));
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_G, ActionEvent.CTRL_MASK));
		menuItems.add(item);
		
		item = new JMenuItem((BaseAction)commands.get("ungroup"));
		// Shift distinguishes the ungroup shortcut from group's Ctrl+G, just as it does for outbox
		// and inbox on B.
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_G, InputEvent.SHIFT_DOWN_MASK | ActionEvent.CTRL_MASK));
		menuItems.add(item);
		
		item = new JMenuItem((BaseAction)commands.get("inbox"));
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_B, ActionEvent.CTRL_MASK));
		menuItems.add(item);
		
		item = new JMenuItem((BaseAction)commands.get("outbox"));
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_B, InputEvent.SHIFT_DOWN_MASK | ActionEvent.CTRL_MASK));
		menuItems.add(item);
		
		item = new JMenuItem((BaseAction)commands.get("search"));
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, ActionEvent.CTRL_MASK));
		menuItems.add(item);
		
		return menuItems;
		
	}
	public JToolBar createToolBar(){
		
		JToolBar toolbar = new JToolBar(Messages.get("swing.Edit"));
		toolbar.setRollover(true);
		
		HashMap commands = createActions();
		// The toolbar buttons appear in this array's order, followed by the brush button and then
		// search.
		String[] items = {"undo", "redo", "cut", "copy", "paste", "delete", "selectAll", "inout"};
		for (int i = 0; i < items.length; i++) {
			toolbar.add((BaseAction)commands.get(items[i]));
		}
		// This adds the editor toolbar's existing button rather than a copy; a Swing component has
		// one parent, so the button moves here.
		toolbar.add(editor.toolbar.brushButton);
		
		toolbar.add((BaseAction)commands.get("search"));
		return toolbar;
	}
	
	/**
	 * Replaces the selection with a wrapper holding it, sized to it. If no selection is ready even
	 * after activating the host, nothing changes and null is returned.
	 */
	public WrapperNode duplicateSelection(){
		SheetHost host = editor.getSelection();
		// Activating the host is the only attempt made to get a ready highlight.
		if(!host.highlight.isReady()){//没有选定区域时先激活
			host.setActive(true);
		}
		if(host.highlight.isReady()){
			// The extracted wrapper's rows are reset to a zero left offset so that the text starts
			// at the box edge.
			WrapperNode copy = host.extractWrapper(host.getDocument(), true, false);
			copy.toElement();
			for (int i = 0; i < copy.rows.size(); i++) {
				PageRow row = (PageRow)copy.rows.get(i);
				row.element.leftOffset = 0;
			}
			// The text field is emptied and the box is laid out to fit its content, before any
			// limits are applied.
			copy.element.text = "";//清空内容
			copy.element.sizeMode = "autosize";
			copy.element.layout();
			// A box wider than the content area wraps its text at that width.
			int maxWidth = editor.toUnits(host.getContentWidth());
			// For example, with a content area of 400 units and a content width of 520, the box
			// switches to autoheight at width 400 and is laid out again.
			if(copy.element.width > maxWidth){
				copy.element.sizeMode = "autoheight";
				copy.element.width = maxWidth;
				copy.element.layout();
			}
			
			// The maximum height is compared as returned, without the toUnits conversion used for
			// width.
			if(copy.element.height > host.getMaxHeight()){//不超过最大高度
				copy.element.sizeMode = "autoheight";
				copy.element.height = host.getMaxHeight();
				copy.element.layout();
			}
			//设置正常状态
			copy.element.sizeMode = "normal";
			// At this point sizeMode is back to normal, keeping the size chosen by the layouts
			// above.
			copy.refresh();
			// The box's frame stands a margin out from where the selected text starts, so that its
			// text stands where the selection stood; the snapped point becomes the anchor.
			Point anchor = host.positionOf(host.highlight.start);
			// For example, a selection starting at (120,80) with a pixel size of 2 gives (118,78)
			// before snapping.
			anchor.translate(-editor.getPixelSize(), -editor.getPixelSize());
			// The host is refreshed before snapping and before it replaces the selection with the
			// new box.
			host.refresh();
			host.anchor = host.snap(anchor);
			host.replaceWith(copy);
			copy.requestFocus();
			return copy;
		}
		return null;
	}
	/**
	 * 将当前选中的组合对象从父容器中移出，插入到插入点位置
	 * 
	 */
	public void moveSelectionOut(){
		SheetHost current = editor.getSelection();
		if(current instanceof WrapperNode){
			// Only a WrapperNode that is a group is moved; any other selection leaves everything
			// as it was.
			if(((WrapperNode)current).isGroup()){
				SheetHost host = (SheetHost)current.getParent();//父容器宿主
				// The insert point is read after the detach, so it reflects the container without
				// the moved wrapper.
				host.detach(current);
				Point location = host.getInsertPoint();
				host.refresh();
				host.anchor = host.snap(location);
				host.insertAt((WrapperNode)current, location);
				// A TextShape2 also gets a new wrapper with one paragraph holding its element's
				// run, inserted at the same location.
				if(current instanceof TextShape2){
					DocElement item = new DocElement(current.getDocument());
					
					DocParagraph par = new DocParagraph(item.context);
					par.children.add(((ChartComponent)((WrapperNode)current).element).toRun());
					item.children.add(par);
					//插入到当前插入点位置
					host.insertAt(new WrapperNode(current.app, item), location);
				} else if(current instanceof BarcodePage){
					// A BarcodePage also has its text pasted into the host.
					host.pasteText(((BarcodeData)((BarcodePage)current).element).text);
				}
			}
		}
	}
}
