/*
 * Drag-and-drop support for an XML tree in the editor. createTransferable turns each selected
 * element or attribute into an expression string shaped by the editor's current action type. When
 * the editor is editable it also packs the dragged nodes as XML and remembers them with their
 * parents. importData parses that XML, grafts its children and attributes under the drop target,
 * and clears remembered nodes that must stay. exportDone then removes the remaining remembered
 * nodes on a move and refreshes their old parents, so selectedNodes and parentNodes carry state
 * across these three calls.
 */
package com.report.doc;

import com.hg.swing.ArrayTransferable;
import com.hg.swing.xml.tree.AttributeNode;
import com.hg.swing.xml.tree.ElementNode;
import com.hg.swing.xml.tree.XmlTree;
import com.hg.swing.xml.tree.XmlTreeNode;
import com.hg.util.XmlUtil;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.JComponent;
import javax.swing.TransferHandler;
import javax.swing.tree.TreePath;

import org.dom4j.Attribute;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class TreeTransferHandler extends TransferHandler {
    
    public static final int COPY_ACTION = 1;// 拷贝
    public static final int MOVE_ACTION = 2;// 移动
    
    private EditorView editor;
    
    /**
     * Filled by createTransferable in editable mode, cleared per entry by importElements for nodes
     * that must stay, and consumed by exportDone; parentNodes is parallel by index.
     */
    private XmlTreeNode[]      selectedNodes;// 源节点
    private XmlTreeNode[]      parentNodes;// 父节点
    
    public static final DataFlavor ELEMENT_FLAVOR = new DataFlavor(Element.class,"dom4jElement");
    
    public TreeTransferHandler(EditorView editor) {
        this.editor = editor;
    }
    
    /**
     * Only this handler's element flavor is accepted, matched by identity, and only while the
     * editor allows edits.
     */
    public boolean canImport(JComponent comp, DataFlavor flavors[]) {
    	if(!editor.isEditable()){
    		return false;
        }
        for(int i=0,n=flavors.length;i< n;i++) {
            if(flavors[i] == ELEMENT_FLAVOR){
            	return true;
            }
        }
        return false;
    }
    
    protected Transferable createTransferable(JComponent c) {
        if(c instanceof XmlTree) {
            TreePath selected[] =  ((XmlTree)c).getSelectionPaths();
            if(selected != null) {
            	int actionType = editor.getActionType();
            	int type;
            	String data;
            	String resource;
            	String[] datas = new String[selected.length];
            	
            	String formula = null;
            	StringBuffer dragData = new StringBuffer();
            	Object treeNode;
                for(int i=0;i<selected.length;i++) {
                	treeNode = ((XmlTreeNode)selected[i].getLastPathComponent()).getUserObject();
                	
                	if(treeNode instanceof ElementNode){
            			data = ((ElementNode)treeNode).element.getUniquePath();
            			resource = ((ElementNode)treeNode).element.getName();
                	}else{
                		data = ((AttributeNode)treeNode).attribute.getUniquePath();
            			resource = ((AttributeNode)treeNode).attribute.getName();
                	}
                	// The root of the unique path picks the source type passed to resolveSource: 1
                	// for /xdoc, 2 for /html, else 0.
                	if( data.startsWith("/xdoc") ){
                		type = 1;
                	}else if( data.startsWith("/html") ){
                		type = 2;
                	}else{
                		type = 0;
                	}
                	// The root step is dropped, e.g. /xdata/row[2]/name becomes row[2]/name; a
                	// bare /row is mapped to /xdata/row instead.
                	if( data.indexOf("/",1)>0 ){ //去除根
                		data = data.substring(data.indexOf("/",1)+1);
                	}else if(data.equals("/row")){
                		data = "/xdata/row";
                	}
                	if( (actionType == 15) || 
                		(actionType == 10) || 
                		(actionType == 12) || 
                		(actionType == 13) || 
                		(actionType == 17) || 
                		(actionType == 14) || 
                		(actionType == -2) || 
                		(actionType == -1) || 
                		(actionType == -3) || 
                		(actionType == -4) || 
                		(actionType == -5) ){
                		// For these action types the last bracketed index is cut, so row[2]/name
                		// becomes row/name.
                		if( data.indexOf("[")>0 ){ //如果是数组，移除[序号]
                			data = data.substring(0,data.lastIndexOf("[")) 
                				 + data.substring(data.lastIndexOf("]")+1);
                		}
                		// Types 15 and 10 wrap the path in xpath() except when the document view
                		// is table.
                		if( ((actionType == 15) || (actionType == 10)) ){
                			if( !editor.getDocumentView().equals("table") ){
                				data = "xpath("+data+")";    
                			}
                		}
                	}else if( ((actionType == 19) && (type != 0)) || (actionType == -7) ){
                		data = "xml("+data+")";
                	}else if( (actionType != ComponentMenu.LINK) && (treeNode instanceof ElementNode) &&  
                			( (((ElementNode)treeNode).element.attributeCount() >0) || (((ElementNode)treeNode).element.elements().size() >0) ) ){ //有属性或子节点时取文本值
                		data += "/text()";    
                	}
                	// Aggregate action types wrap the final path: -2 sum, -1 count, -3 avg, -4
                	// max, -5 min. Dragging /xdata/row[1]/price with -2 thus gives sum(row/price).
                	if(actionType == -2){ //统计
                		data = "sum("+data+")";    
                	}else if(actionType == -1){ //统计
                		data = "count("+data+")";
                	}else if(actionType == -3){ //统计
                		data = "avg("+data+")";
                	}else if(actionType == -4){ //统计
                		data = "max("+data+")";
                	}else if(actionType == -5){ //统计
                		data = "min("+data+")";
                	}

                	dragData.append("${"+data+"}");
                	// A link drag stops after the first selected node, so formula holds that one
                	// expression and later entries of datas stay null.
                	if(actionType == ComponentMenu.LINK){
                		formula = "${"+data+"}";
                		break;
                	}
                	datas[i] = editor.resolveSource(data,type,resource);
                }                
                if( editor.isEditable() ){
                	// In editable mode the dragged nodes and their parents are recorded for
                	// exportDone, and the XML of dragged elements is concatenated as the payload
                	// body.
                	selectedNodes = new XmlTreeNode[selected.length];
                	parentNodes = new XmlTreeNode[selected.length];
            		StringBuffer sbContent = new StringBuffer();

                    //保存被拖动节点的父节点
            		for(int i=0;i<selected.length;i++) {
            			selectedNodes[i] = (XmlTreeNode)selected[i].getLastPathComponent();
                        parentNodes[i] = (XmlTreeNode)selectedNodes[i].getParent();

                        //保存被拖动节点的内容
                    	treeNode = selectedNodes[i].getUserObject();
                    	if(treeNode instanceof ElementNode){
                    		sbContent.append( ((ElementNode)treeNode).element.asXML() );
                    	}
            		}
            		
            		//转换属性节点上移
            		Element element = DocumentHelper.createElement("xml");
            		// Dragged attributes become attributes of a synthetic xml root element, so
            		// they travel in the same payload as the elements.
            		for(int i=0;i<selected.length;i++) {
            			treeNode = selectedNodes[i].getUserObject();
                    	if(treeNode instanceof AttributeNode){
                            Attribute attr = ((AttributeNode)treeNode).attribute;
                            element.addAttribute(attr.getName(),attr.getText());
                    	}
            		}
            		String xml = element.asXML();
            		if(sbContent.length()>0){
            			sbContent.append("</xml>");
                        // When elements were dragged, the self-closing tail of the root's XML is
                        // cut and the element markup plus a closing tag is appended, e.g. <xml
                        // a="1"/> becomes <xml a="1"><row/></xml>.
                        xml = xml.substring(0, xml.length()-2);
                        xml +=  ">"  + sbContent.toString();
                	}
                    if(actionType == ComponentMenu.LINK){
                    	return  new ArrayTransferable(new Object[]{formula,dragData.toString(),xml},new DataFlavor[]{DocTransfer.referenceFlavor,DataFlavor.stringFlavor,ELEMENT_FLAVOR});
                    }
                    return  new ArrayTransferable(new Object[]{datas,dragData.toString(),xml},new DataFlavor[]{DocTransfer.elementsFlavor,DataFlavor.stringFlavor,ELEMENT_FLAVOR});
                }else{
                	if(actionType == ComponentMenu.LINK){
                		return  new ArrayTransferable(new Object[]{formula,dragData.toString()},new DataFlavor[]{DocTransfer.referenceFlavor,DataFlavor.stringFlavor});
                	}else{
                		// Read-only non-link drags clear selectedNodes so a later exportDone has
                		// nothing to delete.
                		selectedNodes = null;
                		return  new ArrayTransferable(new Object[]{datas,dragData.toString()},new DataFlavor[]{DocTransfer.elementsFlavor,DataFlavor.stringFlavor});
                	}
                }                
            }
        }
        return null;
    }
    
    public int getSourceActions(JComponent c) {
        return MOVE | COPY;
    }
    
    public boolean importData(JComponent comp, Transferable t) {
        XmlTree tree = (XmlTree)comp;
        if( editor.isEditable() ){
            // The drop target is the tree's current selection path; without one nothing is
            // imported.
            TreePath dest = tree.getSelectionPath();
            if(dest != null) {
         	   DataFlavor[] flavors = t.getTransferDataFlavors();
         	   try {
         		   for(int i=0,n=flavors.length;i< n;i++) {
         			   if((flavors[i] == ELEMENT_FLAVOR)) {
         				   String xml = (String)t.getTransferData(flavors[i]);
						   // The payload's root is only a wrapper, so inner is false and just its
						   // children and attributes are added at the target.
						   importElements(tree,dest,XmlUtil.parseText(xml).getRootElement(),false);
         				   return true;
         			   } 
         		   }
         	   }catch(Exception e) {
                   return false;
         	   }
            }
        }
        return false;
    }

    private void importElements(XmlTree tree,TreePath dest,Element elements,boolean inner) {
		XmlTreeNode parentNode = (XmlTreeNode)dest.getLastPathComponent();
		Element parent;
    	Object treeNode = parentNode.getUserObject();
    	// Dropping onto an attribute node uses the attribute's parent element, taken from the
    	// path, instead.
    	if(treeNode instanceof ElementNode){
        	parent = ((ElementNode)treeNode).element;
        }else{
            parentNode = (XmlTreeNode)dest.getPathComponent(dest.getPathCount()-2);
            parent = ((ElementNode)parentNode.getUserObject()).element;
        }
		if(!inner){
			for( Iterator it = elements.elementIterator();it.hasNext(); ){
				Element element = (Element)it.next();
				// Detaching first is needed because dom4j refuses to add a node that still has a
				// parent.
				element.setParent(null); //先与父节点断开
				parent.add(element);
			}
		    for(Iterator it = elements.attributeIterator();it.hasNext(); ){
				Attribute attr = (Attribute)it.next();
				Attribute attribute = parent.attribute(attr.getName());
				// An attribute whose name already exists on the target is skipped, keeping the
				// target's value.
				if(attribute == null){
					attr.setParent(null); //先与父节点断开
					parent.add(attr);
				}
			}
		}else{
			parent.add(elements);
		}
    	boolean ok = false;
    	Object[] paths;
    	if( selectedNodes != null ){
    		paths = dest.getPath();
        	XmlTreeNode node;
            for(int i=0;i<selectedNodes.length;i++) {
            	node = selectedNodes[i];
            	// An attribute dragged onto its own element has its entry cleared, so exportDone
            	// does not delete it.
            	if( (node.getUserObject() instanceof AttributeNode) && (((AttributeNode)node.getUserObject()).attribute.getParent() == parent) ){
            		selectedNodes[i] = null;
            		continue;
            	}
            	Object[] temps =  node.getPath();
            	//放入被拖动节点自身或其子节点时不再删除源节点
            	while( paths.length>=temps.length ){
            		ok = true;
            		for(int j =0; j<temps.length;j++){
            			if(paths[j] != temps[j]){
            				ok = false;
            				break;
            			}
            		}                        			
            		if(ok){
	            		selectedNodes[i] = null;
            			break;
            		}
            		break;
            	}
        	}
        }
        
        try{
            // Refresh failures are ignored; updateUI still repaints the tree afterwards.
            parentNode.refresh(); //使子节点排序并刷新树
            tree.expandPath(dest); //展开节点
        }catch(Exception e) {}
        tree.updateUI();
    }
    
    protected void exportDone(JComponent source, Transferable data, int action) {
        // Only a move deletes sources, and only the entries importElements left non-null.
        if(action == MOVE) {
     	   XmlTree tree = (XmlTree)source;
           if( editor.isEditable() ){
        	   if( selectedNodes != null ){
	         	   HashSet hs = new HashSet();       
		           for(int i=0;i<selectedNodes.length;i++) {
		        	   if(selectedNodes[i] == null) continue;
		               Object treeNode =selectedNodes[i].getUserObject();	        		   
		               if(treeNode instanceof ElementNode){                      
	                      Element element = ((ElementNode)treeNode).element;
	                      if(element.getParent() != null){
	                    	  element.getParent().remove(element);
	                      }
		               }else{
	                      Attribute attr = ((AttributeNode)treeNode).attribute;
	                      attr.getParent().remove(attr);
		               }
		               // Parents are gathered in a set so each old parent is refreshed once, even
		               // when several of its children moved.
		               hs.add(parentNodes[i]);
		           }
		           Iterator it = hs.iterator();
		           while(it.hasNext()) {
		        	   try{
		        		   Object node = it.next();
		                   ((XmlTreeNode)node).refresh(); //使子节点排序并刷新树
		        	   }catch(Exception e) {}
		           }
		           tree.updateUI();
		           // Clearing the recorded nodes keeps a later drag from deleting them again.
		           selectedNodes = null;
	           }
           }
        }
    }
	
}
