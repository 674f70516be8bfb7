// Stand-in for the Ping An OBS / RGW service (RADOS Gateway plus its extensions), for tests and
// the example only; it is not the real service.
//
// One HTTP/1.1 exchange read from and written to a socket. The stand-in speaks HTTP itself because
// com.sun.net.httpserver rewrites response header names (ETag -> Etag, x-amz-meta-a -> X-amz-meta-a)
// and the SDK looks response headers up case-sensitively.
package obsstub;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

final class Req {
    static final Charset ISO = Charset.forName("ISO-8859-1");
    static final Charset UTF8 = Charset.forName("UTF-8");

    final String method, rawPath, rawQuery, version;
    final Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    final Map<String, String> params = new LinkedHashMap<String, String>(); // decoded query (and /pfop form)
    byte[] body = new byte[0];
    String vhostBucket;      // bucket named by the Host header, when a domain is set
    ObsStandIn.User user;    // the signer, once authenticated

    int status = 200;
    final Map<String, String> out = new LinkedHashMap<String, String>();
    byte[] outBody = new byte[0];

    private Req(String method, String target, String version) {
        this.method = method;
        this.version = version;
        if (target.startsWith("http://") || target.startsWith("https://")) {
            int s = target.indexOf('/', target.indexOf("//") + 2);
            target = s < 0 ? "/" : target.substring(s);
        }
        int q = target.indexOf('?');
        rawPath = q < 0 ? target : target.substring(0, q);
        rawQuery = q < 0 ? "" : target.substring(q + 1);
        parseForm(rawQuery, params);
    }

