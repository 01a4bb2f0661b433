/*
 * HTTP client for a document server reached at a base URL ending in "xdoc", where each operation
 * is a request selected by a _func query parameter. connect must run first. It calls the acc
 * function with the key, keeps the returned info map that isAdmin reads, and marks the client
 * connected. Many later requests carry the key, either through appendKey or as an explicit _key
 * parameter. Responses are XML under a response root whose success attribute chooses between
 * returning text, a row list or a map, and throwing an exception built from the error and cause
 * elements. Some calls POST their parameters as a form-style body, and an optional listener is
 * told of connects and disconnects.
 */
package com.report.doc;

import com.hg.util.Messages;
import com.hg.util.TextUtils;
import com.hg.util.XmlUtil;

import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

public class ServerClient {
    /**
     * Server address with "xdoc" appended, set by connect and register; every request URL except
     * activate's starts from it.
     */
    private String baseUrl = "";
    /**
     * Set true only at the end of a successful connect and false by disconnect; only fetchInto,
     * and so fetch, checks it.
     */
    private boolean connected = false;
    private String key;
    public DocListener listener;
    /**
     * Holds the acc reply when it was a map, otherwise an empty map; isAdmin reads its admin
     * entry.
     */
    private Map info = new HashMap();

    public ServerClient() {
    }

    private static String urlEncode(String s) {
        return TextUtils.urlEncode(s);
    }

    private Object fetch(String path) throws Exception {
        return fetchInto(path, null);
    }

    //XML responses are parsed, other content is copied into dataStream;
    private Object fetchInto(String path, OutputStream dataStream)
        throws Exception {
        // The content type picks the handling. A type containing "xml" is parsed. A non-XML body
        // with a target stream is copied raw. A missing or non-XML type without a stream is still
        // parsed as XML. For example, loadEnv passes a buffer and normally gets its properties
        // text copied raw, but an xml-typed reply without a response root is instead written to
        // that buffer as a document.
        if (isConnected()) {
            String url = appendKey(path);
            Object result = "";

            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            try {
                String ct = conn.getContentType();//注意，有的服务器在返回文档时没有header会返回空;

                if ((ct != null) && (ct.indexOf("xml") >= 0)) {
                    result = parseResponse(conn.getInputStream(), dataStream);
                } else if (dataStream != null) {
                    copy(dataStream, conn.getInputStream());
                } else {
                    result = parseResponse(conn.getInputStream(), null);
                }
            } finally {
                // The connection is released even when parsing or copying throws.
                conn.disconnect();
            }

            return result;
        } else {
            // A request made before connect, or after disconnect, fails here with a localized
            // not-connected message.
            throw new Exception(Messages.get("doc.NotConnect"));
        }
    }

    private String appendKey(String path) {
        // Uses '&' when the path already holds a '?' after its first character, and otherwise
        // starts a query, so "...xdoc?_func=about" becomes "...xdoc?_func=about&_key=<encoded
        // key>".
        path = path + ((path.indexOf('?') > 0) ? '&' : '?');
        path += "_key=" + urlEncode(key);

        return path;
    }

    /**
     * Reads in 4096-byte chunks and stops at the first read that returns no bytes; neither stream
     * is closed here.
     */
    private void copy(java.io.OutputStream dest, java.io.InputStream source)
        throws java.io.IOException {
        int BUFFER_SIZE = 4096;
        byte[] b = new byte[BUFFER_SIZE];
        boolean running = true;

        while (running) {
            int c = source.read(b);

            if (c > 0) {
                dest.write(b, 0, c);
            } else {
                running = false;
            }
        }
    }

    private Object parse(InputStream in) throws Exception {
        return parseResponse(in, null);
    }

