/*
 * A root node that selects the range 0 to 1 when activated, clears selection otherwise, and
 * returns its content as text.
 */
package com.report.doc;

public class SimpleRootNode extends RootNode{

	public SimpleRootNode(PageRow tabs, ShapeTextElement source) {
		super(tabs, source);
	}
	
    public void setActive(boolean status) {
        if(status){
        	select(0,1);        	
        }else{
        	clearSelection();        	
        }
    }
    
	public String getText() {
		return content.toString();
	}
}
