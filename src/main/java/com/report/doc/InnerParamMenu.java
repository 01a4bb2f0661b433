/*
 * Popup button that adds parameter definitions to the edited document's paramDefaults list. The
 * menu is built on first use. It holds one item per predefined parameter read from a bundled
 * template document, plus two generator items. One generator scans block text for ${name}
 * placeholders, and the other collects ColumnFormat elements and Groups marked asParam. A
 * parameter is added only when no existing one has the same name. After an addition, the document
 * reloads its values and changeListener is notified.
 */
package com.report.doc;

import com.hg.swing.Dialogs;

import com.hg.swing.PopupButton;
import com.hg.swing.Resource;
import com.hg.util.Messages;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

public class InnerParamMenu extends PopupButton {
	private Application doc;
	private ArrayList params=null;
	public ActionListener changeListener=null;
	
	public InnerParamMenu(Application doc) {
		super(Messages.get("doc.ImportInnerParam"));
		this.doc=doc;
	}
	
	public void showPopup() {
		// Once params is set, the menu is never rebuilt, even if loading the template failed. The
		// generator items are added in either case.
		if(params==null) {
			params=new ArrayList();
			try {
				DocumentContext docx=Converter.parse(
						Res.getResStream("conf/innerParam.xdoc"));
				// A shallow copy of the template's parameter list, whose indexes match the menu
				// items.
				params=(ArrayList)docx.paramDefaults.clone();
				ActionListener al=new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						addParam(Integer.valueOf(((JMenuItem)e.getSource()).getName()));
					}
				};
				// When Messages.isFlagSet() is false, each parameter's label is cleared and its
				// text rebuilt before it becomes the menu text.
				boolean flag=Messages.isFlagSet();
				for(int i=0;i<params.size();i++) {
					TreeItem t=(TreeItem)params.get(i);
					if(!flag) {
						t.label="";
						t.updateText();
					}
					JMenuItem mi=new JMenuItem(t.toString(),
							Resource.getIcon("xparam"));
					// The item's name holds its index in params, which the shared listener parses
					// back to pick the parameter.
					mi.setName(String.valueOf(i));
					mi.addActionListener(al);
					popupMenu.add(mi);
				}
			} catch(Exception e) {
				Dialogs.showError(this,e);
			}
			popupMenu.addSeparator();
			JMenuItem mi=new JMenuItem(Messages.get("doc.GenerateByInput"),
					Resource.getIcon("textfield&gen"));
			mi.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					generateByInput();
				}
			});
			popupMenu.add(mi);
			
			mi=new JMenuItem(Messages.get("doc.GenerateByExpression"),
					Resource.getIcon("xparam&gen"));
			mi.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					generateByExpression();
				}
			});
			popupMenu.add(mi);
		}
		super.showPopup();
	}
	
	public void generateByExpression() {
		addMissingParams(collectInnerParams(doc.getDocument()));
	}
	
	private ArrayList collectInnerParams(DocumentContext doc) {
		ArrayList params=new ArrayList();
		// Secondary layers are scanned before primary ones, so their findings come first in the
		// list.
		for(int i=0;i<doc.secondaryLayers.size();i++) {
			DocItem item=(DocItem)doc.secondaryLayers.get(i);
			collectPlaceholders(item,params);
		}
		
		for(int i=0;i<doc.primaryLayers.size();i++) {
			DocItem item=(DocItem)doc.primaryLayers.get(i);
			collectPlaceholders(item,params);
		}
		return params;
	}
	
	/**
	 * Block text is scanned for ${...}, while any other item is searched through its children,
	 * with a Cell2 unwrapped first. For example, "From ${startDate} ${\x} ${}" yields one date
	 * field named startDate and skips the other two. A "${" with no closing brace yields nothing.
	 */
	private void collectPlaceholders(DocItem c,ArrayList params) {
		if(c instanceof Block) {
			String content=((Block)c).getText();
			if(content.indexOf("${")>=0)
				for(int i=0;i<content.length();i++) {
					if(content.charAt(i)=='$' && i+1<content.length() && 
							content.charAt(i+1)=='{') {
						for(int j=i+2;j<content.length();j++) {
							if(content.charAt(j)=='}') {
								//跳过${\...}及空的${}
								if(content.charAt(i+2)!='\\' && j>i+2) {
									ColumnFormat varField=new ColumnFormat(c.context);
									varField.name=content.substring(i+2,j);
									if(varField.name.toLowerCase().endsWith("date") ||
											varField.name.endsWith("日期"))
										varField.dataType="date";
									params.add(varField);
								}
								// Scanning resumes after the closing brace, so a placeholder is
								// never read twice.
								i=j;
								break;
							}
						}
					}
				}
		} else {
			if(c instanceof Cell2)
				c=((Cell2)c).unwrap();
			for(int i=0;i<c.children.size();i++) {
				DocItem subItem=(DocItem)c.children.get(i);
				collectPlaceholders(subItem,params);
			}
		}
	}
	
	protected void generateByInput() {
		addMissingParams(collectWrappedParams(doc.getDocument()));
	}
	
	private void addMissingParams(ArrayList originalItems) {
		if(originalItems.size()==0)
			return;
		DocumentContext doc=this.doc.getEditor().getDocument();
		int addedCount=0;
		for(int i=0;i<originalItems.size();i++) {
			DocElement originalItem=(DocElement)originalItems.get(i);
			boolean exists=false;
			for(int j=0;j<doc.paramDefaults.size();j++) {
				TreeItem param1=(TreeItem)doc.paramDefaults.get(j);
				// Names are compared exactly with equals. Because each new parameter is added to
				// paramDefaults straight away, a name found twice in the input is added only once.
				if(param1.name.equals(originalItem.name)) {
					exists=true;
					break;
				}
			}
			if(!exists) {
				TreeItem param1=new TreeItem();
				param1.name=originalItem.name;
				// A ColumnFormat brings its data type, format and default value. A Group marked
				// asParam gets type "data".
				if(originalItem instanceof ColumnFormat) {
					ColumnFormat varField=(ColumnFormat)originalItem;
					param1.type=varField.dataType;
					param1.format=varField.format;
					param1.value=varField.defaultValue;
				} else if(originalItem instanceof Group) {
					param1.type="data";
				}
				param1.updateText();
				doc.paramDefaults.add(param1);
				addedCount++;
			}
		}
		// Values are reloaded and the listener notified only when at least one parameter was
		// actually added.
		if(addedCount>0) {
			doc.reloadValues();
			if(changeListener!=null)
				changeListener.actionPerformed(null);
		}
	}
	
	private ArrayList collectWrappedParams(DocumentContext doc) {
		ArrayList params=new ArrayList();
		for(int i=0;i<doc.secondaryLayers.size();i++) {
			DocItem item=(DocItem)doc.secondaryLayers.get(i);
			collectWrappers(item,params);
		}
		for(int i=0;i<doc.primaryLayers.size();i++) {
			DocItem item=(DocItem)doc.primaryLayers.get(i);
			collectWrappers(item,params);
		}
		return params;
	}
	
	private void collectWrappers(DocItem c,ArrayList params) {
		// A matching item is collected without searching its children. A Cell2 contributes its
		// wrapped ColumnFormat. Any other item is searched through its own children list.
		if(c instanceof ColumnFormat || (c instanceof Group && ((Group)c).asParam))
			params.add(c);
		else if(c instanceof Cell2 && ((Cell2)c).unwrap() instanceof ColumnFormat)
			params.add(((Cell2)c).unwrap());
		else {
			for(int i=0;i<c.children.size();i++) {
				DocItem subItem=(DocItem)c.children.get(i);
				collectWrappers(subItem,params);
			}
		}
	}
	
	protected void addParam(int index) {
		DocumentContext doc=this.doc.getEditor().getDocument();
		TreeItem param1=(TreeItem)params.get(index);
		boolean exists=false;
		for(int j=0;j<doc.paramDefaults.size();j++) {
			TreeItem param2=(TreeItem)doc.paramDefaults.get(j);
			// A duplicate name shows a message and adds nothing. Values are still reloaded, the
			// listener is notified and the application refreshed either way.
			if(param2.name.equals(param1.name)) {
				JOptionPane.showMessageDialog(this,
						Messages.get("doc.ParamExists",param1.name));
				exists=true;
				break;
			}
		}
		if(!exists)
			doc.paramDefaults.add(((TreeItem)params.get(index)).copy());
		doc.reloadValues();
		if(changeListener!=null)
			changeListener.actionPerformed(null);
		this.doc.refresh();
	}
}
