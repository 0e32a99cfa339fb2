/*
 * A stand-in for the data logger, the device that the app downloads its logs from over Wi-Fi.
 * The device can't be had here, so this small HTTP server on 127.0.0.1:8080 speaks its protocol
 * as the app's code expects it (http/, httpbase/, DownLoadActivity, TransferCCUOptionActivity):
 *
 *   PROPFIND /logs/                 the storage space (WebDAV multistatus for href "/"): used is
 *                                   the size of the files it holds, available the disk's free space
 *   GET /logs/<folder>/?num=N&start=S
 *                                   page S.. of the folder's listing, at most N rows: HTML with
 *                                   showing_start/_end/_total and one row per entry: [DIR] or
 *                                   [FIL], name, modified time (UTC, yyyy-MM-dd HH:mm:ss), size
 *   GET /logs/<file>                the file, with its Content-Length
 *   DELETE /logs/<file>, /logs/<folder>/
 *                                   deletes the file, or the folder when it is empty
 *   GET /config/?name=logging-mode  the logging mode: <logging-mode select=".." mode="sd|hd"/>
 *   GET /config/?name=record-line   the auto-lap line: two <record-line-node latitude longitude/>
 *   POST /config/                   sets those elements as posted (kept in memory)
 *
 * It serves the files of the folder given at start as the logger's /logs/: raw logs in the format
 * documented at the top of src/main/jni/SensorsRecordIF.c, under the top folder that
 * DownLoadActivity.INIT_LOGGER names, e.g. <folder>/<top>/202405/01/AB123456.CCT (circuit) or .TRG (street). Deleting on the logger deletes the files there. Start it with
 *
 *   java stubs/logger/LoggerStandIn.java <folder>
 *
 * and set the app's IP address setting to 127.0.0.1. The tests start it in their own process.
 */
package logger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

public class LoggerStandIn {

    private static final int PORT = 8080;
    private static final String LOGS = "/logs/";
    private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);
    /** The names that GET /config/ takes, and the element that holds each. */
    private static final Map<String, String> CONFIG_ELEMENTS = Map.of("logging-mode", "logging-mode", "record-line", "record-line-node");

    private final File folder;
    private final HttpServer server;
    /** The configuration by element name: the elements as last posted, as XML. */
    private final Map<String, String> config = new HashMap<>();

    public static void main(String[] args) throws IOException {
        if (args.length != 1 || !new File(args[0]).isDirectory()) {
            System.err.println("usage: java stubs/logger/LoggerStandIn.java <folder>");
            System.exit(2);
        }
        start(new File(args[0]));
        System.out.println("Logger stand-in on http://127.0.0.1:" + PORT + "/, serving " + args[0] + " as /logs/");
    }

    public static LoggerStandIn start(File folder) throws IOException {
        return new LoggerStandIn(folder);
    }

    private LoggerStandIn(File folder) throws IOException {
        this.folder = folder;
        // the logger's settings until something is posted: track mode, no auto-lap line
        config.put("logging-mode", "<logging-mode select=\"manual\" mode=\"hd\"/>");
        config.put("record-line-node", "<record-line-node latitude=\"NaN\" longitude=\"NaN\"/><record-line-node latitude=\"NaN\" longitude=\"NaN\"/>");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getQuery();
            if (path.equals("/config/")) {
                config(exchange, method, query, body);
            } else if (!path.startsWith(LOGS)) {
                reply(exchange, 404, null);
            } else if (method.equals("PROPFIND")) {
                reply(exchange, 207, XML + "<d:multistatus xmlns:d=\"DAV:\"><d:response><d:href>/</d:href>"
                        + "<d:propstat><d:prop><d:quota-available-bytes>" + folder.getUsableSpace() + "</d:quota-available-bytes>"
                        + "<d:quota-used-bytes>" + used(folder) + "</d:quota-used-bytes></d:prop>"
                        + "<d:status>HTTP/1.1 200 OK</d:status></d:propstat></d:response></d:multistatus>");
            } else {
                File file = new File(folder, path.substring(LOGS.length()));
                if (!file.exists()) {
                    reply(exchange, 404, null);
                } else if (method.equals("DELETE")) {
                    reply(exchange, file.delete() ? 204 : 500, null); // a folder goes only when empty
                } else if (!method.equals("GET")) {
                    reply(exchange, 405, null);
                } else if (file.isDirectory()) {
                    reply(exchange, 200, listing(file, query));
                } else {
                    exchange.sendResponseHeaders(200, file.length());
                    try (OutputStream out = exchange.getResponseBody()) {
                        Files.copy(file.toPath(), out);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (exchange.getResponseCode() == -1) {
                reply(exchange, 500, null);
            }
        } finally {
            exchange.close();
        }
    }

    /** The page of the folder's entries (sorted by name) that the query asks for. */
    private String listing(File dir, String query) {
        Map<String, String> params = new HashMap<>();
        for (String param : query.split("&")) {
            String[] pair = param.split("=", 2);
            params.put(pair[0], pair[1]);
        }
        int start = Integer.parseInt(params.get("start"));
        int num = Integer.parseInt(params.get("num"));
        File[] entries = dir.listFiles();
        Arrays.sort(entries);
        int end = Math.min(entries.length, start - 1 + num);
        StringBuilder html = new StringBuilder("<html><body><showing_start>" + start + "</showing_start><showing_end>" + end
                + "</showing_end><showing_total>" + entries.length + "</showing_total>\n<table><tr><th>Type</th><th>Name</th>"
                + "<th>Last modified</th><th>Size</th><th>Description</th></tr>\n<tr><th colspan=\"5\"><hr></th></tr>\n");
        for (int i = start - 1; i < end; i++) {
            File entry = entries[i];
            html.append("<tr><td>").append(entry.isDirectory() ? "[DIR]" : "[FIL]").append("</td><td>").append(entry.getName())
                    .append("</td><td>").append(TIME.format(Instant.ofEpochMilli(entry.lastModified())))
                    .append("</td><td>").append(entry.isDirectory() ? 0 : entry.length()).append("</td><td></td></tr>\n");
        }
        return html.append("<tr><th colspan=\"5\"><hr></th></tr></table></body></html>\n").toString();
    }

    private void config(HttpExchange exchange, String method, String query, byte[] body) throws Exception {
        if (method.equals("GET")) {
            String element = query == null || !query.startsWith("name=") ? null : CONFIG_ELEMENTS.get(query.substring(5));
            if (element == null) {
                reply(exchange, 404, null);
            } else {
                reply(exchange, 200, XML + "<configurations>" + config.get(element) + "</configurations>");
            }
            return;
        }
        if (!method.equals("POST")) {
            reply(exchange, 405, null);
            return;
        }
        Map<String, StringBuilder> posted = new HashMap<>();
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
        for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            StringBuilder xml = posted.computeIfAbsent(node.getNodeName(), name -> new StringBuilder()).append('<').append(node.getNodeName());
            NamedNodeMap attributes = node.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                xml.append(' ').append(attributes.item(i).getNodeName()).append("=\"")
                        .append(attributes.item(i).getNodeValue().replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")).append('"');
            }
            xml.append("/>");
        }
        posted.forEach((name, xml) -> config.put(name, xml.toString()));
        reply(exchange, 200, null);
    }

    private static long used(File dir) {
        long size = 0;
        for (File file : dir.listFiles()) {
            size += file.isDirectory() ? used(file) : file.length();
        }
        return size;
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] data = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }
}
