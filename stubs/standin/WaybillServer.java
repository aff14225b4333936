/*
 * WaybillServer: a small STAND-IN for the tax office's waybill SOAP 1.1 service
 * (WayBillService.asmx), for local runs and tests only. It is NOT the real service and
 * does not reproduce its rules: it answers the calls sync.RSService makes (save_waybill,
 * close_waybill, get_name_from_tin, chek_service_user, get_error_codes) in the reply shapes
 * RSService parses, computed from the request and from an editable data file
 * (stubs/waybill-data.properties: service users, tax numbers -> names, error codes).
 *
 * Plain JDK only (com.sun.net.httpserver, javax.xml, org.w3c.dom), plain HTTP on 127.0.0.1.
 * Run: java -cp <classes> standin.WaybillServer [port=8096] [dataFile=stubs/waybill-data.properties]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Serves SOAP 1.1 posts on a loopback HttpServer: handle() parses the envelope, takes the first
 * element inside Body as the operation, and runs dispatch() under the server's own lock, so all
 * requests share one in-memory state. The su/sp pair is checked against users, names and error
 * texts that start() loads from the properties file, and data is reloaded on each start() while
 * saved waybills are kept. save_waybill accepts the waybill as child elements or as escaped text,
 * checks BEGIN_DATE and the GOODS rows, then issues ids counting up from 100001 and ten-digit
 * zero-padded numbers, and keeps the waybill text for waybills(). close_waybill only closes a
 * waybill saved under the same su, and a malformed envelope or an unknown operation gets a
 * soap:Client fault with HTTP 500.
 */
public class WaybillServer {

    public static final String PATH = "/WayBillService/WayBillService.asmx";

    /** Error codes this stand-in answers with; their texts come from the data file (error.<code>). */
    public static final int ERR_USER = -1;      // su/sp not accepted
    public static final int ERR_XML = -2;       // waybill missing or unreadable, or BEGIN_DATE not an ISO date-time
    public static final int ERR_NO_GOODS = -3;  // waybill has no GOODS rows
    public static final int ERR_BAD_GOODS = -4; // a GOODS row without name or with bad quantity/price
    public static final int ERR_NOT_FOUND = -5; // close_waybill: unknown waybill id
    public static final int ERR_CLOSED = -6;    // close_waybill: waybill already closed

    private static final Pattern WAYBILL_PARAM =
            Pattern.compile("(?s)<((?:[\\w.-]+:)?waybill)(?:\\s[^>]*)?>(.*)</\\1\\s*>");

    private final int requestedPort;
    private final File dataFile;
    private HttpServer server;

    // data (loaded by start())
    private final Map<String, String[]> users = new LinkedHashMap<>(); // su -> {sp, un_id, user_id}
    private final Map<String, String> names = new LinkedHashMap<>();   // tin -> name
    private final TreeMap<Integer, String> errors = new TreeMap<>();   // code -> text

    // state
    private final List<String> posted = new ArrayList<>();
    private final Map<Long, Saved> saved = new LinkedHashMap<>();
    private long nextId = 100001;
    private long nextNumber = 1;

    private static final class Saved {
        final String su, number;
        boolean closed;
        Saved(String su, String number) { this.su = su; this.number = number; }
    }

    public WaybillServer(int port, File dataFile) {
        this.requestedPort = port;
        this.dataFile = dataFile;
    }

    public synchronized void start() throws IOException {
        loadData();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public synchronized int getPort() {
        return server == null ? -1 : server.getAddress().getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + PATH;
    }

    /** The waybill XML of every save_waybill call that was accepted, in order. */
    public synchronized List<String> waybills() {
        return new ArrayList<>(posted);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8096;
        File data = new File(args.length > 1 ? args[1] : "stubs/waybill-data.properties");
        WaybillServer s = new WaybillServer(port, data);
        s.start();
        System.out.println("WaybillServer (stand-in, not the real service) serving " + s.getUrl());
        // the HttpServer's dispatcher thread keeps the JVM running
    }

    // ---- data file ----

    private void loadData() throws IOException {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(dataFile.toPath(), StandardCharsets.UTF_8)) {
            p.load(r);
        }
        users.clear();
        names.clear();
        errors.clear();
        for (String key : new TreeSet<>(p.stringPropertyNames())) {
            String v = p.getProperty(key).trim();
            if (key.startsWith("password.")) {
                String su = key.substring("password.".length());
                users.put(su, new String[] {v,
                        p.getProperty("un_id." + su, "0").trim(),
                        p.getProperty("user_id." + su, "0").trim()});
            } else if (key.startsWith("name.")) {
                names.put(key.substring("name.".length()), v);
            } else if (key.startsWith("error.")) {
                errors.put(Integer.valueOf(key.substring("error.".length()).trim()), v);
            }
        }
    }

