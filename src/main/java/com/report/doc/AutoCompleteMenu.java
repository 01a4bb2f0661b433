/*
 * Builds completion lists for an input component from the text before the caret and shows them
 * through the CompletionPopup base class. openFor reads what follows the last "$" (or the bare
 * word before the caret), picks a source (a widget's option pairs, document parameters,
 * DocAttributes functions, report expressions, UIContext entries or a row widget's fields) and
 * calls showItems only when the list is non-empty. Each item is a value, optionally followed by
 * NEWLINE_INDENT and a description, so the popup can show a label while committing only the value.
 * The inAutoComplete flag set in openFor is read later in afterSelect, after the base class has
 * inserted the choice.
 */
package com.report.doc;

import com.hg.swing.Dialogs;

import com.hg.data.Field;
import com.hg.data.RowSet;
import com.hg.doc.ui.UIContext;
import com.hg.swing.ValueItem;
import com.hg.util.Messages;
import com.hg.util.TextUtils;

import java.awt.Component;
import java.util.ArrayList;

/**
 * 列表式的popup，用于输入插入的字段名或公式名等等。
 */
public class AutoCompleteMenu extends CompletionPopup
{
    // 标示要填入选择的函数列表
    public static final String FUNC_LIST_MARKER = "__FUNC_LIST__";

    /**
     * Supplies widget lookup, the current selection's document and the document used when binding
     * a query session.
     */
    private Application editor;
    /**
     * Set by openFor only for the "$b"/"${" expression case; afterSelect then moves the caret one
     * step forward after an insert.
     */
    private boolean inAutoComplete = false;
    /**
     * Kept here because afterSelect needs the input component and the base class holds its own
     * target privately.
     */
    private Component target2;

    /**
     * Separates an item's value from its description; CompletionPopup.commit keeps only the text
     * before the first newline, so "name\n    desc" inserts just "name".
     */
    private static final String NEWLINE_INDENT = "\n    ";

    public AutoCompleteMenu(Application editor)
    {
        super();
        this.editor = editor;
    }

    /**
     * 启动自动填充
     * 
     * @param target 自动填充的输入框
     * @param inputText 输入框的值
     * @param x 弹开的x坐标
     * @param y 弹开的y坐标
     */
    public void openFor(Component target, String inputText, int x, int y)
    {
        // Reset on every call so a flag left from an earlier expression completion does not move
        // the caret after an unrelated selection.
        this.inAutoComplete = false;
        this.target2 = target;
        ArrayList items = null;
        if (inputText.lastIndexOf("$") >= 0) // 点光标左边字符为$
        {
            // The key is everything after the last "$", lowercased, so "x=$A.City" gives "a.city"
            // and the widget looked up in the next branch is "city".
            String key = inputText.substring(inputText.lastIndexOf("$") + 1).toLowerCase();
            if (key.startsWith("a.")) // $a.x-显示输入框x的所有项
            {
                String name = key.substring(2);
                Widget widget = editor.findWidget(name);
                if (widget != null)
                {
                    items = entriesFor(widget);
                }
            }
            else if (key.equals("p")) // $p-打开参数列表
            {
                items = listFieldNames();
            }
            else if (key.equals("{") || key.equals("b")) // $b{--补全表达式
            {
                this.inAutoComplete = true;
                items = new ArrayList();
                // Lists parameters (not widget fields) for expression completion; any entry whose
                // display text begins with "_" is removed.
                ArrayList params = listFieldNames();
                // 去隐藏项和其他变量
                for (int i = 0; i < params.size(); i++)
                {
                    if (params.get(i).toString().startsWith("_"))
                    {
                        params.remove(i);
                        // Steps back after a removal because the following element has shifted
                        // into index i and would otherwise be skipped.
                        i--;
                    }
                }
                items.addAll(params);
            }
            else if (key.equals("m")) // $m-列出所有函数
            {
                items = new ArrayList();
                for (int i = 0; i < DocAttributes.names.length; i++)
                {
                    items.add(DocAttributes.names[i] + NEWLINE_INDENT
                            + Messages.get("doc." + "m." + DocAttributes.labels[i]));
                }
                // Sorting the combined "name\n    label" strings orders the functions by name
                // first.
                java.util.Collections.sort(items);
            }
            else if (key.equals("[")) // $[-列出可用表达式
            {
                items = docOptions();
            }
            else
            // 某个数据输入框的行字段.
            {
                // Any other key is taken as a widget name, and that widget's row field names are
                // listed.
                Widget widget = editor.findWidget(key);
                if (widget != null)
                {
                    ArrayList fields = this.queryFields(widget);
                    if (fields != null && fields.size() > 0)
                    {
                        items = new ArrayList();
                        for (int i = 0; i < fields.size(); i++)
                        {
                            items.add(((Field) fields.get(i)).name);
                        }
                    }
                }
            }
            // An empty or missing list shows nothing, so an unknown widget name or a query that
            // yields no fields leaves no popup.
            if (items != null && items.size() > 0)
            {
                this.showItems(target, items, x, y);
            }
        }
        else if (inputText.equals("[")) // $[公式选择
        {
            this.showItems(target, docOptions(), x, y);
        }
        else if (inputText.equals(FUNC_LIST_MARKER)) // 函数名编辑
        {
            this.showItems(target, styleNames(), x, y);
        }
        else
        {
            // 找光标前的单词
            String word = "";
            // Walks backward from the end while characters are letters, digits or '_', so
            // "sum(orders" yields "orders".
            for (int i = inputText.length() - 1; i >= 0; i--)
            {
                char c = inputText.charAt(i);
                if (Character.isLetterOrDigit(c) || c == '_')
                {
                    word = c + word;
                }
                else
                {
                    break;
                }
            }
            // A word starting with a digit, such as "12", is a number rather than a widget name
            // and is not looked up.
            if (word.length() > 0 && !Character.isDigit(word.charAt(0)))
            {
                Widget widget = editor.findWidget(word);
                if (widget != null)
                {
                    ArrayList fields = this.queryFields(widget);
                    if (fields != null && fields.size() > 0)
                    {
                        items = new ArrayList();
                        for (int i = 0; i < fields.size(); i++)
                        {
                            items.add(((Field) fields.get(i)).name);
                        }
                        this.showItems(target, items, x, y);
                    }
                }
            }
        }
    }