    /**
     * A body that is not well-formed XML becomes a localized parse error wrapping the cause. Under
     * a response root with success "true", the result element's dataType chooses the return value.
     * "rowset" gives a list of maps, "map" gives one map from the attributes of its value element,
     * and anything else gives the element's text. A root other than response is written to bout
     * when one is given, and an empty string is returned.
     */
    private Object parseResponse(InputStream in, OutputStream bout)
        throws Exception {
        Document doc = null;

        try {
            SAXReader reader = XmlUtil.createSAXReader();

            doc = reader.read(in);
        } catch (DocumentException e) {
            throw new Exception(Messages.get("doc.ParseResultError"), e);
        }

        Element response = doc.getRootElement();

        if (response.getName().equals("response")) {
            if (response.attributeValue("success").equals("true")) {
                Element r = (Element) response.selectSingleNode("result");

                if (r.attributeValue("dataType").equals("rowset")) {
                    List rowList = r.elements();
                    ArrayList rows = new ArrayList();
                    // Maps each server field name from "fields" to the name at the same position
                    // in "formerFields", or to itself when that attribute is absent; built while
                    // reading the first row and reused for all later rows.
                    Map nativeToFormer = new HashMap();

                    //解析每一行;
                    for (int i = 0; i < rowList.size(); i++) {
                        Element row = (Element) rowList.get(i);
                        HashMap rowMap = new HashMap();

                        // Only the first row map gets the extra "$fields$" entry holding the
                        // comma-separated output names. For example, fields "A,B" with
                        // formerFields "x,y" turn attribute A="1" into x→"1", and the first row
                        // also gets $fields$→"x,y".
                        if (i == 0) {
                            String[] natives = r.attributeValue("fields", "")
                                                .split(",");
                            String[] formers = TextUtils.split(r.attributeValue(
                                        "formerFields",
                                        r.attributeValue("fields", "")), ",");

                            for (int j = 0; j < formers.length; j++) {
                                nativeToFormer.put(natives[j], formers[j]);
                            }

                            rowMap.put("$fields$",
                                r.attributeValue("formerFields",
                                    r.attributeValue("fields", "")));
                        }

                        List fields = row.attributes();

                        for (int j = 0; j < fields.size(); j++) {
                            Attribute item = (Attribute) fields.get(j);

                            // An attribute whose name is not listed in "fields" is stored under a
                            // null key.
                            rowMap.put(nativeToFormer.get(item.getName()),
                                item.getValue());
                        }
                        rows.add(rowMap);
                    }

                    return rows;
                } else if (r.attributeValue("dataType").equals("map")) {
                    HashMap map = new HashMap();
                    List fields = r.element("value").attributes();

                    for (int i = 0; i < fields.size(); i++) {
                        Attribute item = (Attribute) fields.get(i);

                        map.put(item.getName(), item.getValue());
                    }

                    return map;
                }

                return r.getText();
            } else {
                // The error element's text becomes the exception message, and the cause element's
                // text becomes a nested exception.
                Element error = (Element) response.selectSingleNode("error");
                Element cause = (Element) response.selectSingleNode("cause");

                throw new Exception(error.getText(),
                    new Exception(cause.getText()));
            }
        } else if (bout != null) {
            XMLWriter writer = new XMLWriter(bout);

            writer.write(doc);
            writer.close();
        }

        return "";
    }

    /**
     * An existing connection is dropped first, which notifies the listener. A url with or without
     * a trailing slash both end up with a single "/xdoc". The key, the connected flag and the
     * listener callback follow only a successful acc call and parse, so a failed connect leaves
     * the client disconnected, with the new base URL and the old key.
     */
    public void connect(String url, String key) throws Exception {
        if (connected) {
            disconnect();
        }

        this.baseUrl = (url + (url.endsWith("/") ? "xdoc" : "/xdoc"));

        StringBuffer path = new StringBuffer(baseUrl);

        path.append("?_func=acc").append("&_key=").append(urlEncode(key));

        HttpURLConnection conn = (HttpURLConnection) new URL(path.toString()).openConnection();
        Object result;
        try {
            result = parse(conn.getInputStream());
        } finally {
            conn.disconnect();
        }

        this.info = (result instanceof Map) ? (Map) result : new HashMap();
        this.key = key;
        this.connected = true;

        if (listener != null) {
            listener.onConnect(this);
        }
    }

