/*
 * Gives a title provider the wrapped element's "title" attribute as the title and the node's name
 * as the name.
 */
package com.report.doc;

import com.hg.swing.TitleProvider;

public class DocTitleProvider extends TitleProvider {
    private WrapperNode view;

    public DocTitleProvider(WrapperNode view) {
        this.view = view;
    }

    protected String getDocTitle() {
        return view.element.getAttribute("title");
    }

    protected String getDocName() {
        return view.getName();
    }
}
