/*
 * Holds named parameters of three kinds (strings, single Rows and RowSets), each wrapped in a
 * ParamItem whose type code tells the getters which cast to apply. Getters return an empty string
 * or null for names that are not present. toXmlElement writes the set as a params element, and
 * loadXml reads the same layout back, replacing every current entry. XmlRequest and XmlResponse
 * inherit both methods to carry their payloads.
 */
package com.hg.util;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 参数集
 */
public class ParamSet {
	/* 参数项列表 */
	public HashMap params = new HashMap();

	public void setString(String name, String value) {
		// Types.VARCHAR tags string values, while 9000 and 9001 below tag Row and RowSet;
		// toXmlElement and loadXml switch on these same codes.
		params.put(name, new ParamItem(name, Types.VARCHAR, value));
	}

	public void setRow(String name, Row row) {
		params.put(name, new ParamItem(name, 9000, row));
	}

	public void setRowSet(String name, RowSet gridList) {
		params.put(name, new ParamItem(name, 9001, gridList));
	}

	public void remove(String name) {
		params.remove(name);
	}

	public ParamItem getParam(String name) {
		return (ParamItem) params.get(name);
	}

	public String getString(String name) {
		ParamItem item = (ParamItem) params.get(name);
		// A missing name yields an empty string, but an item of another kind makes the cast throw
		// ClassCastException.
		return (item == null) ? "" : (String) item.value;
	}
	
	public int getInt(String name){
		// An absent name becomes an empty string here, so parseInt throws NumberFormatException
		// instead of returning zero.
		return Integer.parseInt(getString(name));
	}

	public Row getRow(String name) {
		ParamItem item = (ParamItem) params.get(name);
		return (item == null) ? null : (Row) item.value;
	}

	public RowSet getRowSet(String name) {
		ParamItem item = (ParamItem) params.get(name);
		return (item == null) ? null : (RowSet) item.value;
	}

	protected Element toXmlElement() throws HgException {
		Element params = DocumentHelper.createElement("params");

		String name;

		// HashMap iteration order decides the order of the param elements in the output.
		for (Iterator iter = this.params.keySet().iterator(); iter.hasNext();) {
			name = (String) iter.next();
			ParamItem item = (ParamItem) this.params.get(name);

			// 单个参数
			Element paramElement = DocumentHelper.createElement("param");
			paramElement.addAttribute("name", item.name);

			if (item.type == java.sql.Types.VARCHAR) { // 是字符串
				paramElement.addAttribute("type", "string");
				paramElement.setText((String) item.value);
			} else if (item.type == 9000) {// 是一行
				paramElement.addAttribute("type", "row");

				Row row = (Row) item.value;
				// Each row field becomes a field element with name and type attributes and the
				// value as text, which is the form loadXml's row branch reads back.
				for (int i = 0; i < row.fieldSize(); i++) {
					Field field = row.fieldAt(i);

					Element gridElement = DocumentHelper.createElement("field");
					gridElement.addAttribute("name", field.name);
					gridElement.addAttribute("type", String.valueOf(field.type));
					gridElement.setText(row.getString(field.name));

					paramElement.add(gridElement);
				}

			} else if (item.type == 9001) { // 是多行
				paramElement.addAttribute("type", "rowset");

				// 对应行链表
				RowSet rowSet = (RowSet) item.value;

				// 字段结构
				Element fieldsElement = DocumentHelper
						.createElement("fields");
				paramElement.add(fieldsElement);
				// A rowset is written as a fields list of names and types, followed by rows of row
				// elements whose fields carry only a name and text; loadXml matches each value to
				// its type by position.
				for (int i = 0; i < rowSet.fieldSize(); i++) {
					Element thisField = DocumentHelper.createElement("field");
					Field field = rowSet.fieldAt(i);

					Element gridElement = DocumentHelper.createElement("field");
					gridElement.addAttribute("name", field.name);
					gridElement.addAttribute("type", String.valueOf(field.type));

					fieldsElement.add(gridElement);
				}

				// 包含数据
				Element rowsElement = DocumentHelper.createElement("rows");
				paramElement.add(rowsElement);
				for (int i = 0; i < rowSet.size(); i++) {
					Row row = (Row) rowSet.get(i);

					// 行
					Element rowElement = DocumentHelper.createElement("row");
					rowsElement.add(rowElement);

					for (int j = 0; j < rowSet.fieldSize(); j++) {
						Element thisField = DocumentHelper
								.createElement("field");
						Field field = rowSet.fieldAt(j);

						Element gridElement = DocumentHelper
								.createElement("field");
						gridElement.addAttribute("name", field.name);
						gridElement.setText(row.getString(field.name, ""));

						rowElement.add(gridElement);
					}
				}
			}

			params.add(paramElement);
		}

		return params;
	}

