/*
 * Positions a list of elements inside a width-by-height box by writing their x, y, width and
 * height. The constructor reads a comma-separated spec. layout may reverse the items, then packs
 * them into Row2 lines (horizontal) or Column lines (vertical), wrapping when a line would
 * overflow, and distributes the lines across the other axis. Each line's arrange places items
 * relative to the line's own origin, and the distribute step then adds the line's offset. In
 * horizontal mode hAlign places items within a row and vAlign places the rows; vertical mode swaps
 * the two.
 */
package com.report.doc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LayoutSpec {
    /**
     * "h" or "v" chooses the axis, and "hr" and "vr" also reverse item order; a value starting
     * with neither letter makes layout change nothing.
     */
    private String direction = "h";
    /**
     * A leading "w" turns on wrapping and a trailing "r" reverses the order of the finished lines;
     * the empty default does neither.
     */
    private String wrap = "";
    private String vAlign = "top";
    private String hAlign = "left";
    /**
     * Places each item across its line: center, bottom (the far edge, which is the right side in a
     * column), stretch to the line's thickest item, or otherwise the near edge.
     */
    private String cellAlign = "top";

    /**
     * Fields are read as direction, wrap, hAlign, vAlign, cellAlign, and missing ones keep their
     * defaults, so "v,w" sets only direction and wrap. An empty field between commas becomes an
     * empty string: "h,,center" leaves wrap empty and sets hAlign to center.
     */
    public LayoutSpec(String layout) {
        int ix = 0;
        String[] got = layout.split( "," );
        if (got.length > ix)
            this.direction = got[ix++];
        if (got.length > ix)
            this.wrap = got[ix++];
        if (got.length > ix)
            this.hAlign = got[ix++];
        if (got.length > ix)
            this.vAlign = got[ix++];
        if (got.length > ix)
            this.cellAlign = got[ix++];
    }

    @Override
    public String toString() {
        // Always writes five fields, so defaults appear even when the spec gave fewer.
        StringBuffer sb = new StringBuffer();
        sb.append( direction ).append( "," );
        sb.append( wrap ).append( "," );
        sb.append( vAlign ).append( "," );
        sb.append( hAlign ).append( "," );
        sb.append( cellAlign );
        return sb.toString();
    }

    /**
     * Items are DocElements changed in place; for hr and vr the caller's list itself is reversed.
     */
    public void layout(List items, int width, int height) {
        if (items.size() == 0)
            return;

        if (direction.equals( "hr" ) || direction.equals( "vr" ))
            Collections.reverse( items );

        boolean reverseWrap = wrap.endsWith( "r" );
        boolean lineWrap = wrap.startsWith( "w" );
        if (direction.startsWith( "h" )) {
            List rows = new ArrayList();
            Row2 row = new Row2( width, hAlign, cellAlign );
            rows.add( row );
            for (int i = 0; i < items.size(); i++) {
                DocElement elem = (DocElement) items.get( i );
                // The check runs before adding, so a new row starts whenever this element would
                // bring the row past the full width; one that fills it exactly stays.
                if (lineWrap && (row.total + elem.width > width)) {
                    row = new Row2( width, hAlign, cellAlign );
                    rows.add( row );
                }
                row.add( elem );
            }

            // Reversing after packing puts the last-filled row first, while items keep their order
            // within each row.
            if (reverseWrap)
                Collections.reverse( rows );

            distributeHorizontal( rows, height );
            return;
        }

        if (direction.startsWith( "v" )) {
            List cols = new ArrayList();
            Column col = new Column( height, vAlign, cellAlign );
            cols.add( col );
            for (int i = 0; i < items.size(); i++) {
                DocElement elem = (DocElement) items.get( i );
                // Same wrap rule as rows, measured against height using element heights.
                if (lineWrap && (col.total + elem.height > height)) {
                    col = new Column( height, vAlign, cellAlign );
                    cols.add( col );
                }
                col.add( elem );
            }

            if (reverseWrap)
                Collections.reverse( cols );

            distributeVertical( cols, width );
            return;
        }
    }

    /**
     * Once each row is arranged, total is the sum of row heights, and leftover height goes to a
     * top margin, equal gaps or stretching. For height 100 with rows of 30 and 40, vAlign
     * distribute gives padding 30 and row tops at 0 and 60.
     */
    private void distributeHorizontal(List rows, int height) {
        int total = 0;
        for (int i = 0; i < rows.size(); i++) {
            Row2 r = (Row2) rows.get( i );
            r.arrange();
            total += r.maxSize;
        }

        int margin = 0;
        int padding = 0;
        double stretch = 0;
        if (total < height) {
            if (vAlign.equals( "center" ))
                margin = (height - total) / 2;
            else if (vAlign.equals( "bottom" ))
                margin = height - total;
            else if (vAlign.equals( "distribute" )) {
                // A single row has no gap to fill, so it is centred instead; integer division
                // drops any remainder, so 31 spare over 3 gaps gives 10 each.
                if (rows.size() > 1)
                    padding = (height - total) / (rows.size() - 1);
                else
                    margin = (height - total) / 2;
            }
        }

        // This is set outside the total < height check, so overflowing rows get a negative factor
        // and shrink. The factor divides by the full height: with height 100 and two rows of 40 it
        // is 0.2, each row grows to 48, and the last row takes the remaining 4 to reach 52.
        if (vAlign.equals( "stretch" ))
            stretch = ((double) (height - total)) / height;

        int y = margin;
        for (int i = 0; i < rows.size(); i++) {
            Row2 r = (Row2) rows.get( i );
            for (int j = 0; j < r.items.size(); j++) {
                DocElement e = (DocElement) r.items.get( j );
                if (stretch != 0)
                    e.height += Math.round( e.height * stretch );
                // Row arrange set y relative to the row's top, so the row offset is added rather
                // than assigned.
                e.y += y;
            }
            if (stretch != 0) {
                r.maxSize += Math.round( r.maxSize * stretch );
                if (i == rows.size() - 1 && y + r.maxSize != height) {
                    int d = height - y - r.maxSize;
                    r.maxSize = height - y;
                    for (int j = 0; j < r.items.size(); j++) {
                        DocElement e = (DocElement) r.items.get( j );
                        e.height += d;
                    }
                }
            }
            y += r.maxSize + padding;
        }
    }

    /**
     * Mirrors distributeHorizontal across the width: columns go left to right by hAlign, each as
     * wide as its widest item.
     */
    private void distributeVertical(List cols, int width) {
        int total = 0;
        for (int i = 0; i < cols.size(); i++) {
            Column c = (Column) cols.get( i );
            c.arrange();
            total += c.maxCross;
        }

        int margin = 0;
        int padding = 0;
        double stretch = 0;
        if (total < width) {
            if (hAlign.equals( "center" ))
                margin = (width - total) / 2;
            else if (hAlign.equals( "right" ))
                margin = width - total;
            else if (hAlign.equals( "distribute" )) {
                if (cols.size() > 1)
                    padding = (width - total) / (cols.size() - 1);
                else
                    margin = (width - total) / 2;
            }
        }

        // As in the horizontal case, the factor divides by the full width and can be negative, and
        // the last column absorbs what remains so it ends at width.
        if (hAlign.equals( "stretch" ))
            stretch = ((double) (width - total)) / width;

        int x = margin;
        for (int i = 0; i < cols.size(); i++) {
            Column c = (Column) cols.get( i );
            for (int j = 0; j < c.items.size(); j++) {
                DocElement e = (DocElement) c.items.get( j );
                e.x += x;
                if (stretch != 0)
                    e.width += Math.round( e.width * stretch );
            }
            if (stretch != 0) {
                c.maxCross += Math.round( c.maxCross * stretch );
                if (i == cols.size() - 1 && x + c.maxCross != width) {
                    int d = width - x - c.maxCross;
                    c.maxCross = width - x;
                    for (int j = 0; j < c.items.size(); j++) {
                        DocElement e = (DocElement) c.items.get( j );
                        e.width += d;
                    }
                }
            }
            x += c.maxCross + padding;
        }
    }

    /**
     * One vertical line of items: add tracks the summed heights and the widest width, and arrange
     * places items down the column by align and across it by crossAlign, relative to the column's
     * left edge.
     */
    class Column {
        /**
         * The widest item so far, used as the column's width when columns are distributed.
         */
        private int maxCross = 0;
        private int total = 0;
        private int size;
        private String align;
        private String crossAlign;
        public List items = new ArrayList();

        public Column(int size, String align, String crossAlign) {
            super();
            this.size = size;
            this.align = align;
            this.crossAlign = crossAlign;
        }

        public void add(DocElement e) {
            items.add( e );
            total += e.height;
            maxCross = Math.max( maxCross, e.width );
        }

        public void arrange() {
            int startY = 0;
            int s = 0;
            double stretch = 0;
            if (total < size) {
                if (align.equals( "center" ))
                    startY = (size - total) / 2;
                else if (align.equals( "bottom" ))
                    startY = size - total;
                else if (align.equals( "distribute" )) {
                    if (items.size() > 1)
                        s = (size - total) / (items.size() - 1);
                    else
                        startY = (size - total) / 2;
                }
            }
            // This factor divides by the items' own total. With size 100 and items of 40 and 40 it
            // is 0.25, so each grows to 50; the last item is then cut or extended to end exactly
            // at size.
            if (align.equals( "stretch" ))
                stretch = ((double) (size - total)) / total;

            int y = startY;
            for (int i = 0; i < items.size(); i++) {
                DocElement e = (DocElement) items.get( i );
                if (crossAlign.equals( "center" ))
                    e.x = (maxCross - e.width) / 2;
                else if (crossAlign.equals( "bottom" ))
                    e.x = maxCross - e.width;
                else if (crossAlign.equals( "stretch" )) {
                    e.x = 0;
                    e.width = maxCross;
                }
                else
                    e.x = 0;

                e.y = y;

                if (stretch != 0) {
                    e.height += Math.round( e.height * stretch );
                    if (i == items.size() - 1 && e.y + e.height != size)
                        e.height = size - e.y;
                }
                y += e.height + s;
            }
        }
    }

    /**
     * Horizontal counterpart of Column: it sums widths, keeps the tallest height as maxSize,
     * aligns along x by align (right, center, distribute or stretch) and places items within the
     * row's height by crossAlign.
     */
    class Row2 {
        private int total = 0;
        private int maxSize = 0;
        private int size;
        private String align;
        private String crossAlign;
        public List items = new ArrayList();

        public Row2(int size, String align, String crossAlign) {
            super();
            this.size = size;
            this.align = align;
            this.crossAlign = crossAlign;
        }

        public void add(DocElement e) {
            items.add( e );
            total += e.width;
            maxSize = Math.max( maxSize, e.height );
        }

        public void arrange() {
            int startX = 0;
            int s = 0;
            double stretch = 0;
            // With distribute, size 100 and three items of 20 give gaps of 20, placing them at x
            // 0, 40 and 80.
            if (total < size) {
                if (align.equals( "center" ))
                    startX = (size - total) / 2;
                else if (align.equals( "right" ))
                    startX = size - total;
                else if (align.equals( "distribute" )) {
                    if (items.size() > 1)
                        s = (size - total) / (items.size() - 1);
                    else
                        startX = (size - total) / 2;
                }
            }
            if (align.equals( "stretch" ))
                stretch = ((double) (size - total)) / total;

            int x = startX;
            for (int i = 0; i < items.size(); i++) {
                DocElement e = (DocElement) items.get( i );
                if (crossAlign.equals( "center" ))
                    e.y = (maxSize - e.height) / 2;
                else if (crossAlign.equals( "bottom" ))
                    e.y = maxSize - e.height;
                else if (crossAlign.equals( "stretch" )) {
                    e.y = 0;
                    e.height = maxSize;
                }
                else
                    e.y = 0;

                e.x = x;

                if (stretch != 0) {
                    e.width += Math.round( e.width * stretch );
                    if (i == items.size() - 1 && e.x + e.width != size)
                        e.width = size - e.x;
                }
                x += e.width + s;
            }
        }
    }

}
