/*
 * Turns ${...} placeholders in paragraph text into ColumnFormat field elements, and turns them
 * back again. expand walks the primary layers as paragraphs and the secondary layers as elements,
 * and paragraphs and containers recurse into each other. Each Block that holds a placeholder is
 * split by splitFields and rebuilt by expandBlock into plain blocks and columns. A cell whose only
 * content becomes one column is shrunk to hold that column directly. flatten walks only the
 * primary layers, replaces columns with their toElement results and rewraps shrunk cells in a new
 * paragraph; both methods change the document in place and return the same object.
 */
package com.report.doc;

import com.hg.util.ColorUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 域扩展机器。 将没有显式指定列数据域的块转换成列数据域。
 */

public class FieldExpander
{

    /**
     * 扩展文档中所有字段
     */
    public static DocumentContext expand(DocumentContext doc)
    {
        for (int i = 0; i < doc.primaryLayers.size(); i++)
            expandParagraph((DocParagraph)doc.primaryLayers.get(i));
        for (int i = 0; i < doc.secondaryLayers.size(); i++)
            expandElement((DocElement)doc.secondaryLayers.get(i));
        return doc;
    }

    /**
     * 扩展容器中所有字段
     */
    private static DocElement expandElement(DocElement cc)
    {
        ArrayList text = cc.children;
        // For a Cell2, the children of its unwrapped inner element are walked instead of the
        // cell's own list.
        if(cc instanceof Cell2)
        {	// 子元素提升
            Cell2 cell2 = (Cell2)cc;
            text = cell2.unwrap().children;
        }

        for(int i = 0; i < text.size(); i++)
        {
            if(text.get(i) instanceof DocParagraph)
            {
                expandParagraph((DocParagraph)text.get(i));
            }
            else
            {
                // Any child that is not a paragraph is cast to DocElement and expanded
                // recursively.
                expandElement((DocElement)text.get(i));
            }
        }

        // Shrink applies only when, after expansion, the cell holds exactly one paragraph whose
        // only child is a column, e.g. a cell whose text was just "${name}"; the column then
        // becomes the cell's inner element, gets border "11110000" and the cell's src is cleared.
        if(cc instanceof Cell2 && text.size() == 1 
                && text.get(0) instanceof DocParagraph)
        {	// Shrink用子元素替代段落
            DocParagraph p = (DocParagraph)text.get(0);
            if(p.children.size() == 1
                    && p.children.get(0) instanceof ColumnFormat)
            {   // 替换
                ((Cell2)cc).setInnerElement((ColumnFormat)p.children.get(0));
                ((Cell2)cc).unwrap().border = "11110000";
                cc.setSrc("");
            }
        }
        return cc;
    }

    /**
     * 扩展段落中所有字段。
     * 没有显式指定列数据域的，转换成列数据域。
     * 域格式 ${...}
     */
    private static void expandParagraph(DocParagraph p)
    {
        // Children are rebuilt into a new list because one Block can expand into several entries;
        // children that are neither Block nor DocElement are not copied into it.
        ArrayList text = new ArrayList();
        for(int i = 0; i < p.children.size(); i++)
        {
            if(p.children.get(i) instanceof Block)
            {
                expandBlock((Block)p.children.get(i), text);
            }
            else if(p.children.get(i) instanceof DocElement)
            {
                DocElement elem = (DocElement)p.children.get(i);
                text.add(expandElement(elem));
            }
        }
        p.children = text;
    }

    /**
     * 添加扩展块。
     * 处理段落中的一个块，此块转换并加入到段落扩展块列中。
     */
    private static void expandBlock(Block block, ArrayList text)
    {
        String s = block.getText();
        if(s.indexOf("${") >= 0)
        {   // 切域
            List field = splitFields(s);
            for(int j = 0; j < field.size(); ++j)
            {
                String t = (String)field.get(j);
                // A piece stays plain text unless it starts with "${" and ends with "}"; a
                // backslash right after "${", as in "${\x}", also keeps it as text, and plain
                // pieces become new Blocks built from the source block.
                if(!t.startsWith("${") || t.startsWith("${\\") || !t.endsWith("}"))
                {   // 非域块
                    Block f1 = new Block(block, t);
                    text.add(f1);
                    continue;
                }

                ColumnFormat cell = new ColumnFormat(block.context);
                // Strips the delimiters: "${age}" gives name "age", while "${}" gives an empty
                // name.
                cell.name = t.substring(2,t.length()-1);
                if (block.fieldName.length() > 0)
                    cell.setAttribute("name", block.fieldName);
                cell.setAttribute("size", String.valueOf(block.fontSize));
                // Height follows the font size, e.g. size 12 gives height 22.
                cell.height = block.fontSize + 10;
                cell.textDecoration = "underline";
                cell.shape = "rect";
                // Names ending in "date" in any case, such as "BirthDate", or ending in "日期" get
                // date formatting.
                if (cell.name.toLowerCase().endsWith("date")
                    || cell.name.endsWith("日期"))
                    cell.format = "date";
                if(block.color != null)
                    cell.setAttribute("color", ColorUtil.toHex(block.color));
                text.add(cell);
            }
        }
        else
        {   // 非域块
            text.add(block);
        }
    }