    protected void afterSelect()
    {
        // Runs after commit has inserted the value and refocused the target; it only applies in
        // insert mode, so a replace leaves the caret where setText put it.
        if (this.inAutoComplete && this.mode == MODE_INSERT) // 补全表达式后，光标后移一位
        {
            if (this.target2 instanceof SheetHost)
            {
                ((SheetHost) this.target2).moveCaretForward();
            }
            else if (this.target2 instanceof javax.swing.text.JTextComponent)
            {
                javax.swing.text.JTextComponent comp = (javax.swing.text.JTextComponent) this.target2;
                comp.setCaretPosition(comp.getCaretPosition() + 1);
            }
        }
    }

    /**
     * 列示所有可选的参数
     */
    private ArrayList listFieldNames()
    {
        ArrayList items = new ArrayList();
        // Parameters come from the document of the editor's current selection, not from the target
        // component.
        ArrayList<TreeItem> params = this.editor.getSelection().getDocument().paramDefaults;
        for (int i = 0; i < params.size(); i++)
        {
            TreeItem node = params.get(i);
            // With an empty description, or one identical to the name, the bare name is shown, so
            // no redundant second line appears.
            if (node.description.length() == 0 || node.name.equals(node.description))
            {
                items.add(node.name); // 如果没描述项，就直接用参数名
            }
            else
            // 显示 "参数名\n 描述" 格式
            {
                items.add(node.name + NEWLINE_INDENT + node.description);
            }
        }
        java.util.Collections.sort(items);
        return items;
    }

    /**
     * 列示指定输入框的选择项
     */
    private ArrayList entriesFor(Widget widget)
    {
        ArrayList items = new ArrayList();
        // Options text is split into lines by "\n" and each line into fields by ","; widgets whose
        // element is not a ColumnFormat are parsed from an empty string.
        String[][] entries = TextUtils.parsePairs(widget.element instanceof ColumnFormat ? ((ColumnFormat) widget.element).options : "", "\n", ",");
        for (int i = 0; i < entries.length; i++)
        {
            String[] pair = entries[i];
            // The first field becomes the inserted value and the second the description shown
            // under it.
            items.add(pair[0] + NEWLINE_INDENT + pair[1]);
        }
        return items;
    }

    /**
     * 供报表标签和选项使用的表达式
     */
    private static ArrayList docOptions()
    {
        ArrayList items = new ArrayList();
        // 常用变量：
        for (int i = 0; i < DocAttributes.names.length; i++)
        {
            items.add("$m." + DocAttributes.names[i] + NEWLINE_INDENT + Messages.get("doc." + "m." + DocAttributes.labels[i]));
        }
        // Only the "$m." entries are sorted; the three inserts below each go to index 0, so the
        // final order is page, pages, heading, then the sorted entries.
        java.util.Collections.sort(items);
        items.add(0, "heading" + NEWLINE_INDENT + Messages.getOrDefault("标题", "heading"));
        items.add(0, "pages" + NEWLINE_INDENT + Messages.getOrDefault("页码", "pages"));
        items.add(0, "page" + NEWLINE_INDENT + Messages.getOrDefault("页数", "page"));
        return items;
    }

    /**
     * 列示名称及说明
     */
    private static ArrayList styleNames()
    {
        java.util.List styles = UIContext.listEntries();
        ArrayList items = new ArrayList();
        for (int i = 0; i < styles.size(); i++)
        {
            ValueItem info = (ValueItem) styles.get(i);
            // Each entry's value is what gets inserted, and its label is the shown description.
            items.add(info.value + NEWLINE_INDENT + info.label);
        }
        return items;
    }

    /**
     * 找出输入框的行字段
     */
    private ArrayList queryFields(Widget widget)
    {
        // The connection is opened before the element-type check, so the finally block closes it
        // on every path, including the early null return.
        com.hg.sql.DbConnection conn = com.hg.sql.SqlUtil.openConnection(widget.getDocument());
        try
        {
            // Binds the query session to the editor's document before rows are fetched.
            Session.bind(conn, this.editor.getDocument());

            if (!(widget.element instanceof RowListDoc))
                return null;

            RowSet rows = ((RowListDoc) widget.element).fetchRows(conn);
            ArrayList fields = null;
            // A result with exactly one field named "$XPATH" carries an XPath in its first cell,
            // and the fields are resolved from the document for that path rather than taken from
            // the result.
            if (rows.size() > 0 && rows.fieldSize() == 1 && rows.fieldAt(0).name.equals("$XPATH"))
            {
                String xpath = (String) rows.getCellValue(0, 0);
                fields = this.editor.getDocument().getXPathFields(xpath);
            }
            else
            // 普通行
            {
                fields = rows.cloneFields();
            }
            // 添加规定的字段
            fields.add(new Field("i"));
            fields.add(new Field("n"));
            return fields;
        }
        catch (Exception e)
        {
            // A failure is reported to the user and returns null, which openFor treats as "no
            // items" and shows no popup.
            Dialogs.showError(e);
            return null;
        }
        finally
        {
            try
            {
                conn.close();
            }
            catch (Exception e)
            {
            }
        }
    }
}
