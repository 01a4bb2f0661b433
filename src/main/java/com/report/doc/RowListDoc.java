/*
 * A repeating element driven by the query in queryText, which is stored under the "data" key.
 * resolve runs the query fresh and builds one box per row, stacked top to bottom in a main box.
 * While building each row it sets the context's current row and pushes this element on the scope
 * stack, so lookups see the row being filled. Outside resolve, rows is null, and lookupValue
 * answers from the first row of a separate query cached in rowMap.
 */
package com.report.doc;

import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.DbConnection;
import com.hg.util.HgException;
import com.hg.util.MapUtil;
import com.hg.util.NumberUtil;

import java.util.HashMap;
import java.util.Map;

public class RowListDoc extends LoopElement implements QueryItem {
    public RowSet rows;
    public String queryText;

    private Map rowMap;

    public RowListDoc(DocumentContext doc, HashMap state) {
        super(doc, state);
    }

    public RowListDoc(DocumentContext doc) {
        super(doc);
    }

    protected void setDefaults() {
        super.setDefaults();
        type = "list";
        queryText = "";
    }

    public RowSet queryRows(DbConnection conn, boolean fresh) throws HgException {
        // The held rows are reused unless fresh is set or nothing is held yet.
        if (fresh || rows == null)
            rows = context.queryRowSet(conn, queryText);

        return rows;
    }

    public RowSet fetchRows(DbConnection conn) throws HgException {
        return queryRows(conn, true);
    }

    public DocItem resolve(DbConnection conn) throws HgException {
        index = 0;

        DocElement mainBox = new DocElement(Session.openSession(conn), toMap());
        prepare(conn, mainBox);
        mainBox.offsetX = 0;
        mainBox.offsetY = 0;

        // The query always runs fresh here, and the result replaces rows.
        fetchRows(conn);

        // A single $XPATH column holds the node path of each row
        boolean xdataMode = false;
        // Exactly one column named $XPATH switches on xdata mode. Each row's node is pushed onto
        // nodeStack while that row is filled and popped afterwards.
        if (rows.fieldSize() == 1 && rows.fieldAt(0).name.equals("$XPATH"))
            xdataMode = true;

        int k = 0, top = 0;
        // The scope entry and the previous current row are both restored after the loop.
        context.scopeStack.add(this);
        Row oldRow = context.currentRow;
        for (index = 0; index < rows.size();) {
            context.currentRow = rows.get(index);
            // rowno is 1-based.
            context.currentRow.rowno = index + 1;
            if (xdataMode)
                context.nodeStack.add(context.selectNode((String) rows.getCellValue(index, 0)));

            DocElement rowBox = new DocElement(Session.openSession(conn), toMap());
            // Row boxes are named name_1, name_2, and so on.
            rowBox.name = name + "_" + (index + 1);

            prepare(conn, rowBox);
            fillRow(conn, rowBox);

            rowBox.layout();
            rowBox.offsetX = 0;
            rowBox.offsetY = 0;
            // Each row goes under the one before it.
            rowBox.y = top;
            // For example, row heights of 20 and 30 give y values of 0 and 20, and top ends at 50.
            top += rowBox.height;
            mainBox.children.add(rowBox);

            if (xdataMode)
                context.nodeStack.remove(context.nodeStack.size() - 1);
            Fetcher.progress(k++);
            // index is advanced only at the end of the body, so lookups made during fillRow see
            // the current row's index.
            index = (index + 1);
        }
        context.currentRow = oldRow;
        context.scopeStack.remove(context.scopeStack.size() - 1);

        // Clearing rows sends later lookupValue calls to the rowMap path and makes n report 0.
        rows = null;
        mainBox.layout();
        // The box holds every row, so none is clipped at the first row's height.
        mainBox.height = Math.max(mainBox.height, top);

        totalHeight = mainBox.height;
        totalWidth = mainBox.width;

        return mainBox;
    }

    public void loadFrom(HashMap state) {
        super.loadFrom(state);
        if (state.containsKey("data")) {
            queryText = MapUtil.getString(state, "data", queryText);
            // Rows are dropped only when a new query arrives.
            rows = null;
        }
    }

    public HashMap toMap() {
        HashMap map = super.toMap();
        map.put("data", queryText);
        // extraParams go in last and overwrite "data" if they hold that key.
        map.putAll(extraParams);
        return map;
    }

    public Object lookupValue(DbConnection conn, String fieldName) {
        try {
            if (rows != null) {
                // In xdata mode the field is read from the row's node. i and n serve as fallbacks
                // only when the node has no value for the field; otherwise the result is "".
                if (rows.fieldSize() == 1 && rows.fieldAt(0).name.equals("$XPATH")) {
                    String path = (String) rows.get(index).get(0);
                    String value = context.selectValue(path, fieldName);
                    if (value == null) {
                        if (fieldName.equalsIgnoreCase("i"))
                            return new Long(index + 1);
                        else if (fieldName.equalsIgnoreCase("n"))
                            return new Long(rows.size());
                        return "";
                    }
                    return value;
                }
                else if (rows.fieldIndex("I") < 0 && fieldName.equalsIgnoreCase("i"))
                    return new Long((index + 1));
                else if (rows.fieldIndex("N") < 0 && fieldName.equalsIgnoreCase("n"))
                    return new Long(rows.size());
                else if (fieldName.startsWith("[") && fieldName.endsWith("]")) {
                    // "[2]" gives column index 1, the second column. Out of range, "[0]" gives -1
                    // and so returns "".
                    int colNo = NumberUtil.parseInt(fieldName.substring(1, fieldName.length() - 1)) - 1;
                    if (colNo >= 0 && colNo < rows.fieldSize()) {
                        return rows.get(index).get(colNo);
                    }
                    else
                        return "";
                }
                else
                    return rows.get(index).getString(fieldName, "");
            }

            // Outside resolve the query runs and its first row is cached. An empty result leaves
            // rowMap null, so the call returns "" and the next call queries again.
            if (rowMap == null && conn != null) {
                RowSet rs = fetchRows(conn);
                if (rs.size() > 0)
                    rowMap = rs.get(0).toMap();
            }
            if (rowMap == null)
                return "";
            return rowMap.get(fieldName);
        } catch (Exception e) {
            return "";
        }
    }

    protected Object lookupValue(String key) {
        // Only exact lower-case "n" and "i" match here. n is 0 while no rows are held.
        if (key.equals("n")) {
            if (rows != null)
                return new Long((long) rows.size());
            else
                return new Long(0);
        }
        else if (key.equals("i"))
            return new Long(index + 1);
        return super.lookupValue(key);
    }

    public Object clone() {
        // The copy is made from the attribute map, so rows and rowMap are not copied.
        return new RowListDoc(context, toMap());
    }
}
