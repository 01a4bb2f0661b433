package com.report.doc;

import com.hg.util.ConnectionHandler;
import com.hg.util.HttpResponse;

import java.io.InputStream;
import java.net.HttpURLConnection;

//从HTTP连接读取文档
public class ResponseCollector implements ConnectionHandler{
	private DocumentContext document;

	public DocumentContext getDocument() {
		return document;
	}

	/**
	 * Parses the response body into a document of the format that the response's file name or
	 * content type gives.
	 */
	public void handle(HttpURLConnection con) throws Exception {
		InputStream inst = con.getInputStream();
		try {
			HttpResponse helper = new HttpResponse(con);
			document = DocExporter2.read(inst, helper.getFormat());
		} finally {
			inst.close();
		}
	}

}
