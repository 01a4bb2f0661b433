/*
 * Contract for serving one servlet request: handle receives the request and response, and the
 * other methods expose parameters (with typed fallbacks), the body and the content type, and write
 * or flush output.
 */
package com.report.doc;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface RequestHandler {
    void write(byte[] body);

    void handle(HttpServletRequest request, HttpServletResponse response);

    String getParam(String key);

    String getParamOr(String key, String defaultValue);

    int getIntParam(String key, int defaultValue);

    double getDoubleParam(String key, double defaultValue);

    HashMap getParams();

    String getBody();

    String getContentType();

    void open(String url) throws Exception;

    void flush() throws Exception;

    String getId();

    void reset();

    String getName();
}
