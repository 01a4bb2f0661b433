package com.report.doc;

/**
 * A place in the text flow of a SheetHost: the index of a laid-out column (line) and the
 * character offset within it.
 */
public class Position {
    public int index;
    public int offset;

    public Position() {
    }

    public Position(int index, int offset) {
        this.index = index;
        this.offset = offset;
    }

    public int compareTo(Position p) {
        return index != p.index ? index - p.index : offset - p.offset;
    }
}
