// Stand-in for the Ping An OBS / RGW service (Ceph RADOS Gateway plus its image, media,
// compression and virus-scan endpoints), for the SDK's tests and the example. It is not the real
// service: it keeps everything in memory and listens on 127.0.0.1 only.
//
// This file: start/stop, the connection loop, AWS signature v2 checks, routing, the in-memory
// state and small helpers. S3Api serves buckets, objects and multipart uploads; Extras serves
// /admin, compression, images, media and the virus scan.
package obsstub;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Serves an S3-style HTTP API from memory on the loopback interface: start binds the socket and
 * runs an accept thread that hands each connection to a pooled worker, which reads requests with
 * Req, routes them and writes the reply, keeping the connection open while the request allows
 * keep-alive. Every request except the virus-scan path must carry an AWS signature version 2,
 * checked in authenticate against each candidate resource string, and the matched User is stored
 * on the request before S3Api or Extras handle it. Users, buckets and jobs live in maps guarded by
 * this object's monitor, and any S3Error thrown while routing becomes an XML error, or a JSON one
 * under /admin/.
 */
public class ObsStandIn {

    static final String S3NS = "http://s3.amazonaws.com/doc/2006-03-01/";
    // query parameters that are part of the signed resource of an S3 request
    private static final List<String> S3_SUBRESOURCES =
            Arrays.asList("acl", "partNumber", "response-content-disposition", "uploadId", "uploads");

    private final int requestedPort;
    final String adminUid;
    volatile String scanUser, scanPassword;
    private volatile String domain;
    private ServerSocket server;
    private ExecutorService pool;
    private volatile boolean running;
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();

    // in-memory state, guarded by this object's monitor
    final Map<String, User> users = new HashMap<String, User>();        // uid -> user
    final Map<String, User> usersByKey = new HashMap<String, User>();   // access key -> user
    final Map<String, Bucket> buckets = new TreeMap<String, Bucket>();
    final Map<String, Map<String, Object>> jobs = new HashMap<String, Map<String, Object>>();

    final S3Api s3 = new S3Api(this);
    final Extras extras = new Extras(this);

    public ObsStandIn(int port, String adminUid, String adminAccessKey, String adminSecret,
                      String scanUser, String scanPassword) {
        this.requestedPort = port;
        this.adminUid = adminUid;
        this.scanUser = scanUser;
        this.scanPassword = scanPassword;
        addUser(adminUid, adminUid, adminAccessKey, adminSecret);
    }

    // Defaults matching src/main/resources/rgwsdk.properties.
    public ObsStandIn(int port) {
        this(port, "admin", "admin-access-key", "admin-secret-key", "vuser", "vpassword");
    }

    public static void main(String[] args) throws Exception {
        String[] d = {"7480", "admin", "admin-access-key", "admin-secret-key", "vuser", "vpassword"};
        System.arraycopy(args, 0, d, 0, Math.min(args.length, d.length));
        ObsStandIn s = new ObsStandIn(Integer.parseInt(d[0]), d[1], d[2], d[3], d[4], d[5]);
        if (args.length > 6) s.setDomain(args[6]);
        s.start();
        System.out.println("OBS/RGW stand-in listening on " + s.getEndpoint() + " (admin uid " + d[1] + ")");
        new java.util.concurrent.CountDownLatch(1).await(); // serve until the process is killed
    }

    // When set, a Host of <bucket>.<domain> names the bucket (virtual-hosted style).
    public void setDomain(String domain) {
        this.domain = domain == null || domain.isEmpty() ? null : domain.toLowerCase(Locale.ROOT);
    }

    // The vUser/password the virus scan accepts (tests may change them while running).
    public void setScanCredentials(String user, String password) {
        this.scanUser = user;
        this.scanPassword = password;
    }

