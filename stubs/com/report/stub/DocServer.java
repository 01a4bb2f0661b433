/*
 * Serves HTTP on the loopback address under /xdoc. handle merges the query-string parameters with
 * those of any request body not sent as octet-stream, and dispatch chooses the action from _func.
 * Every function except a run sent without _key must carry a _key equal to the configured key.
 * Paths go through file(), which refuses anything that resolves outside the folder. Results are
 * written as XML response documents with a text, map or rowset result, or as raw bytes for
 * downloads and rendered documents. Errors are returned as a failure document with status 200.
 */
package com.report.stub;

import com.report.doc.DocExporter2;
import com.report.doc.DocumentContext;
import com.report.doc.Fetcher;
import com.report.doc.TreeItem;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Stand-in for the document server that ServerClient talks to: a small HTTP server on localhost,
 * written from ServerClient's calls alone. It keeps documents in one folder, runs `query` on an
 * H2 database kept in that folder, runs `run` and `to` through the program's own data binding and writers
 * (Fetcher, DocExporter2), and answers in the reply formats that ServerClient parses.
 * Licence activation and registration are always refused.
 *
 * Start: java com.report.stub.DocServer [port] [folder] [key]
 */
public class DocServer implements HttpHandler {
    public static final String VERSION = "1.0";

    private final HttpServer server;
    private final File root;
    private final String key;
    private final String mail;

    public DocServer(int port, File root, String key, String mail) throws IOException {
        this.root = root.getCanonicalFile();
        this.key = key;
        this.mail = mail;
        this.root.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/xdoc", this);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        File folder = new File(args.length > 1 ? args[1] : "server-docs");
        String key = args.length > 2 ? args[2] : System.getProperty("docserver.key", "admin");
        DocServer server = new DocServer(port, folder, key, System.getProperty("docserver.mail", "admin@localhost"));
        server.start();
        System.out.println("Document server stand-in on http://localhost:" + server.getPort() + " folder " + folder);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void handle(HttpExchange ex) throws IOException {
        try {
            Map params = parseQuery(ex.getRequestURI().getRawQuery());
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            byte[] body = readAll(ex.getRequestBody());
            if (body.length > 0 && (ct == null || ct.indexOf("octet-stream") < 0)) {
                params.putAll(parseQuery(new String(body, "ISO-8859-1")));
            }
            dispatch(ex, get(params, "_func"), params, body);
        } catch (Exception e) {
            reply(ex, failure(e.getMessage() == null ? e.toString() : e.getMessage(), e.toString()));
        }
    }

    private void dispatch(HttpExchange ex, String func, Map params, byte[] body) throws Exception {
        if (func.equals("about") && params.containsKey("_license")) {
            reply(ex, failure("Activation refused", "This server does not activate licences"));
            return;
        }
        if (func.equals("reg")) {
            reply(ex, failure("Registration refused", "This server does not register users"));
            return;
        }
        if (!func.equals("run") || params.containsKey("_key")) {
            if (!key.equals(params.get("_key"))) {
                reply(ex, failure("Invalid key", "The key is not known to this server"));
                return;
            }
        }
        if (func.equals("acc")) {
            Map info = new HashMap();
            info.put("admin", "true");
            info.put("mail", mail);
            reply(ex, success(info));
        } else if (func.equals("dirlist") || func.equals("filelist")) {
            reply(ex, success(list(func.equals("dirlist"), file(get(params, "_dir")),
                parseInt(params.get("_offset"), -1), parseInt(params.get("_rows"), Integer.MAX_VALUE),
                get(params, "_keyword"))));
        } else if (func.equals("mkdir")) {
            File dir = file(get(params, "_dir"));
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create folder " + get(params, "_dir"));
            }
            reply(ex, success(""));
        } else if (func.equals("remove")) {
            File f = file(get(params, "_dir"));
            if (f.equals(root) || !f.exists()) {
                throw new IOException("Cannot remove " + get(params, "_dir"));
            }
            delete(f);
            reply(ex, success(""));
        } else if (func.equals("up") || func.equals("sup")) {
            File f = func.equals("up") ? file(get(params, "_dir")) : idFile(get(params, "_id"));
            f.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(f);
            out.write(body);
            out.close();
            reply(ex, success(""));
        } else if (func.equals("down") || func.equals("sdown")) {
            File f = func.equals("down") ? file(get(params, "_dir")) : idFile(get(params, "_id"));
            if (!f.isFile()) {
                // an error status: the client copies the body of any reply that it can read
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
            ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + f.getName() + "\"");
            reply(ex, "application/octet-stream", readAll(new FileInputStream(f)));
        } else if (func.equals("env")) {
            Properties props = new Properties();
            props.setProperty("folder", root.getPath());
            props.setProperty("port", String.valueOf(getPort()));
            props.setProperty("version", VERSION);
            props.setProperty("java.version", System.getProperty("java.version"));
            props.setProperty("os.name", System.getProperty("os.name"));
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            props.store(bos, null);
            reply(ex, "text/plain; charset=ISO-8859-1", bos.toByteArray());
        } else if (func.equals("query")) {
            reply(ex, success(query(get(params, "_sql"))));
        } else if (func.equals("about")) {
            reply(ex, success("Document server stand-in " + VERSION + "\nFolder: " + root.getPath()));
        } else if (func.equals("params")) {
            List rows = new ArrayList();
            List defaults = load(get(params, "_xdoc")).paramDefaults;
            for (int i = 0; i < defaults.size(); i++) {
                TreeItem def = (TreeItem) defaults.get(i);
                rows.add(new String[] {def.name, def.type, def.value});
            }
            reply(ex, success(new Object[] {Arrays.asList(new String[] {"NAME", "TYPE", "VALUE"}), rows}));
        } else if (func.equals("run") || func.equals("to")) {
            DocumentContext doc = load(func.equals("run") ? "./" + get(params, "_dir") : get(params, "_xdoc"));
            String format = params.containsKey("_format") ? get(params, "_format") : "pdf";
            Map values = new HashMap(params);
            values.keySet().removeAll(Arrays.asList(new String[] {"_func", "_key", "_dir", "_xdoc", "_format"}));
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DocExporter2.write(Fetcher.merge(null, doc, values), format, bos, values);
            reply(ex, "application/octet-stream", bos.toByteArray());
        } else if (func.equals("version")) {
            reply(ex, success(VERSION));
        } else {
            reply(ex, failure("Unknown function", func));
        }
    }

