/*
 * Response message with a success flag and error and cause messages stored as attributes of the
 * response root, plus inherited parameters. The String constructor parses this form, and toXml
 * rebuilds it through one of two builders chosen by success. Both builders append the same params
 * element.
 */
package com.hg.util;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 响应消息封装类
 */
public class XmlResponse extends ParamSet {
	public boolean success = false;
	public String errorMessage;
	public String causeMessage;

	public XmlResponse() {

	}

	public XmlResponse(String xmlText) throws HgException {
		try {
			Document doc = XmlUtil.parseText(xmlText);
			Element root = doc.getRootElement();

			// 读取响应头
			this.success = NumberUtil.parseBoolean(root.attributeValue("success"));
			this.errorMessage = root.attributeValue("errmsg");
			this.causeMessage = root.attributeValue("causemsg");

			// 读取一组参数
			loadXml(xmlText);
		} catch (DocumentException ex) {
			throw new HgException("XML文本格式错误");
		}
	}
	
	public String toXml()throws HgException {
		// The flag selects the builder: a success response writes empty errmsg and causemsg, while
		// a failure writes the stored messages.
		if (success) {
			return buildSuccessXml();
		} else {
			return buildFailureXml();
		}
	}

	/**
	 * 构造成功响应消息
	 */
	private String buildSuccessXml() throws HgException {
		Document doc = DocumentHelper.createDocument();
		Element root = DocumentHelper.createElement("response");
		doc.add(root);
		root.addAttribute("success", "true"); // 标志位，true代表请求成功
		root.addAttribute("errmsg", ""); // 错误消息
		root.addAttribute("causemsg", ""); // 错误原因
		// 构造响应内容
		root.add(this.toXmlElement());

		return doc.asXML();
	}

	/**
	 * 构造错误响应消息
	 */
	public String buildFailureXml() throws HgException {
		Document doc = DocumentHelper.createDocument();
		Element root = DocumentHelper.createElement("response");
		doc.add(root);
		root.addAttribute("success", "false"); // 标志位，false代表请求失败
		// dom4j's addAttribute with a null value removes the attribute, so a null errorMessage or
		// causeMessage is left out of the output.
		root.addAttribute("errmsg", errorMessage); // 错误消息
		root.addAttribute("causemsg", causeMessage); // 错误原因
		// 构造响应内容
		root.add(this.toXmlElement());

		return doc.asXML();
	}
	

}