    public synchronized void start() throws IOException {
        if (running) {
            return;
        }
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", requestedPort), 128);
        pool = Executors.newCachedThreadPool(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "obs-stand-in");
                t.setDaemon(true);
                return t;
            }
        });
        running = true;
        Thread acceptor = new Thread(new Runnable() {
            public void run() {
                acceptLoop();
            }
        }, "obs-stand-in-accept");
        acceptor.setDaemon(true); // tests need not stop it for their JVM to end
        acceptor.start();
    }

    public synchronized void stop() {
        running = false;
        try {
            if (server != null) {
                server.close();
            }
        } catch (IOException ignored) {
            // closing anyway
        }
        for (Socket s : open) {
            closeQuietly(s);
        }
        if (pool != null) {
            pool.shutdownNow();
        }
    }

    public int getPort() {
        return server == null ? requestedPort : server.getLocalPort();
    }

    public String getEndpoint() {
        return "http://127.0.0.1:" + getPort();
    }

    // Adds an S3 user (tests may also create users through the admin API).
    public synchronized void addUser(String uid, String displayName, String accessKey, String secretKey) {
        User u = new User(uid, displayName, accessKey, secretKey);
        users.put(uid, u);
        usersByKey.put(accessKey, u);
    }

    private void acceptLoop() {
        while (running) {
            try {
                final Socket s = server.accept();
                open.add(s);
                pool.execute(new Runnable() {
                    public void run() {
                        serve(s);
                    }
                });
            } catch (Exception e) {
                if (running) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void serve(Socket s) {
        try {
            s.setSoTimeout(120000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream os = new BufferedOutputStream(s.getOutputStream());
            while (running) {
                Req r = Req.read(in, os);
                if (r == null) {
                    break;
                }
                handle(r);
                boolean keep = r.keepAlive();
                r.write(os, keep);
                if (!keep) {
                    break;
                }
            }
        } catch (IOException e) {
            // client went away or sent garbage: drop the connection
        } finally {
            open.remove(s);
            closeQuietly(s);
        }
    }

    void handle(Req r) {
        try {
            route(r);
        } catch (S3Error e) {
            error(r, e);
        } catch (Exception e) {
            e.printStackTrace();
            error(r, new S3Error(500, "InternalError", String.valueOf(e)));
        }
    }

    private void error(Req r, S3Error e) {
        r.out.clear();
        if (r.rawPath.startsWith("/admin/")) {
            r.json(e.status, map("Code", e.code, "Message", e.getMessage()));
            return;
        }
        // The error body here carries no RequestId or HostId elements, which S3 includes in every
        // error response.
        StringBuilder x = new StringBuilder("<Error>");
        el(x, "Code", e.code, "Message", e.getMessage(), "Resource", r.rawPath);
        if (e.stringToSign != null) {
            el(x, "StringToSign", e.stringToSign);
        }
        r.xml(e.status, x.append("</Error>").toString());
    }

    private void route(Req r) throws Exception {
        String host = r.header("Host");
        String dom = domain;
        if (dom != null && host != null) {
            String h = host.toLowerCase(Locale.ROOT).replaceFirst(":\\d+$", "");
            if (h.endsWith("." + dom) && h.length() > dom.length() + 1) {
                r.vhostBucket = h.substring(0, h.length() - dom.length() - 1);
            }
        }
        String p = r.rawPath;
        if (p.equals("/uploadForObs")) {
            extras.virusScan(r);  // checked by vUser/password, not by an S3 signature
            return;
        }
        String type = r.header("Content-Type");
        if (p.equals("/pfop") && "POST".equals(r.method) && type != null
                && type.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded")) {
            Req.parseForm(new String(r.body, Req.ISO), r.params);
        }
        r.user = authenticate(r);
        if (p.startsWith("/admin/")) {
            extras.admin(r, p.substring("/admin/".length()));
        } else if (p.equals("/pfop")) {
            extras.pfop(r);
        } else if (p.equals("/pfop/record")) {
            extras.pfopRecord(r);
        } else if (p.equals("/deleteByCK")) {
            extras.deleteByCK(r);
        } else if (p.equals("/queryByCKs")) {
            extras.queryByCKs(r);
        } else if (p.startsWith("/avinfo/")) {
            extras.avinfo(r, p.substring("/avinfo/".length()));
        } else if (p.startsWith("/imageInfo/")) {
            extras.imageInfo(r, p.substring("/imageInfo/".length()));
        } else {
            s3.handle(r);
        }
    }

    // Service endpoints that name their bucket themselves (no /<bucket> prefix when signing).
    private static boolean servicePath(String p) {
        return p.startsWith("/admin/") || p.equals("/pfop") || p.equals("/pfop/record") || p.equals("/deleteByCK")
                || p.equals("/queryByCKs") || p.startsWith("/avinfo/") || p.startsWith("/imageInfo/");
    }

    // ---- AWS signature version 2, as the SDK's RGWSigner makes it ----

    private User authenticate(Req r) {
        String auth = r.header("Authorization");
        String access, signature, date;
        if (auth == null && r.has("AWSAccessKeyId") && r.has("Signature")) {
            access = r.param("AWSAccessKeyId");
            signature = r.param("Signature");
            date = r.param("Expires");
            long expires;
            try {
                expires = Long.parseLong(date == null ? "" : date.trim());
            } catch (NumberFormatException e) {
                throw new S3Error(403, "AccessDenied", "Query-string authentication requires Expires (epoch seconds)");
            }
            if (expires * 1000L < System.currentTimeMillis()) {
                throw new S3Error(403, "AccessDenied", "Request has expired");
            }
        } else if (auth != null && auth.startsWith("AWS ") && auth.indexOf(':') > 4) {
            access = auth.substring(4, auth.lastIndexOf(':')).trim();
            signature = auth.substring(auth.lastIndexOf(':') + 1).trim();
            date = r.header("x-amz-date") != null ? "" : r.header("Date");
        } else {
            // Unsigned requests always fail here with 403, unlike S3, which lets anonymous callers
            // reach buckets and objects whose ACL grants access to the AllUsers group.
            throw new S3Error(403, "AccessDenied", "anonymous access is not allowed: sign the request");
        }
        User u;
        synchronized (this) {
            u = usersByKey.get(access);
        }
        if (u == null) {
            throw new S3Error(403, "InvalidAccessKeyId", "The access key you provided does not exist: " + access);
        }
        String first = null;
        for (String resource : resources(r)) {
            String sts = stringToSign(r, date, resource);
            if (first == null) {
                first = sts;
            }
            if (hmacSha1(u.secret, sts).equals(signature)) {
                return u;
            }
        }
        S3Error e = new S3Error(403, "SignatureDoesNotMatch", "The request signature we calculated does not match the signature you provided");
        e.stringToSign = first;
        throw e;
    }

    private static String stringToSign(Req r, String date, String resource) {
        StringBuilder sb = new StringBuilder(r.method).append('\n');
        sb.append(nz(r.header("Content-MD5"))).append('\n');
        sb.append(nz(r.header("Content-Type"))).append('\n');
        sb.append(nz(date)).append('\n');
        TreeMap<String, String> amz = new TreeMap<String, String>();
        for (Map.Entry<String, String> h : r.headers.entrySet()) {
            String n = h.getKey().toLowerCase(Locale.ROOT);
            if (n.startsWith("x-amz-")) {
                amz.put(n, h.getValue());
            }
        }
        for (Map.Entry<String, String> h : amz.entrySet()) {
            sb.append(h.getKey()).append(':').append(h.getValue()).append('\n');
        }
        return sb.append(resource).toString();
    }

    // The signed resource: raw path (with /<bucket> in front for a virtual-hosted request), then the
    // signed parameters sorted by name, decoded values. The SDK signs a virtual-hosted bucket root as
    // "/<bucket>"; "/<bucket>/" (plain S3) is accepted as well.
    private List<String> resources(Req r) {
        String p = r.rawPath;
        List<String> paths = new ArrayList<String>();
        if (r.vhostBucket != null && !servicePath(p)) {
            paths.add("/" + r.vhostBucket + (p.equals("/") ? "" : p));
            if (p.equals("/")) {
                paths.add("/" + r.vhostBucket + "/");
            }
        } else {
            paths.add(p);
        }
        List<String> names;
        if (p.equals("/pfop")) {
            names = "POST".equals(r.method)
                    ? Arrays.asList("bucket", "fops", "force", "key", "notifyURL", "sourceType")
                    : Arrays.asList("bucket", "oriObjectKey", "transedObjectKey");
        } else if (p.equals("/pfop/record")) {
            names = Arrays.asList("persistentId");
        } else if (p.equals("/deleteByCK") || p.equals("/queryByCKs")) {
            names = Arrays.asList("bucket", "convertedKey");
        } else if (servicePath(p)) {
            names = new ArrayList<String>();
        } else {
            // Only five query parameters enter the signed resource here; S3 also signs others such
            // as versionId, location, versioning and the remaining response-* overrides, so a
            // client that signs those fails the signature check in this code.
            names = S3_SUBRESOURCES;
        }
        StringBuilder q = new StringBuilder();
        for (String n : names) {
            String v = r.param(n);
            if (v == null || (v.isEmpty() && !n.equals("acl") && !n.equals("uploads"))) {
                continue;
            }
            q.append(q.length() == 0 ? "?" : "&").append(n);
            if (!v.isEmpty()) {
                q.append('=').append(v);
            }
        }
        List<String> result = new ArrayList<String>();
        for (String path : paths) {
            result.add(path + q);
        }
        return result;
    }

    // ---- state helpers (call with this object's monitor held) ----

    Bucket bucket(String name) {
        Bucket b = buckets.get(name);
        if (b == null) {
            throw new S3Error(404, "NoSuchBucket", "The specified bucket does not exist: " + name);
        }
        return b;
    }

    // the bucket, once the caller is found to hold the permission on it
    Bucket bucket(Req r, String name, String permission) {
        Bucket b = bucket(name);
        need(r, b, permission);
        return b;
    }

    Obj object(Bucket b, String key) {
        Obj o = b.objects.get(key);
        if (o == null) {
            throw new S3Error(404, "NoSuchKey", "The specified key does not exist: " + key);
        }
        return o;
    }

    // The owner may do anything; others need a grant (or FULL_CONTROL) in the bucket ACL.
    void need(Req r, Bucket b, String permission) {
        // The bucket owner passes every check here even after its own grant is removed from the
        // ACL; S3 evaluates the owner's access through the ACL as well, with only READ_ACP and
        // WRITE_ACP implicit for the owner.
        if (r.user.uid.equals(b.owner)) {
            return;
        }
        for (Grant g : b.acl) {
            if ((r.user.uid.equals(g.id) || S3Api.GROUPS.contains(g.uri)) && (permission.equals(g.permission) || "FULL_CONTROL".equals(g.permission))) {
                return;
            }
        }
        throw new S3Error(403, "AccessDenied", "Access Denied");
    }

    // ---- data ----

    static final class User {
        final String uid, name, access, secret;

        User(String uid, String name, String access, String secret) {
            this.uid = uid;
            this.name = name;
            this.access = access;
            this.secret = secret;
        }
    }

    static final class Grant {
        String id, uri, name, permission; // uri: a group grantee
    }

    static final class Bucket {
        final String name, owner;
        final long created = System.currentTimeMillis();
        final TreeMap<String, Obj> objects = new TreeMap<String, Obj>();
        final Map<String, Upload> uploads = new HashMap<String, Upload>();
        final Map<String, String> converted = new HashMap<String, String>(); // converted key -> source key
        List<Grant> acl = new ArrayList<Grant>();

        Bucket(String name, User owner) {
            this.name = name;
            this.owner = owner.uid;
            Grant g = new Grant();
            g.id = owner.uid;
            g.name = owner.name;
            g.permission = "FULL_CONTROL";
            acl.add(g);
        }
    }

    static final class Obj {
        byte[] data;
        String etag, contentType, compressMode;
        long modified = System.currentTimeMillis();
        final Map<String, String> headers = new TreeMap<String, String>(); // x-amz-meta-*, Content-Disposition...

        Obj(byte[] data, String contentType) {
            this.data = data;
            this.etag = md5Hex(data);
            this.contentType = contentType;
        }

        Obj copy() {
            Obj o = new Obj(data, contentType);
            o.etag = etag;
            o.compressMode = compressMode;
            o.headers.putAll(headers);
            return o;
        }
    }

    static final class Upload {
        final String id, key, initiator;
        final long initiated = System.currentTimeMillis();
        final String contentType;
        final Map<String, String> headers;
        final TreeMap<Integer, Part> parts = new TreeMap<Integer, Part>();

        Upload(String id, String key, String initiator, String contentType, Map<String, String> headers) {
            this.id = id;
            this.key = key;
            this.initiator = initiator;
            this.contentType = contentType;
            this.headers = headers;
        }
    }

    static final class Part {
        final byte[] data;
        final String etag;
        final long modified = System.currentTimeMillis();

        Part(byte[] data) {
            this.data = data;
            this.etag = md5Hex(data);
        }
    }

    static final class S3Error extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final String code;
        String stringToSign;

        S3Error(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    // ---- small helpers ----

    static String nz(String s) {
        return s == null ? "" : s;
    }

    static byte[] md5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String md5Hex(byte[] data) {
        return hex(md5(data));
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    static String hmacSha1(String secret, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(Req.UTF8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(Req.UTF8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    static String randomToken(String alphabet, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        }
        return sb.toString();
    }

    static String httpDate(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(millis));
    }

    static String isoDate(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(millis));
    }

    // appends <name>value</name> for each name, value pair
    static void el(StringBuilder sb, Object... nameValue) {
        for (int i = 0; i + 1 < nameValue.length; i += 2) {
            sb.append('<').append(nameValue[i]).append('>').append(xmlEscape(String.valueOf(nameValue[i + 1])))
                    .append("</").append(nameValue[i]).append('>');
        }
    }

    static String xmlEscape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            m.put(String.valueOf(kv[i]), kv[i + 1]);
        }
        return m;
    }

    static String json(Object o) {
        StringBuilder sb = new StringBuilder();
        json(sb, o);
        return sb.toString();
    }

    private static void json(StringBuilder sb, Object o) {
        if (o == null) {
            sb.append("null");
        } else if (o instanceof Map) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                sb.append(sep);
                json(sb, String.valueOf(e.getKey()));
                sb.append(':');
                json(sb, e.getValue());
                sep = ",";
            }
            sb.append('}');
        } else if (o instanceof Collection) {
            sb.append('[');
            String sep = "";
            for (Object x : (Collection<?>) o) {
                sb.append(sep);
                json(sb, x);
                sep = ",";
            }
            sb.append(']');
        } else if (o instanceof Number || o instanceof Boolean) {
            sb.append(o);
        } else {
            sb.append('"');
            for (char c : o.toString().toCharArray()) {
                if (c == '"' || c == '\\') {
                    sb.append('\\').append(c);
                } else if (c < 0x20) {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
            sb.append('"');
        }
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
            // already closed
        }
    }
}