    /**
     * Reads the admin entry of info with true passed as the fallback argument to
     * MapUtil.getBoolean.
     */
    public boolean isAdmin() {
        return com.hg.util.MapUtil.getBoolean(info, "admin", true);
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Only clears the flag and notifies the listener; baseUrl, key and info keep their values.
     */
    public void disconnect() {
        this.connected = false;

        if (listener != null) {
            listener.onDisconnect(this);
        }
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getKey() {
        return key;
    }

    /**
     * Builds a GET URL with each parameter's toString URL-encoded, and, unlike runStream, adds no
     * _key parameter; a null parameter value throws.
     */
    public String buildRunUrl(String dir, Map params) throws Exception {
        StringBuffer path = new StringBuffer(baseUrl);

        path.append("?_func=run").append("&_dir=").append(urlEncode(dir));

        for (Iterator it = params.keySet().iterator(); it.hasNext();) {
            String key = (String) it.next();

            path.append("&").append(urlEncode(key)).append("=")
                .append(urlEncode(params.get(key).toString()));
        }

        return path.toString();
    }

    /**
     * Only func, dir and key go in the URL; the parameters are POSTed as "&name=value" pairs, so
     * the body starts with '&'. Null values are sent as empty strings. Images become PNG data
     * URIs, colors become hex strings, and String[][] tables go through RowSetConverter. The raw
     * response stream is returned without being parsed, and the connection is not disconnected
     * here.
     */
    public InputStream runStream(String dir, Map params) throws Exception {
        StringBuffer path = new StringBuffer(baseUrl);

        path.append("?_func=run").append("&_dir=").append(urlEncode(dir));
        path.append("&_key=").append(urlEncode(key));
        
        HttpURLConnection conn = (HttpURLConnection) new URL(path.toString()).openConnection();

        conn.setDoOutput(true);

        OutputStream out = conn.getOutputStream();

        for (Iterator it = params.keySet().iterator(); it.hasNext();) {
            String key = (String) it.next();
            Object v = params.get(key);

            if (v == null) {
                v = "";
            }

            // The _xdata check comes first, so an _xdata value is only turned into XML when it is
            // not already a string, and is never converted as an image or color.
            if (key.equals("_xdata")) {
                if (!(v instanceof String)) {
                    v = XmlUtil.fromObj(v).asXML();
                }
            } else if (v instanceof Image) {
                v = GraphicsUtil.toPngDataUri((Image) v);
            } else if (v instanceof java.awt.Color) {
                v = com.hg.util.ColorUtil.toHex((java.awt.Color) v);
            } else if (v instanceof String[][]) {
                v = com.hg.util.RowSetConverter.fromArray((String[][]) v);
            }

            out.write(new StringBuffer("&").append(urlEncode(key)).append("=")
                                           .toString().getBytes());
            out.write(urlEncode(v.toString()).getBytes());
        }

        out.flush();
        out.close();

        return conn.getInputStream();
    }

    /**
     * Key and target format go in the URL. The document text is POSTed as _xdoc, followed by the
     * other parameters, with nulls sent as empty and no type conversion, and the whole response
     * body is then copied into out.
     */
    public void export(String xdoc, OutputStream out, String fmt, Map params)
        throws Exception {
        StringBuffer path = new StringBuffer(baseUrl);

        path.append("?_func=to");

        path.append("&_key=").append(urlEncode(key));
        path.append("&_format=").append(urlEncode(fmt));

        HttpURLConnection conn = (HttpURLConnection) new URL(path.toString()).openConnection();

        conn.setDoOutput(true);

        OutputStream req = conn.getOutputStream();

        //把xdoc转为post形式;
        req.write("&_xdoc=".getBytes());
        req.write(urlEncode(xdoc).getBytes());

        for (Iterator it = params.keySet().iterator(); it.hasNext();) {
            String key = (String) it.next();
            Object v = params.get(key);

            if (v == null) {
                v = "";
            }

            req.write(new StringBuffer("&").append(urlEncode(key)).append("=")
                                           .toString().getBytes());
            req.write(urlEncode(v.toString()).getBytes());
        }

        req.flush();
        req.close();

        com.hg.util.StreamUtil.copy(conn.getInputStream(), out, true);
    }

    public void uploadFile(InputStream dataStream, String path)
        throws Exception {
        uploadFileEx(dataStream, path, null, null, null);
    }

    /**
     * A path starting with "_" is treated as an id, so "_abc" uploads through the sup function
     * with _id=abc, and any other path uses up with _dir. The _akey, _name and _runtip parameters
     * are sent only when akey is non-null. The body is the raw stream content as octet-stream;
     * dataStream is not closed here.
     */
    public void uploadFileEx(InputStream dataStream, String path, String akey,
        String name, String runtip) throws Exception {
        StringBuffer url = new StringBuffer(baseUrl);

        if (path.startsWith("_")) {
            url.append("?_func=sup&_id=").append(urlEncode(path.substring(1)));
        } else {
            url.append("?_func=up").append("&_dir=").append(urlEncode(path));
        }
        url.append("&_key=").append(urlEncode(key));

        if (akey != null) {
            url.append("&_akey=").append(urlEncode(akey));
            url.append("&_name=").append(urlEncode(name));
            url.append("&_runtip=").append(urlEncode(runtip));
        }

        HttpURLConnection conn = (HttpURLConnection) new URL(url.toString()).openConnection();

        conn.setRequestProperty("Content-Type", "application/octet-stream");
        conn.setDoOutput(true);

        OutputStream out = conn.getOutputStream();

        copy(out, dataStream);
        out.flush();
        out.close();
        try {
            // Parsing the reply is what turns a server-side failure reported in a response element
            // into an exception.
            parse(conn.getInputStream());
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Uses the same "_" id convention as uploadFileEx, through sdown with _id or down with _dir.
     * The body is copied raw, and dataStream is flushed and closed here, so the caller must not
     * write to it afterwards.
     */
    public void downloadFile(OutputStream dataStream, String path)
        throws Exception {
        StringBuffer url = new StringBuffer(baseUrl);

        if (path.startsWith("_")) {
            url.append("?_func=sdown")
               .append("&_id=")
               .append(urlEncode(path.substring(1)));
        } else {
            url.append("?_func=down").append("&_dir=").append(urlEncode(path));
        }

        url.append("&_key=").append(urlEncode(key));
        
        HttpURLConnection conn = (HttpURLConnection) new URL(url.toString()).openConnection();

        conn.setDoInput(true);

        copy(dataStream, conn.getInputStream());
        dataStream.flush();
        dataStream.close();

        conn.disconnect();
    }

    public List listDir(String path) throws Exception {
        StringBuffer url = new StringBuffer(baseUrl);

        url.append("?_func=dirlist").append("&_dir=").append(urlEncode(path));

        // The reply must be a rowset, since the result is cast to ArrayList; each entry is a map
        // of one folder's fields.
        ArrayList folders = (ArrayList) fetch(url.toString());

        return folders;
    }

    /**
     * offset and rows page the listing and keyword filters it; the result is the rowset's list of
     * maps, cast in the same way as in listDir.
     */
    public List listFiles(String path, int offset, int rows, String keyword)
        throws Exception {
        StringBuffer url = new StringBuffer(baseUrl);

        url.append("?_func=filelist").append("&_dir=").append(urlEncode(path));
        url.append("&_offset=").append(offset);
        url.append("&_rows=").append(rows);
        url.append("&_keyword=").append(urlEncode(keyword));

        ArrayList files = (ArrayList) fetch(url.toString());

        if (path.length() == 0) {

            for (int i = 0; i < files.size(); i++) {
                Map aFile = (Map) files.get(i);
                aFile.put("NAME", (String) aFile.get("NAME"));
            }

            return files;
        }

        return files;
    }

    public void removeFile(String path) throws Exception {
        StringBuffer url = new StringBuffer(baseUrl);

        url.append("?_func=remove").append("&_dir=").append(urlEncode(path));
        fetch(url.toString());
    }

    public void makeDir(String path) throws Exception {
        StringBuffer url = new StringBuffer(baseUrl);

        url.append("?_func=mkdir").append("&_dir=").append(urlEncode(path));
        fetch(url.toString());
    }

    /**
     * Non-admins get empty properties without any request. For admins, the env reply is fetched
     * into a byte buffer through fetchInto's stream path and loaded with Properties.load, which
     * reads the bytes as ISO-8859-1.
     */
    public Properties loadEnv() throws Exception {
        Properties props = new Properties();

        if (isAdmin()) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            StringBuffer url = new StringBuffer(baseUrl);

            url.append("?_func=env");
            fetchInto(url.toString(), bos);
            
            props.load(new ByteArrayInputStream(bos.toByteArray()));
        }

        return props;
    }

    /**
     * Non-admins get an empty list without contacting the server; otherwise the SQL is URL-encoded
     * into the query string and the rowset rows come back as maps.
     */
    public List query(String sql) throws Exception {
        if (!isAdmin()) {
            return new ArrayList();
        }

        StringBuffer url = new StringBuffer(baseUrl);

        url.append("?_func=query").append("&_sql=").append(urlEncode(sql));

        ArrayList rows = (ArrayList) fetch(url.toString());

        return rows;
    }

    public List loadParams(String xdoc) throws Exception {
        StringBuffer url = new StringBuffer(baseUrl);

        url.append("?_func=params").append("&_xdoc=").append(urlEncode(xdoc));

        ArrayList params = (ArrayList) fetch(url.toString());

        return params;
    }
    
    public String getAbout() throws Exception {
        StringBuffer url = new StringBuffer(baseUrl);

        url.append("?_func=about");

        String about = (String) fetch(url.toString());

        return about;
    }

    /**
     * An empty text reply ends the whole JVM through System.exit(0); any other text is returned to
     * the caller.
     */
    public String checkVersion(String version) throws Exception {
        StringBuffer url = new StringBuffer(baseUrl);

        url.append("?_func=version&_version=");
        url.append(urlEncode(version));

        String result = (String) fetch(url.toString());

        if (result.length() == 0) {
            System.exit(0);
        }

        return result;
    }
    
    /**
     * Needs no connection and neither reads nor changes baseUrl; "/xdoc" is appended to the given
     * url regardless of a trailing slash, and the license is POSTed to the about function, whose
     * text reply is returned.
     */
    public String activate(String url, String license) throws Exception {
        StringBuffer newUrl = new StringBuffer(url + "/xdoc");
        
        newUrl.append("?_func=about");
        
        HttpURLConnection conn = (HttpURLConnection) new URL(newUrl.toString()).openConnection();
        
        conn.setDoOutput(true);
        
        OutputStream out = conn.getOutputStream();

        out.write("&_license=".getBytes());
        out.write(urlEncode(license).getBytes());

        out.flush();
        out.close();
        
        Object result = (String) parse(conn.getInputStream());
        
        conn.disconnect();
        
        return (String) result;
    }

    /**
     * Sets baseUrl with the same slash rule as connect, but neither connects nor changes the key;
     * the license value is sent as the _mail parameter of a GET to the reg function.
     */
    public String register(String url, String license) throws Exception {
        this.baseUrl = (url + (url.endsWith("/") ? "xdoc" : "/xdoc"));

        StringBuffer path = new StringBuffer(baseUrl);

        path.append("?_func=reg").append("&_mail=").append(urlEncode(license));

        HttpURLConnection conn = (HttpURLConnection) new URL(path.toString()).openConnection();
        Object result = parse(conn.getInputStream());

        conn.disconnect();

        return (String) result;
    }

    /**
     * Returns the info map held by the client, not a copy.
     */
    public Map getInfo() {
        return info;
    }
}
