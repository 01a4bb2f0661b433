/*
 * Turns an XML Schema document into a tree of the elements and attributes it describes, in two
 * passes. processSchema rewrites the schema into a temporary tree where named definitions become
 * elements named after them, declared attributes carry their fixed or default value, and
 * references become placeholder "ref" elements. flatten then copies the first top-level result
 * into a new document through expandRefs, which replaces each placeholder with the content it
 * points to.
 */
package com.hg.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class SchemaFlattener
{
	private Document document;
	
	private List expanding = new ArrayList();
	
	public SchemaFlattener(Document document)
	{
		this.document = document;
	}
	
	public Document flatten() throws CloneNotSupportedException
	{
		Document toReturn = DocumentHelper.createDocument();
		Element root = document.getRootElement();
		Element schemaRoot = DocumentHelper.createElement("tmpRoot");
		processSchema(schemaRoot, root);
		List elements = schemaRoot.elements();
		if (elements.size() <= 0)
		{
			return toReturn;
		}
		
		Document schemaRootDoc = DocumentHelper.createDocument();
		// The temporary root is placed in a document so the "//name" XPath in expandRefs searches
		// the whole tree.
		schemaRootDoc.add(schemaRoot);
		
		// Only the first definition becomes the root; later top-level ones are reached only
		// through references.
		Element rootElement = toReturn.addElement(((Element)elements.get(0)).getName());
		expandRefs(schemaRootDoc, (Element)elements.get(0), rootElement);
		return toReturn;
	}
	
	private void expandRefs(Document schemaRootDoc, Element e1, Element e2) throws CloneNotSupportedException
	{
		if (e1.getText().length() > 0)
		{
			e2.setText(e1.getText());
		}
		Iterator it = e1.attributeIterator();
		while (it.hasNext())
		{
			Attribute a1 = (Attribute)it.next();
			// Each attribute is cloned so a copy is attached to e2 while the original stays on e1.
			Attribute a2 = (Attribute)a1.clone();
			e2.add(a2);
		}
		Element ref;
		it = e1.elementIterator();
		while (it.hasNext())
		{
			Element e,e1a;
			e = (Element)it.next();
			if (!e.getName().equals("ref"))
			{
				e1a = e2.addElement(e.getName());
				expandRefs(schemaRootDoc, e, e1a);
				continue;
			}
			try
			{
				// "//" + name returns the first element in document order with that tag, so a
				// placeholder with ref="OrderType" resolves to the OrderType definition.
				ref = (Element)schemaRootDoc.selectSingleNode("//" + e.attributeValue("ref"));
				if (ref != null)
				{
					Element target = e2;
					// An element reference adds a child named after the target and fills it;
					// group, type and attribute group references merge into e2 itself.
					if (e.attributeValue("type").equals("element"))
					{
						target = e2.addElement(e.attributeValue("ref"));
					}
					// Stop at references that would recurse into an enclosing element
					Element parent = target.getParent();
					// If an ancestor of the target already has the referenced name, expansion
					// stops, so a definition is not expanded again inside itself.
					while (parent != null)
					{
						if (parent.getName().equals(ref.getName()))
						{
							ref = null;
							break;
						}
						parent = parent.getParent();
					}
					// The expanding list blocks a definition already being expanded higher up the
					// call chain; removal in finally keeps it accurate if a nested call throws.
					if (ref != null && !expanding.contains(ref))
					{
						expanding.add(ref);
						try
						{
							expandRefs(schemaRootDoc, ref, target);
						}
						finally
						{
							expanding.remove(ref);
						}
					}
				}
			}
			catch (Exception e3)
			{
				// A failed lookup is printed and that placeholder is skipped; the remaining
				// children are still processed.
				e3.printStackTrace();
			}
		}
	}
	
	/**
	 * Process the given element of an xml schema. Adds the elements
	 * to the given target element.
	 * 
	 * @param schemaRoot
	 * @param root
	 */
	private Element processSchema(Element schemaRoot, Element root)
	{
		Element el, el1;
		Iterator it = root.elementIterator();
		while (it.hasNext())
		{
			el = (Element)it.next();
			if (el.getName().equals("element"))
			{
				if (el.attributeValue("name") != null)
				{
					el1 = schemaRoot.addElement(el.attributeValue("name"));
					String value = getValueOrDefault(el, null);
					if (value != null)
					{
						el1.setText(value);
					}
					processSchema(el1, el);
					// A type not prefixed xs: or xsd: becomes a placeholder, so element
					// name="order" type="OrderType" gives order containing ref ref="OrderType"
					// type="type".
					if (el.attributeValue("type") != null)
					{
						String type = el.attributeValue("type");
						if (!type.startsWith("xs:") && !type.startsWith("xsd:"))
						{
							Element refEl = el1.addElement("ref");
							refEl.addAttribute("ref", el.attributeValue("type"));
							refEl.addAttribute("type", "type");
						}
					}
				}
				else if (el.attributeValue("ref") != null)
				{
					el1 = schemaRoot.addElement("ref");
					el1.addAttribute("ref", el.attributeValue("ref"));
					el1.addAttribute("type", "element");
				}
			}
			else if (el.getName().equals("attribute") && el.attributeValue("name") != null)
			{
				if (schemaRoot != null)
				{
					schemaRoot.addAttribute(el.attributeValue("name"), getValueOrDefault(el, ""));
				}
			}
			else if (el.getName().equals("group"))
			{
				if (el.attributeValue("name") != null)
				{
					el1 = schemaRoot.addElement(el.attributeValue("name"));
					processSchema(el1, el);
				}
				else if (el.attributeValue("ref") != null)
				{
					el1 = schemaRoot.addElement("ref");
					el1.addAttribute("ref", el.attributeValue("ref"));
					el1.addAttribute("type", "group");
				}
				else
				{
					// Unnamed groups and complex types are transparent: their children go straight
					// into the current target.
					processSchema(schemaRoot, el);
				}
			}
			else if (el.getName().equals("complexType"))
			{
				if (el.attributeValue("name") != null)
				{
					el1 = schemaRoot.addElement(el.attributeValue("name"));
					processSchema(el1, el);
				}
				else if (el.attributeValue("ref") != null)
				{
					el1 = schemaRoot.addElement("ref");
					el1.addAttribute("ref", el.attributeValue("ref"));
					el1.addAttribute("type", "complexType");
				}
				else
				{
					processSchema(schemaRoot, el);
				}
			}
			else if (el.getName().equals("attributeGroup"))
			{
				if (el.attributeValue("name") != null)
				{
					el1 = schemaRoot.addElement(el.attributeValue("name"));
					processSchema(el1, el);
				}
				else if (el.attributeValue("ref") != null)
				{
					el1 = schemaRoot.addElement("ref");
					el1.addAttribute("ref", el.attributeValue("ref"));
					el1.addAttribute("type", "attributeGroup");
				}
				else
				{
					processSchema(schemaRoot, el);
				}
			}
			else
			{
				// Any other tag, such as sequence, choice or complexContent, is skipped over and
				// only its children are processed.
				processSchema(schemaRoot, el);
			}
		}
		return schemaRoot;
	}
	
	private String getValueOrDefault(Element el, String defaultValue)
	{
		String toReturn = el.attributeValue("fixed");
		if (toReturn == null)
		{
			toReturn = el.attributeValue("default");
		}
		if (toReturn != null)
		{
			return toReturn;
		}
		return defaultValue;
	}

}