    // Reads one request; null when the client closed the connection between requests.
    static Req read(InputStream in, OutputStream os) throws IOException {
        String line = readLine(in);
        while (line != null && line.isEmpty()) {
            line = readLine(in);
        }
        if (line == null) {
            return null;
        }
        String[] p = line.split(" ");
        if (p.length != 3) {
            throw new IOException("bad request line: " + line);
        }
        Req r = new Req(p[0], p[1], p[2]);
        String h;
        while ((h = readLine(in)) != null && !h.isEmpty()) {
            int c = h.indexOf(':');
            if (c <= 0) {
                throw new IOException("bad header: " + h);
            }
            String name = h.substring(0, c).trim(), value = h.substring(c + 1).trim();
            String prev = r.headers.get(name);
            r.headers.put(name, prev == null ? value : prev + "," + value);
        }
        if (h == null) {
            throw new EOFException();
        }
        if ("100-continue".equalsIgnoreCase(r.header("Expect"))) {
            os.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(ISO));
            os.flush();
        }
        String te = r.header("Transfer-Encoding");
        if (te != null && te.toLowerCase(Locale.ROOT).contains("chunked")) {
            r.body = readChunked(in);
        } else if (r.header("Content-Length") != null) {
            r.body = readFully(in, Long.parseLong(r.header("Content-Length").trim()));
        }
        return r;
    }

    boolean keepAlive() {
        String c = header("Connection");
        if ("HTTP/1.0".equals(version)) {
            return "keep-alive".equalsIgnoreCase(c);
        }
        return !"close".equalsIgnoreCase(c);
    }

    void write(OutputStream os, boolean keepAlive) throws IOException {
        boolean noBody = status == 204 || status == 304 || status < 200;
        if (!noBody && !out.containsKey("Content-Length")) {
            out.put("Content-Length", String.valueOf(outBody.length));
        }
        out.put("Date", ObsStandIn.httpDate(System.currentTimeMillis()));
        out.put("Server", "obs-stand-in");
        out.put("Connection", keepAlive ? "keep-alive" : "close");
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        head.write(("HTTP/1.1 " + status + " " + reason(status) + "\r\n").getBytes(ISO));
        for (Map.Entry<String, String> e : out.entrySet()) {
            String v = e.getValue().replace('\r', ' ').replace('\n', ' ');
            head.write((e.getKey() + ": ").getBytes(ISO));
            head.write(v.getBytes(v.matches("[\\x00-\\xff]*") ? ISO : UTF8));
            head.write("\r\n".getBytes(ISO));
        }
        head.write("\r\n".getBytes(ISO));
        os.write(head.toByteArray());
        if (!noBody && !"HEAD".equals(method)) {
            os.write(outBody);
        }
        os.flush();
    }

    String header(String name) {
        return headers.get(name);
    }

    String param(String name) {
        return params.get(name);
    }

    boolean has(String name) {
        return params.containsKey(name);
    }

    void reply(int status, String contentType, byte[] body) {
        this.status = status;
        if (contentType != null) {
            out.put("Content-Type", contentType);
        }
        outBody = body == null ? new byte[0] : body;
    }

    void xml(int status, String xml) {
        reply(status, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(UTF8));
    }

    void json(int status, Object value) {
        reply(status, "application/json", ObsStandIn.json(value).getBytes(UTF8));
    }

    // x-www-form-urlencoded pairs; a name without '=' gets "" (S3 sub-resources such as ?acl)
    static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int i = pair.indexOf('=');
            String n = urlDecode(i < 0 ? pair : pair.substring(0, i));
            if (!into.containsKey(n)) {
                into.put(n, i < 0 ? "" : urlDecode(pair.substring(i + 1)));
            }
        }
    }

    static String urlDecode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    // Percent-decoding of a path: '+' stays '+'.
    static String pathDecode(String s) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int hi = c == '%' && i + 2 < s.length() ? Character.digit(s.charAt(i + 1), 16) : -1;
            int lo = hi < 0 ? -1 : Character.digit(s.charAt(i + 2), 16);
            if (lo >= 0) {
                b.write(hi * 16 + lo);
                i += 2;
                continue;
            }
            if (c <= 0xFF) {
                b.write(c); // request-line bytes arrive as ISO-8859-1 chars
            } else {
                byte[] cb = String.valueOf(c).getBytes(UTF8);
                b.write(cb, 0, cb.length);
            }
        }
        return new String(b.toByteArray(), UTF8);
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                int n = sb.length();
                return n > 0 && sb.charAt(n - 1) == '\r' ? sb.substring(0, n - 1) : sb.toString();
            }
            if (sb.length() > 65536) {
                throw new IOException("line too long");
            }
            sb.append((char) c);
        }
        if (sb.length() > 0) {
            throw new EOFException();
        }
        return null;
    }

    private static byte[] readFully(InputStream in, long len) throws IOException {
        if (len < 0 || len > Integer.MAX_VALUE - 16) {
            throw new IOException("bad Content-Length " + len);
        }
        byte[] b = new byte[(int) len];
        int off = 0;
        while (off < b.length) {
            int n = in.read(b, off, b.length - off);
            if (n < 0) {
                throw new EOFException();
            }
            off += n;
        }
        return b;
    }

    private static byte[] readChunked(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        while (true) {
            String line = readLine(in);
            if (line == null) {
                throw new EOFException();
            }
            int semi = line.indexOf(';');
            int n = Integer.parseInt((semi < 0 ? line : line.substring(0, semi)).trim(), 16);
            if (n == 0) {
                String t;
                while ((t = readLine(in)) != null && !t.isEmpty()) {
                    // trailers are ignored
                }
                return b.toByteArray();
            }
            b.write(readFully(in, n));
            // The line after each chunk's data is read and discarded without any check, whereas
            // HTTP/1.1 requires that line to be an empty CRLF.
            readLine(in);
        }
    }

    private static String reason(int s) {
        // Any unlisted status below 500 gets the phrase Bad Request, and every 5xx gets Internal
        // Server Error, unlike the standard phrases (301 is Moved Permanently, 503 Service
        // Unavailable).
        return s == 100 ? "Continue" : s == 200 ? "OK" : s == 204 ? "No Content" : s == 206 ? "Partial Content"
                : s == 403 ? "Forbidden" : s == 404 ? "Not Found" : s == 405 ? "Method Not Allowed" : s == 409 ? "Conflict"
                : s == 416 ? "Requested Range Not Satisfiable" : s >= 500 ? "Internal Server Error" : "Bad Request";
    }
}
