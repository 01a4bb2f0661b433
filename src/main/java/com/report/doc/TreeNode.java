/*
 * Builds an outline of the document's headings. buildTree scans the primary layers in order, wraps
 * each paragraph with a nonzero headingLevel in a node, and nests it under the nearest earlier
 * heading with a lower level. While doing so, it sets each paragraph's index to a dotted number
 * such as "2.1". find then walks the resulting forest along a path of child positions.
 */
package com.report.doc;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {
    public DocParagraph node;
    public ArrayList children = new ArrayList();
    /**
     * None of these display and layout fields are assigned by this class.
     */
    public int style, size, color;
    /** where the heading was laid out: page (0-based) and position on it */
    public int pageIndex, x, y;

    public TreeNode(DocParagraph node) {
        this.node = node;
    }

    public String getTitle() {
        return node.toString();
    }

    //index是长度大于等于1的int数组;
    public static TreeNode find(List forest, int[] index) {
        return findAt(forest, index, 0);
    }

    /**
     * Each entry of index is a 0-based position at one depth, so {1, 0} is the first child of the
     * second root; an out-of-range position throws from List.get.
     */
    private static TreeNode findAt(List forest, int[] index, int at) {
        TreeNode result = (TreeNode) forest.get(index[at]);

        if ((at + 1) < index.length) {
            return findAt(result.children, index, at + 1);
        } else {
            return result;
        }
    }

    public static ArrayList buildTree(DocumentContext document) {
        ArrayList forest = new ArrayList();
        ArrayList stack = new ArrayList();

        for (int i = 0; i < document.primaryLayers.size(); i++) {
            DocParagraph p = (DocParagraph) document.primaryLayers.get(i);

            if (p.headingLevel != 0) {
                TreeNode node = new TreeNode(p);

                attach(forest, stack, node);
            }
        }

        return forest;
    }

    /**
     * The stack holds every heading attached so far and is searched from the newest back for the
     * first one with a strictly lower level. Levels 1, 2, 2, 1, 3 get indexes "1", "1.1", "1.2",
     * "2" and "2.1", the last attaching to the second level-1 node. A heading with no lower-level
     * predecessor becomes a new root, so a leading level-2 heading gets root index "1".
     */
    private static void attach(ArrayList forest, ArrayList stack, TreeNode node) {
        boolean toRoot = true;

        for (int i = stack.size() - 1; i >= 0; i--) {
            TreeNode t = (TreeNode) stack.get(i);

            if (t.node.headingLevel < node.node.headingLevel) {
                t.children.add(node);
                node.node.index = t.node.index + "." + t.children.size();
                toRoot = false;

                break;
            }
        }

        if (toRoot) {
            forest.add(node);
            node.node.index = String.valueOf(forest.size());
        }

        stack.add(node);
    }
}
