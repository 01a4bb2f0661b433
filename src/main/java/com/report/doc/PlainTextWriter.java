/*
 * Renders a document tree as plain text: writeText walks the primary layers and then the secondary
 * layers through the recursive writeNode, then flushes and closes the writer, while toText renders
 * a single item into a string.
 */
package com.report.doc;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;

public class PlainTextWriter {

	/**
	 * 生成文本文档
	 */
	public void writeText(DocumentContext context, PrintWriter writer)
			throws UnsupportedEncodingException {

		for (int i = 0; i < context.primaryLayers.size(); i++) {
			writeNode(writer, (Item) context.primaryLayers.get(i), true);
		}

		for (int i = 0; i < context.secondaryLayers.size(); i++) {
			writeNode(writer, (Item) context.secondaryLayers.get(i), true);
		}

		writer.flush();
		// The writer is closed here, so the caller cannot reuse it afterwards.
		writer.close();
	}

	/**
	 * Paragraphs write their children and end with a line break; blocks print getText() when
	 * replaceField is set and their raw text otherwise; plain elements and groups print their
	 * toString. A Cell2 that is not its own owner writes its owner cell instead.
	 */
	private static void writeNode(PrintWriter writer, Item item, boolean replaceField) {
		if (item instanceof DocParagraph) {
			DocParagraph p = (DocParagraph) item;
			for (int i = 0; i < p.children.size(); i++) {
				writeNode(writer, (Item) p.children.get(i), replaceField);
			}
			writer.println();

		} else if (item instanceof Block) {
			if (replaceField) {
				writer.print(((Block) item).getText());
			} else {
				writer.print(((Block) item).text);
			}

		} else if (item instanceof PlainElement) {
			writer.print(((PlainElement) item).toString());

		} else if (item instanceof Group) {
			writer.print(item.toString());

		} else if (item instanceof DocElement) {
			if (item instanceof Cell2
					&& ((Cell2) item).getOwnerCell() != item) {
				writeNode(writer, ((Cell2) item).getOwnerCell(), replaceField);
			} else {

				DocElement element = (DocElement) item;

				if (item instanceof HorizontalRule) {
					writer.print(((HorizontalRule) item).text);
				} else if (item instanceof ColumnFormat) {
					writer.print(((ColumnFormat) item).value);
				}

				for (int i = 0; i < element.children.size(); i++) {
					writeNode(writer, (Item) element.children.get(i), replaceField);
				}
			}
		}
	}
	
	public static String toText(Item item, boolean replaceField) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		// No flush is needed, because a PrintWriter built on a Writer passes print calls straight
		// to the StringWriter.
		writeNode(pw, item, replaceField);
		return sw.toString();
	}
}