    /** A document given as xdoc text, or as a "./" path in the folder. */
    private DocumentContext load(String xdoc) throws Exception {
        if (!xdoc.startsWith("./")) {
            return DocExporter2.parse(xdoc);
        }
        InputStream in = new FileInputStream(file(xdoc.substring(2)));
        try {
            return DocExporter2.read(in, DocExporter2.formatOf(xdoc));
        } finally {
            in.close();
        }
    }

    /** Path on the server, relative to the folder; leaving the folder is refused. */
    private File file(String path) throws IOException {
        File f = new File(root, path).getCanonicalFile();
        if (!f.equals(root) && !f.getPath().startsWith(root.getPath() + File.separator)) {
            throw new IOException("Invalid path " + path);
        }
        return f;
    }

    /** Items stored by id live in the folder under "_" + id, which listings skip. */
    private File idFile(String id) throws IOException {
        if (id.indexOf('/') >= 0 || id.indexOf('\\') >= 0) {
            throw new IOException("Invalid id " + id);
        }
        return file("_" + id);
    }

    /** Folders give NAME; files give NAME, SIZE, DATE; sorted by name, filtered, paged. */
    private Object[] list(boolean dirs, File dir, int offset, int rows, String keyword) {
        List fields = Arrays.asList(dirs ? new String[] {"NAME"} : new String[] {"NAME", "SIZE", "DATE"});
        List result = new ArrayList();
        File[] files = dir.listFiles();
        if (files != null) {
            Arrays.sort(files);
            int index = 0;
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            for (int i = 0; i < files.length; i++) {
                File f = files[i];
                String name = f.getName();
                if (name.startsWith("_") || name.equals("WEB-INF") || name.equals("META-INF")
                    || f.isDirectory() != dirs || name.indexOf(keyword) < 0) {
                    continue;
                }
                if (dirs || (index >= offset && result.size() < rows)) {
                    result.add(dirs ? new String[] {name}
                        : new String[] {name, formatSize(f.length()), format.format(new Date(f.lastModified()))});
                }
                index++;
            }
        }
        return new Object[] {fields, result};
    }

