/*
 * Static entry points that open a document from a file name or stream with a password, or save one
 * to a file, by passing each call straight to DocExporter2.
 */
package com.report.doc;

import java.io.InputStream;

public class DocumentIo {

    public static DocumentContext open(String filename, String password) throws Exception {
        return DocExporter2.read(filename, password);
    }

    public static DocumentContext open(InputStream is, String password) throws Exception {
        return DocExporter2.read(is, password);
    }

    public static void save(DocumentContext doc, String filename) throws Exception {
        DocExporter2.write(doc, filename);
    }

}