    // ---- HTTP / SOAP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (!PATH.equalsIgnoreCase(ex.getRequestURI().getPath())) {
                reply(ex, 404, "text/plain; charset=utf-8", "not found");
                return;
            }
            if (!"POST".equals(ex.getRequestMethod())) {
                reply(ex, 405, "text/plain; charset=utf-8", "POST a SOAP 1.1 request");
                return;
            }
            String body;
            try (InputStream in = ex.getRequestBody()) {
                body = new String(in.readAllBytes(), charsetOf(ex.getRequestHeaders().getFirst("Content-Type")));
            }
            Element op;
            try {
                op = operation(body);
            } catch (Exception e) {
                reply(ex, 500, "text/xml; charset=utf-8", fault("soap:Client", "Bad SOAP request: " + e.getMessage()));
                return;
            }
            String method = local(op);
            String inner;
            synchronized (this) {
                inner = dispatch(method, op, body);
            }
            if (inner == null) {
                reply(ex, 500, "text/xml; charset=utf-8", fault("soap:Client", "Unknown method: " + method));
                return;
            }
            reply(ex, 200, "text/xml; charset=utf-8", envelope(
                    "<" + method + "Response xmlns=\"http://tempuri.org/\">" + inner + "</" + method + "Response>"));
        } catch (Exception e) {
            reply(ex, 500, "text/xml; charset=utf-8", fault("soap:Server", String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    /** The reply's content inside <methodResponse>, or null for an unknown method. */
    private String dispatch(String method, Element op, String rawBody) {
        String su = param(op, "su");
        String[] user = users.get(su);
        boolean ok = user != null && user[0].equals(param(op, "sp"));
        switch (method) {
            case "chek_service_user":
                return ok ? "<chek_service_userResult>true</chek_service_userResult><un_id>" + esc(user[1])
                        + "</un_id><s_user_id>" + esc(user[2]) + "</s_user_id>"
                        : "<chek_service_userResult>false</chek_service_userResult>";
            case "get_name_from_tin": {
                String name = ok ? names.get(param(op, "tin")) : null;
                return name == null ? "<get_name_from_tinResult />"
                        : "<get_name_from_tinResult>" + esc(name) + "</get_name_from_tinResult>";
            }
            case "get_error_codes": {
                StringBuilder sb = new StringBuilder("<get_error_codesResult>");
                if (ok) {
                    // no whitespace between elements: the caller reads ERROR_CODE's 1st and 2nd child
                    sb.append("<ERROR_CODES>");
                    for (Map.Entry<Integer, String> e : errors.entrySet())
                        sb.append("<ERROR_CODE><ID>").append(e.getKey()).append("</ID><TEXT>")
                          .append(esc(e.getValue())).append("</TEXT></ERROR_CODE>");
                    sb.append("</ERROR_CODES>");
                }
                return sb.append("</get_error_codesResult>").toString();
            }
            case "close_waybill": {
                int code;
                Saved w = null;
                try {
                    w = saved.get(Long.parseLong(param(op, "waybill_id")));
                } catch (NumberFormatException ignored) {
                }
                if (!ok) code = ERR_USER;
                else if (w == null || !w.su.equals(su)) code = ERR_NOT_FOUND;
                else if (w.closed) code = ERR_CLOSED;
                else { w.closed = true; code = 1; }
                return "<close_waybillResult>" + code + "</close_waybillResult>";
            }
            case "save_waybill":
                return saveWaybill(ok, su, op, rawBody);
            default:
                return null;
        }
    }

    private String saveWaybill(boolean ok, String su, Element op, String rawBody) {
        int status = ok ? 0 : ERR_USER;
        String xml = null;
        Element wb = null;
        if (status == 0) {
            Element p = child(op, "waybill");
            wb = p == null ? null : child(p, "WAYBILL");
            if (wb != null) {
                Matcher m = WAYBILL_PARAM.matcher(rawBody);
                xml = m.find() ? m.group(2).trim() : null;
            } else if (p != null && !p.getTextContent().trim().isEmpty()) {
                // waybill sent as escaped text rather than as child elements
                try {
                    xml = p.getTextContent().trim();
                    wb = parse(xml).getDocumentElement();
                    if (!"WAYBILL".equals(local(wb))) wb = null;
                } catch (Exception e) {
                    wb = null;
                }
            }
            status = wb == null ? ERR_XML : checkWaybill(wb);
        }
        String id = "0", number = "";
        if (status == 0) {
            long n = nextId++;
            id = String.valueOf(n);
            number = String.format("%010d", nextNumber++);
            saved.put(n, new Saved(su, number));
            posted.add(xml != null ? xml : "");
        }
        return "<save_waybillResult><RESULT><STATUS>" + status + "</STATUS><ID>" + id
                + "</ID><WAYBILL_NUMBER>" + number + "</WAYBILL_NUMBER></RESULT></save_waybillResult>";
    }

    /** 0 when acceptable, else an error code. */
    private static int checkWaybill(Element wb) {
        try {
            LocalDateTime.parse(text(wb, "BEGIN_DATE")); // as the service reads it: 2024-03-05T09:05:03
        } catch (DateTimeParseException e) {
            return ERR_XML;
        }
        List<Element> goods = descendants(wb, "GOODS");
        if (goods.isEmpty()) return ERR_NO_GOODS;
        for (Element g : goods) {
            try {
                if (text(g, "W_NAME").isEmpty()) return ERR_BAD_GOODS;
                if (!(Double.parseDouble(text(g, "QUANTITY")) > 0)) return ERR_BAD_GOODS;
                if (!(Double.parseDouble(text(g, "PRICE")) >= 0)) return ERR_BAD_GOODS;
            } catch (NumberFormatException e) {
                return ERR_BAD_GOODS;
            }
        }
        return 0;
    }

    // ---- XML helpers (parsing is not namespace aware; prefixes are stripped by local()) ----

    private static Document parse(String xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        f.setExpandEntityReferences(false);
        return f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    private static Element operation(String body) throws Exception {
        Element env = parse(body).getDocumentElement();
        if (!"Envelope".equals(local(env))) throw new IllegalArgumentException("no soap Envelope");
        Element b = child(env, "Body");
        if (b == null) throw new IllegalArgumentException("no soap Body");
        for (Node n = b.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element) return (Element) n;
        throw new IllegalArgumentException("empty soap Body");
    }

    private static String local(Node n) {
        String name = n.getNodeName();
        return name.substring(name.indexOf(':') + 1);
    }

    private static Element child(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && localName.equals(local(n))) return (Element) n;
        return null;
    }

    private static List<Element> descendants(Element parent, String localName) {
        List<Element> out = new ArrayList<>();
        NodeList all = parent.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++)
            if (localName.equals(local(all.item(i)))) out.add((Element) all.item(i));
        return out;
    }

    private static String text(Element parent, String localName) {
        Element e = child(parent, localName);
        return e == null ? "" : e.getTextContent().trim();
    }

    private static String param(Element op, String name) {
        return text(op, name);
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static Charset charsetOf(String contentType) {
        if (contentType != null) {
            Matcher m = Pattern.compile("(?i)charset=\"?([\\w.:-]+)").matcher(contentType);
            if (m.find()) {
                try {
                    return Charset.forName(m.group(1));
                } catch (Exception ignored) {
                }
            }
        }
        return StandardCharsets.UTF_8;
    }

    private static String envelope(String content) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
                + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body>" + content
                + "</soap:Body></soap:Envelope>";
    }

    private static String fault(String code, String message) {
        return envelope("<soap:Fault><faultcode>" + code + "</faultcode><faultstring>" + esc(message)
                + "</faultstring></soap:Fault>");
    }

    private static void reply(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