    /**
     * 域切分。
     * 将“姓名：${name}年龄：${age}”切分为“姓名：”、“${name}”、“年龄：”、“${age}”四段
     * @param text 字符串
     * @return 切分结果列表
     */
    private static List splitFields(String text)
    {
        ArrayList fields = new ArrayList();
        StringBuffer plain = new StringBuffer();
        for(int i = 0; i < text.length(); ++i)
        {
            char c = text.charAt(i);
            // Trace of "a${x}b": "a" is buffered; at the "$" the scan finds "}" at index 4, so "a"
            // is flushed, "${x}" is added and i is set to 4; then "b" is flushed at the end,
            // giving three pieces.
            if(c == '$' && i+1 < text.length() && text.charAt(i+1) == '{')
            {   // 域字段
                int k = i+2;
                while(k < text.length())
                {
                    if(text.charAt(k) != '}')
                    {
                        k++;
                        continue;
                    }

                    // 域字段前面的一般字符串
                    if(plain.length() > 0)
                    {
                        fields.add(plain.toString());
                        plain.setLength(0);
                    }
                    fields.add(text.substring(i, k+1));
                    i = k;
                    break;
                }
                // k equals i only after a closing brace has set i = k; with no closing brace, the
                // "$" and everything after it fall through to the plain buffer, so "a${x" stays
                // one plain piece.
                if(k == i)
                {   // 已切出域字段
                    continue;
                }
            }
            plain.append(c);
        }
        if(plain.length() > 0)
        {
            fields.add(plain.toString());
        }
        return fields;
    }

    /**
     * Flatten column fields back into elements.
     */

    public static DocumentContext flatten(DocumentContext doc)
    {
        // Only primary layers are flattened; secondary layers are left as they are.
        for (int i = 0; i < doc.primaryLayers.size(); i++)
            flattenParagraph((DocParagraph)doc.primaryLayers.get(i));
        return doc;
    }

    /**
     * Recursively flatten paragraph elements
     */
    private static void flattenParagraph(DocParagraph paragraph)
    {
        ArrayList text = new ArrayList();
        for(int i = 0; i < paragraph.children.size(); i++)
        {
            // Columns are tested before the general DocElement case, and any other child is copied
            // unchanged.
            if(paragraph.children.get(i) instanceof ColumnFormat)
            {   // Expand column
                ColumnFormat f = (ColumnFormat)paragraph.children.get(i);
                DocElement elem = f.toElement();
                text.add(elem);
            }
            else if(paragraph.children.get(i) instanceof DocElement)
            {   // Container
                DocElement elem = (DocElement)paragraph.children.get(i);
                text.add(flattenElement(elem));
            }
            else
            {
                text.add(paragraph.children.get(i));
            }
        }
        paragraph.children = text;
    }

    /**
     * 摊平容器中的"文本和列"
     */
    private static DocElement flattenElement(DocElement cc)
    {
        // Only paragraph children are recursed into; apart from the Group case below, other
        // element children are not flattened.
        for(int i = 0; i < cc.children.size(); i++)
        {
            if(cc.children.get(i) instanceof DocParagraph)
            {   // 递归摊平段落
                flattenParagraph((DocParagraph)cc.children.get(i));
            }
            else if(cc instanceof Group 
                    && cc.children.get(i) instanceof Cell2 
                    && ((Cell2)cc.children.get(i)).unwrap() instanceof ColumnFormat)
            {   // 将列包入新段落
                // Reverses the shrink in expandElement: a Cell2 inside a Group that holds a column
                // directly gets a fresh Cell2 with the same context and style as its inner
                // element, and its children are replaced by one new paragraph holding the column's
                // toElement result.
                Cell2 cell = (Cell2)cc.children.get(i);
                ColumnFormat column = (ColumnFormat)cell.unwrap();
                cell.setInnerElement(new Cell2(cell.context, cell.getStyle()));
                DocParagraph paragraph = new DocParagraph(cell.context);
                paragraph.children.add(column.toElement());
                cell.children.clear();
                cell.children.add(paragraph);
            }
        }
        return cc;
    }
}