    private static String formatSize(long size) {
        if (size < 1024) {
            return size + "B";
        }
        double kb = size / 1024.0;
        return kb < 1024 ? String.format("%.1fKB", kb) : String.format("%.1fMB", kb / 1024);
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                delete(children[i]);
            }
        }
        f.delete();
    }

    /** Runs the SQL on the H2 database kept in the folder; a result set becomes a rowset. */
    private Object[] query(String sql) throws Exception {
        Connection conn = DriverManager.getConnection("jdbc:h2:" + new File(root, "_data").getPath(), "sa", "");
        try {
            Statement st = conn.createStatement();
            List fields = new ArrayList();
            List rows = new ArrayList();
            if (st.execute(sql)) {
                ResultSet rs = st.getResultSet();
                ResultSetMetaData meta = rs.getMetaData();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    fields.add(meta.getColumnLabel(i));
                }
                while (rs.next()) {
                    String[] row = new String[fields.size()];
                    for (int i = 0; i < row.length; i++) {
                        row[i] = rs.getString(i + 1);
                    }
                    rows.add(row);
                }
            } else {
                fields.add("COUNT");
                rows.add(new String[] {String.valueOf(st.getUpdateCount())});
            }
            return new Object[] {fields, rows};
        } finally {
            conn.close();
        }
    }

    /** A text, a map, or a rowset given as {field names, rows of String[]}. */
    private static Document success(Object value) {
        Document doc = DocumentHelper.createDocument();
        Element response = doc.addElement("response").addAttribute("success", "true");
        Element result = response.addElement("result");
        if (value instanceof Map) {
            result.addAttribute("dataType", "map");
            Element v = result.addElement("value");
            for (Object k : ((Map) value).keySet()) {
                v.addAttribute((String) k, (String) ((Map) value).get(k));
            }
        } else if (value instanceof Object[]) {
            List fields = (List) ((Object[]) value)[0];
            List rows = (List) ((Object[]) value)[1];
            String[] names = new String[fields.size()];
            boolean renamed = false;
            for (int i = 0; i < names.length; i++) {
                names[i] = "F" + i;
                String field = (String) fields.get(i);
                if (field.matches("[A-Za-z_][A-Za-z0-9_]*")) {
                    names[i] = field;
                }
                renamed |= !names[i].equals(field);
            }
            result.addAttribute("dataType", "rowset").addAttribute("fields", String.join(",", names));
            if (renamed) {
                result.addAttribute("formerFields", String.join(",", fields));
            }
            for (int r = 0; r < rows.size(); r++) {
                Element row = result.addElement("row");
                String[] values = (String[]) rows.get(r);
                for (int i = 0; i < names.length; i++) {
                    row.addAttribute(names[i], values[i] == null ? "" : values[i]);
                }
            }
        } else {
            result.addAttribute("dataType", "text").setText(String.valueOf(value));
        }
        return doc;
    }

    private static Document failure(String error, String cause) {
        Document doc = DocumentHelper.createDocument();
        Element response = doc.addElement("response").addAttribute("success", "false");
        response.addElement("error").setText(error);
        response.addElement("cause").setText(cause);
        return doc;
    }

    private static void reply(HttpExchange ex, Document doc) throws IOException {
        reply(ex, "text/xml; charset=UTF-8", doc.asXML().getBytes("UTF-8"));
    }

    private static void reply(HttpExchange ex, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private static Map parseQuery(String query) throws IOException {
        Map params = new HashMap();
        if (query != null) {
            String[] pairs = query.split("&");
            for (int i = 0; i < pairs.length; i++) {
                int eq = pairs[i].indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pairs[i].substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8"));
                }
            }
        }
        return params;
    }

    private static String get(Map params, String name) {
        Object v = params.get(name);
        return v == null ? "" : (String) v;
    }

    private static int parseInt(Object v, int defaultValue) {
        try {
            return Integer.parseInt((String) v);
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int c; (c = in.read(b)) > 0;) {
            bos.write(b, 0, c);
        }
        in.close();
        return bos.toByteArray();
    }
}
