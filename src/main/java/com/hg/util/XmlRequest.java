/*
 * Request message made of conn and cmd header strings plus inherited parameters, parsed from and
 * written to a request document.
 */
package com.hg.util;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 请求消息封装类
 */
public class XmlRequest extends ParamSet {
	public String conn = "";
	public String cmd = "";
	
	public XmlRequest(){
		
	}
	
	public XmlRequest(String xmlText) throws HgException {
		try {
			Document doc = XmlUtil.parseText(xmlText);
			Element root = doc.getRootElement();

			// 读取请求头
			conn = root.element("conn").getText();
			cmd = root.element("cmd").getText();

			// 读取一组参数
			loadXml(xmlText);
		} catch (DocumentException ex) {
			throw new HgException("XML文本格式错误");
		}
	}
	
	/**
	 * Output order is conn, then cmd, then params, which is the layout the String constructor
	 * reads.
	 */
	public String toXml() throws HgException{
		Document doc = DocumentHelper.createDocument();
		Element root = DocumentHelper.createElement("request");
		doc.add(root);

		// 数据集连接
		Element connElement = DocumentHelper.createElement("conn");
		connElement.setText(conn);
		root.add(connElement);

		// 命令
		Element cmdElement = DocumentHelper.createElement("cmd");
		cmdElement.setText(cmd);
		root.add(cmdElement);

		// 构造请求参数
		root.add(this.toXmlElement());

		return doc.asXML();
	}


}
