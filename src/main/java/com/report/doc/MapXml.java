/*
 * Converts a map to an XML document holding one row element under an xdata root, and reads the
 * first row back into a map; any failure yields an empty string or an empty map.
 */
package com.report.doc;

import com.hg.util.XmlUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class MapXml {
    /**
     * Each key becomes a child element of the single row, with the value's toString as its text;
     * keys are cast to String, and a null value throws inside the try, so the result is then
     * empty.
     */
    public static String toXml(Map map) {
        try {
            Document spec = DocumentHelper.createDocument();
            Element data = spec.addElement("xdata");
            Element row = data.addElement("row");

            Iterator itNames = map.keySet().iterator();
            String name;

            while (itNames.hasNext()) {
                name = (String) itNames.next();

                row.addElement(name).setText(map.get(name).toString());
            }

            return XmlUtil.toXml(spec);
        } catch (Exception e) {
            return "";
        }
    }

    public static Map parseMap(String xdata) {
        try {
            // Only the first row of the parsed row set becomes the returned map.
            return com.hg.util.RowSetConverter.parseRowSet(xdata).get(0).toMap();
        } catch (Exception e) {
            return new HashMap();
        }
    }
}