	public void loadXml(String xml) throws HgException {
		// Existing parameters are cleared before parsing, so malformed XML leaves the set empty
		// when the exception is thrown.
		params.clear();

		try {
			Document doc = XmlUtil.parseText(xml);

			Element root = doc.getRootElement();

			// 只读取第一个params节点
			Iterator iter = root.elementIterator("params");
			// The params element is looked up directly under the root, whatever the root's name,
			// so the same method reads both request and response documents.
			if (iter.hasNext()) {
				Element element = (Element) iter.next();

				for (Iterator iterParam = element.elementIterator("param"); iterParam
						.hasNext();) {
					Element elementParam = (Element) iterParam.next();

					ParamItem item = null;
					// A param whose type is not string, row or rowset leaves item null and is
					// skipped.
					if (elementParam.attributeValue("type").equals("string")) { // 字符串
						item = new ParamItem(elementParam
								.attributeValue("name"), Types.VARCHAR,
								elementParam.getText());
					} else if (elementParam.attributeValue("type").equals(
							"row")) { // 一行记录
						ArrayList fields = new ArrayList();
						HashMap data = new HashMap();

						for (Iterator iterRow = elementParam
								.elementIterator("field"); iterRow.hasNext();) {
							Element elementField = (Element) iterRow.next();

							Field field = new Field();
							field.name = elementField.attributeValue("name");
							field.type = Integer.parseInt(elementField
									.attributeValue("type"));
							fields.add(field);

							// NumberUtil.parseValue turns the text into a typed value using the
							// field's numeric type code.
							data.put(field.name, NumberUtil.parseValue(
									elementField.getText(), field.type));
						}
						
						Row row = new Row(fields);
						row.setData(data);
						
						item = new ParamItem(elementParam
								.attributeValue("name"),
								9000, row);
					} else if (elementParam.attributeValue("type").equals(
							"rowset")) { // 多行记录
						ArrayList fields = new ArrayList();
						for (Iterator iterFields = elementParam
								.element("fields").elementIterator("field"); iterFields
								.hasNext();) {
							Element elementField = (Element) iterFields.next();

							Field field = new Field();
							field.name = elementField.attributeValue("name");
							field.type = Integer.parseInt(elementField
									.attributeValue("type"));
							fields.add(field);
						}

						RowSet rowSet = new RowSet(fields);

						for (Iterator iterRow = elementParam.element("rows")
								.elementIterator("row"); iterRow.hasNext();) {
							Element elementRow = (Element) iterRow.next();

							Row row = rowSet.add();

							int index = 0;
							for (Iterator iterField = elementRow
									.elementIterator("field"); iterField
									.hasNext();) {
								Element elementField = (Element) iterField
										.next();
								// Types are taken from the fields list by position, while names
								// come from each field element; with fields [a:4, b:12], a row
								// whose field elements are a then b parses a with type 4 and b
								// with type 12.
								Field f = (Field) fields.get(index);
								index++;

								row.set(elementField.attributeValue("name"),
										NumberUtil.parseValue(
												elementField.getText(), f.type));
							}

						}

						item = new ParamItem(elementParam
								.attributeValue("name"),
								9001, rowSet);
					}

					if (item != null) {
						this.params.put(item.name, item);
					}
				}

			}

		} catch (DocumentException ex) {
			// The DocumentException is kept as the cause of the HgException.
			throw new HgException("XML文本格式错误",ex);
		}
	}

}
