/*
 * Converts an HtmlCleaner TagNode tree into a W3C DOM Document. createDOM picks a
 * DocumentBuilderFactory and creates a root element from the root tag's name. appendChildren then
 * walks the children recursively. Comments become DOM comments, content becomes text or CDATA,
 * tags become elements with their attributes, and nested lists are merged into the current
 * element.
 */
package com.report.doc;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.CommentNode;
import org.htmlcleaner.ContentNode;
import org.htmlcleaner.DomSerializer;
import org.htmlcleaner.TagNode;
import org.htmlcleaner.Utils;
import org.w3c.dom.Comment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class TagNodeDomSerializer extends DomSerializer {
	/**
	 * Static and shared by every instance. When it is set to a DocumentBuilderFactory class that
	 * can be instantiated, it replaces the platform default. If instantiation or the cast fails,
	 * the exception is dropped and the default factory is used.
	 */
	static public Class factoryClass=null;
	  
	public TagNodeDomSerializer (CleanerProperties props) {
		super(props);
	}
	 
	public org.w3c.dom.Document createDOM(TagNode rootNode) throws ParserConfigurationException {
		DocumentBuilderFactory factory=null;
		if(factoryClass!=null) {
			try {
				factory=(DocumentBuilderFactory)factoryClass.newInstance();
			} catch(Exception e) {}
		}
		if(factory==null)
			factory=DocumentBuilderFactory.newInstance();
		
		DocumentBuilder builder = factory.newDocumentBuilder();
		org.w3c.dom.Document document = builder.newDocument();

		Element rootElement = document.createElement(rootNode.getName());
		document.appendChild(rootElement);

		appendChildren(document, rootElement, rootNode.getChildren());

		return document;
	}
	  
	private void appendChildren (org.w3c.dom.Document document, Element element, List children) {
		if (children != null) {
	        Iterator it = children.iterator(); 
	        while (it.hasNext()) {
	        	Object item = it.next();
	        	if (item instanceof CommentNode) {
	        		Comment comment = document.createComment(((CommentNode) item).getContent().toString());
	        		element.appendChild(comment);
	        	} else if (item instanceof ContentNode) {
	        		String tagName = element.getNodeName();
	                String content = ((ContentNode) item).getContent().toString();
	                
	                // When the cleaner properties ask for it, content of script and style elements
	                // (tag name compared case-insensitively) goes into CDATA unescaped. Other text
	                // is passed through Utils.escapeXml first when escapeXml is set.
	                boolean idCData=props.isUseCdataForScriptAndStyle() && 
	                	("script".equalsIgnoreCase(tagName) || "style".equalsIgnoreCase(tagName));
	                if (escapeXml && !idCData) {
	                	content = Utils.escapeXml(content, props, true);
	                }
	                Node contentNode = idCData ?
	                		document.createCDATASection(content) : document.createTextNode(content);
	                element.appendChild(contentNode);
	        	} else if (item instanceof TagNode) {
	                TagNode tagNode = (TagNode) item;
	                Element subelement = document.createElement(tagNode.getName());
	                
	                Iterator entryIt = tagNode.getAttributes().entrySet().iterator(); 
	                while (entryIt.hasNext()) {
	                	Map.Entry entry = (Map.Entry) entryIt.next();
	                	String attName = (String) entry.getKey();
	                	String attValue = (String) entry.getValue();
	                	// Attribute values are escaped under the same escapeXml setting and are
	                	// set in the map's iteration order.
	                	if (escapeXml) {
	            			attValue = Utils.escapeXml(attValue, props, true);
	            		}
	                	subelement.setAttribute(attName, attValue);
	                }
	                
	                // The subtree is filled before the element is attached to its parent. Siblings
	                // keep the order of the children list.
	                appendChildren(document, subelement, tagNode.getChildren());
	                
	                element.appendChild(subelement);
	            } else if (item instanceof List) {
	            	// A nested list adds its items directly to the current element, with no
	            	// wrapper element.
	            	appendChildren(document, element, (List) item);
	            }
	        }
		}
	}
}
