// Stand-in for the Ping An OBS / RGW service, for tests and the example; not the real service.
// This file: the S3 subset the SDK calls - buckets, bucket ACLs, objects and multipart uploads.
package obsstub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import obsstub.ObsStandIn.Bucket;
import obsstub.ObsStandIn.Grant;
import obsstub.ObsStandIn.Obj;
import obsstub.ObsStandIn.Part;
import obsstub.ObsStandIn.S3Error;
import obsstub.ObsStandIn.Upload;
import obsstub.ObsStandIn.User;

/**
 * Splits each request into bucket and key, from the virtual-host bucket or the first path segment,
 * and dispatches by HTTP method and query flags to in-memory handlers for buckets, ACLs, objects
 * and multipart uploads, each taking the ObsStandIn lock while it reads or changes shared state.
 */
final class S3Api {
    private static final Pattern COMPRESS = Pattern.compile("(.+)/compressUpload/([^/]+)");
    private static final Pattern UNCOMPRESS = Pattern.compile("(.+)/uncompressDownload");
    private static final Pattern IMAGE_VIEW = Pattern.compile("(.+)/imageView/(.+)");
    private static final Pattern CUT = Pattern.compile("(.+)/cut/(\\d{1,6})/(\\d{1,6})");
    private static final Pattern BUCKET_NAME = Pattern.compile("[a-z0-9][a-z0-9.-]{0,61}[a-z0-9]");
    // object headers kept as given and sent back on GET/HEAD
    private static final List<String> KEPT_HEADERS =
            Arrays.asList("Cache-Control", "Content-Disposition", "Content-Encoding", "Content-Language", "Expires");
    private static final List<String> PERMISSIONS = Arrays.asList("FULL_CONTROL", "READ", "WRITE", "READ_ACP", "WRITE_ACP");
    // the groups a grant may name; any signed-in caller belongs to both
    static final List<String> GROUPS = Arrays.asList("http://acs.amazonaws.com/groups/global/AllUsers",
            "http://acs.amazonaws.com/groups/global/AuthenticatedUsers");

    private final ObsStandIn st;

    S3Api(ObsStandIn st) {
        this.st = st;
    }

    void handle(Req r) throws Exception {
        String bucket, rest;
        if (r.vhostBucket != null) {
            bucket = r.vhostBucket;
            rest = r.rawPath.substring(1);
        } else {
            String p = r.rawPath.substring(1);
            int i = p.indexOf('/');
            bucket = Req.pathDecode(i < 0 ? p : p.substring(0, i));
            rest = i < 0 ? "" : p.substring(i + 1);
        }
        String m = r.method;
        if (bucket.isEmpty()) {
            if (!m.equals("GET")) {
                throw new S3Error(405, "MethodNotAllowed", m + " / is not allowed");
            }
            listBuckets(r);
            return;
        }
        if (rest.isEmpty()) {
            if (m.equals("PUT")) {
                if (r.has("acl")) {
                    putAcl(r, bucket);
                } else {
                    createBucket(r, bucket);
                }
            } else if (m.equals("DELETE")) {
                deleteBucket(r, bucket);
            } else if (m.equals("GET") && r.has("acl")) {
                getAcl(r, bucket);
            } else if (m.equals("GET") && r.has("uploads")) {
                listUploads(r, bucket);
            } else if (m.equals("GET")) {
                listObjects(r, bucket);
            } else {
                throw new S3Error(405, "MethodNotAllowed", m + " on a bucket is not allowed");
            }
            return;
        }
        Matcher x;
        if (m.equals("PUT") && (x = COMPRESS.matcher(rest)).matches()) {
            st.extras.compressUpload(r, bucket, Req.pathDecode(x.group(1)), x.group(2));
        } else if (m.equals("GET") && (x = UNCOMPRESS.matcher(rest)).matches()) {
            st.extras.uncompressDownload(r, bucket, Req.pathDecode(x.group(1)));
        } else if (m.equals("GET") && (x = IMAGE_VIEW.matcher(rest)).matches()) {
            st.extras.imageView(r, bucket, Req.pathDecode(x.group(1)), x.group(2));
        } else if (m.equals("GET") && (x = CUT.matcher(rest)).matches()) {
            st.extras.cut(r, bucket, Req.pathDecode(x.group(1)), Integer.parseInt(x.group(2)), Integer.parseInt(x.group(3)));
        } else {
            objectOp(r, bucket, Req.pathDecode(rest));
        }
    }

    private void objectOp(Req r, String bucket, String key) throws Exception {
        String m = r.method;
        if (m.equals("POST") && r.has("uploads")) {
            initiate(r, bucket, key);
        } else if (m.equals("POST") && r.has("uploadId")) {
            complete(r, bucket, key);
        } else if (m.equals("PUT") && r.has("uploadId")) {
            uploadPart(r, bucket, key);
        } else if (m.equals("PUT")) {
            Obj o = newObject(r, r.body);
            synchronized (st) {
                Bucket b = st.bucket(r, bucket, "WRITE");
                b.objects.put(key, o);
            }
            r.out.put("ETag", "\"" + o.etag + "\"");
            r.reply(200, null, null);
        } else if (m.equals("GET") && r.has("uploadId")) {
            listParts(r, bucket, key);
        } else if (m.equals("GET") || m.equals("HEAD")) {
            sendObject(r, readable(r, bucket, key), null);
        } else if (m.equals("DELETE") && r.has("uploadId")) {
            synchronized (st) {
                Bucket b = st.bucket(r, bucket, "WRITE");
                upload(b, key, r.param("uploadId"));
                b.uploads.remove(r.param("uploadId"));
            }
            r.reply(204, null, null);
        } else if (m.equals("DELETE")) {
            synchronized (st) {
                Bucket b = st.bucket(r, bucket, "WRITE");
                b.objects.remove(key);
                b.converted.remove(key);
            }
            r.reply(204, null, null);
        } else {
            throw new S3Error(405, "MethodNotAllowed", m + " on an object is not allowed");
        }
    }

    Obj readable(Req r, String bucket, String key) {
        synchronized (st) {
            Bucket b = st.bucket(r, bucket, "READ");
            return st.object(b, key);
        }
    }

    // A new object from a request body: Content-MD5 checked, Content-Type, x-amz-meta-* and a few headers kept.
    Obj newObject(Req r, byte[] body) {
        checkMd5(r, body);
        String type = r.header("Content-Type");
        Obj o = new Obj(body, type == null || type.isEmpty() ? "binary/octet-stream" : type);
        o.headers.putAll(keptHeaders(r));
        return o;
    }

    private static Map<String, String> keptHeaders(Req r) {
        Map<String, String> h = new TreeMap<String, String>();
        for (Map.Entry<String, String> e : r.headers.entrySet()) {
            String n = e.getKey().toLowerCase(Locale.ROOT);
            if (n.startsWith("x-amz-meta-")) {
                h.put(n, e.getValue());
            }
        }
        for (String n : KEPT_HEADERS) {
            if (r.header(n) != null) {
                h.put(n, r.header(n));
            }
        }
        return h;
    }

    static void checkMd5(Req r, byte[] body) {
        String given = r.header("Content-MD5");
        if (given == null) {
            return;
        }
        byte[] want;
        try {
            want = Base64.getDecoder().decode(given.trim());
        } catch (IllegalArgumentException e) {
            throw new S3Error(400, "InvalidDigest", "The Content-MD5 you specified was invalid");
        }
        if (!Arrays.equals(want, ObsStandIn.md5(body))) {
            throw new S3Error(400, "BadDigest", "The Content-MD5 you specified did not match what we received");
        }
    }

    // GET/HEAD answer for an object (data: other bytes to send instead of the stored ones).
    void sendObject(Req r, Obj o, byte[] data) {
        // Conditional headers such as If-Match, If-None-Match and If-Modified-Since are not
        // checked in this stub, while Amazon S3 answers them with 412 or 304.
        if (data == null) {
            data = o.data;
        }
        r.out.put("Content-Type", o.contentType);
        r.out.put("ETag", "\"" + o.etag + "\"");
        r.out.put("Last-Modified", ObsStandIn.httpDate(o.modified));
        r.out.put("Accept-Ranges", "bytes");
        r.out.putAll(o.headers);
        // Of the response-* query overrides Amazon S3 supports, such as response-content-type or
        // response-cache-control, only response-content-disposition is applied here.
        if (r.param("response-content-disposition") != null) {
            r.out.put("Content-Disposition", r.param("response-content-disposition"));
        }
        int status = 200;
        int from = 0, to = data.length - 1;
        String range = r.header("Range");
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            String spec = range.substring(6).trim();
            int dash = spec.indexOf('-');
            try {
                if (dash == 0) {
                    from = Math.max(0, data.length - Integer.parseInt(spec.substring(1)));
                } else if (dash > 0) {
                    from = Integer.parseInt(spec.substring(0, dash));
                    String end = spec.substring(dash + 1);
                    to = end.isEmpty() ? data.length - 1 : (int) Math.min(Long.parseLong(end), data.length - 1L);
                }
                if (dash >= 0) {
                    if (from >= data.length || from > to) {
                        throw new S3Error(416, "InvalidRange", "The requested range is not satisfiable");
                    }
                    status = 206;
                    r.out.put("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
                }
            } catch (NumberFormatException e) {
                from = 0;
                to = data.length - 1; // a malformed Range is ignored, as S3 does
            }
        }
        byte[] slice = status == 206 ? Arrays.copyOfRange(data, from, to + 1) : data;
        r.out.put("Content-Length", String.valueOf(slice.length));
        r.reply(status, null, slice);
    }

    // ---- buckets ----

    private void listBuckets(Req r) {
        StringBuilder x = new StringBuilder("<ListAllMyBucketsResult xmlns=\"" + ObsStandIn.S3NS + "\">");
        owner(x, "Owner", r.user);
        x.append("<Buckets>");
        synchronized (st) {
            for (Bucket b : st.buckets.values()) {
                if (b.owner.equals(r.user.uid)) {
                    x.append("<Bucket>");
                    ObsStandIn.el(x, "Name", b.name, "CreationDate", ObsStandIn.isoDate(b.created));
                    x.append("</Bucket>");
                }
            }
        }
        r.xml(200, x.append("</Buckets></ListAllMyBucketsResult>").toString());
    }

    /**
     * Headers such as x-amz-acl are ignored at creation in this stub, where Amazon S3 would apply
     * the canned ACL they name.
     */
    private void createBucket(Req r, String name) {
        if (!BUCKET_NAME.matcher(name).matches() || name.contains("..")) {
            throw new S3Error(400, "InvalidBucketName", "The specified bucket is not valid: " + name);
        }
        synchronized (st) {
            Bucket b = st.buckets.get(name);
            if (b != null && !b.owner.equals(r.user.uid)) {
                throw new S3Error(409, "BucketAlreadyExists", "The requested bucket name is not available");
            }
            if (b == null) {
                st.buckets.put(name, new Bucket(name, r.user));
            }
        }
        r.out.put("Location", "/" + name);
        r.reply(200, null, null);
    }

    private void deleteBucket(Req r, String name) {
        synchronized (st) {
            Bucket b = st.bucket(name);
            if (!b.owner.equals(r.user.uid)) {
                throw new S3Error(403, "AccessDenied", "only the owner may delete a bucket");
            }
            if (!b.objects.isEmpty()) {
                throw new S3Error(409, "BucketNotEmpty", "The bucket you tried to delete is not empty");
            }
            st.buckets.remove(name);
        }
        r.reply(204, null, null);
    }

    private void getAcl(Req r, String name) {
        StringBuilder x = new StringBuilder("<AccessControlPolicy xmlns=\"" + ObsStandIn.S3NS + "\">");
        synchronized (st) {
            Bucket b = st.bucket(r, name, "READ_ACP");
            owner(x, "Owner", st.users.get(b.owner));
            x.append("<AccessControlList>");
            for (Grant g : b.acl) {
                x.append("<Grant><Grantee xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=\"");
                if (g.uri != null) {
                    ObsStandIn.el(x.append("Group\">"), "URI", g.uri);
                } else {
                    ObsStandIn.el(x.append("CanonicalUser\">"), "ID", g.id, "DisplayName", ObsStandIn.nz(g.name));
                }
                x.append("</Grantee>");
                ObsStandIn.el(x, "Permission", g.permission);
                x.append("</Grant>");
            }
        }
        r.xml(200, x.append("</AccessControlList></AccessControlPolicy>").toString());
    }

    /**
     * Only an XML body is read: Amazon S3 also takes a canned ACL in x-amz-acl or grants in
     * x-amz-grant-* headers, which this stub ignores, so such a request with an empty body fails
     * here as malformed XML.
     */
    private void putAcl(Req r, String name) {
        Document d = parseXml(r.body, "MalformedACLError");
        List<Grant> acl = new ArrayList<Grant>();
        NodeList grants = d.getElementsByTagName("Grant");
        for (int i = 0; i < grants.getLength(); i++) {
            Element g = (Element) grants.item(i);
            Grant n = new Grant();
            n.id = text(g, "ID");
            n.uri = text(g, "URI");
            n.name = text(g, "DisplayName");
            n.permission = text(g, "Permission");
            if (!PERMISSIONS.contains(n.permission) || (n.id == null && !GROUPS.contains(n.uri))) {
                throw new S3Error(400, "MalformedACLError", "bad grant: " + n.id + " " + n.permission);
            }
            acl.add(n);
        }
        synchronized (st) {
            Bucket b = st.bucket(r, name, "WRITE_ACP");
            for (Grant g : acl) {
                if (g.id != null && !st.users.containsKey(g.id)) {
                    throw new S3Error(400, "InvalidArgument", "no such user: " + g.id);
                }
            }
            b.acl = acl;
        }
        r.reply(200, null, null);
    }

    /**
     * Only the version 1 listing is built; list-type=2, which selects ListObjectsV2 in Amazon S3,
     * is ignored, so no KeyCount or continuation token is returned.
     */
    private void listObjects(Req r, String name) {
        String prefix = ObsStandIn.nz(r.param("prefix")), marker = ObsStandIn.nz(r.param("marker"));
        String delim = r.param("delimiter");
        int max = intParam(r, "max-keys", 1000, 0, 1000);
        StringBuilder contents = new StringBuilder();
        Set<String> prefixes = new LinkedHashSet<String>();
        boolean truncated = false;
        String last = null;
        int count = 0;
        synchronized (st) {
            Bucket b = st.bucket(r, name, "READ");
            User owner = st.users.get(b.owner);
            for (Map.Entry<String, Obj> e : b.objects.tailMap(marker, false).entrySet()) {
                String k = e.getKey();
                if (!k.startsWith(prefix)) {
                    continue;
                }
                String common = null;
                int at = delim == null || delim.isEmpty() ? -1 : k.indexOf(delim, prefix.length());
                if (at >= 0) {
                    common = k.substring(0, at + delim.length());
                    if (prefixes.contains(common) || common.compareTo(marker) <= 0) {
                        continue;
                    }
                }
                if (count == max) {
                    truncated = true;
                    break;
                }
                count++;
                if (common != null) {
                    prefixes.add(common);
                    last = common;
                    continue;
                }
                last = k;
                Obj o = e.getValue();
                contents.append("<Contents>");
                ObsStandIn.el(contents, "Key", k, "LastModified", ObsStandIn.isoDate(o.modified),
                        "ETag", "\"" + o.etag + "\"", "Size", o.data.length, "StorageClass", "STANDARD");
                owner(contents, "Owner", owner);
                contents.append("</Contents>");
            }
        }
        StringBuilder x = new StringBuilder("<ListBucketResult xmlns=\"" + ObsStandIn.S3NS + "\">");
        ObsStandIn.el(x, "Name", name, "Prefix", prefix, "Marker", marker, "MaxKeys", max);
        if (delim != null && !delim.isEmpty()) {
            ObsStandIn.el(x, "Delimiter", delim);
        }
        ObsStandIn.el(x, "IsTruncated", truncated);
        if (truncated) {
            // NextMarker is written whenever the listing is truncated, even without a delimiter,
            // where Amazon S3 leaves it out and clients page from the last Key.
            ObsStandIn.el(x, "NextMarker", last);
        }
        x.append(contents);
        for (String p : prefixes) {
            x.append("<CommonPrefixes>");
            ObsStandIn.el(x, "Prefix", p);
            x.append("</CommonPrefixes>");
        }
        r.xml(200, x.append("</ListBucketResult>").toString());
    }

    // ---- multipart uploads ----

    private void initiate(Req r, String bucket, String key) {
        String type = r.header("Content-Type");
        Upload u = new Upload("2~" + ObsStandIn.randomToken("0123456789abcdefghijklmnopqrstuvwxyz", 32), key,
                r.user.uid, type == null || type.isEmpty() ? "binary/octet-stream" : type, keptHeaders(r));
        synchronized (st) {
            Bucket b = st.bucket(r, bucket, "WRITE");
            b.uploads.put(u.id, u);
        }
        StringBuilder x = new StringBuilder("<InitiateMultipartUploadResult xmlns=\"" + ObsStandIn.S3NS + "\">");
        ObsStandIn.el(x, "Bucket", bucket, "Key", key, "UploadId", u.id);
        r.xml(200, x.append("</InitiateMultipartUploadResult>").toString());
    }

    private Upload upload(Bucket b, String key, String id) {
        Upload u = b.uploads.get(id);
        if (u == null || !u.key.equals(key)) {
            throw new S3Error(404, "NoSuchUpload", "The specified multipart upload does not exist: " + id);
        }
        return u;
    }

    private void uploadPart(Req r, String bucket, String key) {
        int n = intParam(r, "partNumber", -1, 1, Integer.MAX_VALUE);
        if (n > 10000) {
            throw new S3Error(400, "InvalidArgument", "partNumber must be between 1 and 10000");
        }
        checkMd5(r, r.body);
        Part p = new Part(r.body);
        synchronized (st) {
            Bucket b = st.bucket(r, bucket, "WRITE");
            upload(b, key, r.param("uploadId")).parts.put(n, p);
        }
        r.out.put("ETag", "\"" + p.etag + "\"");
        r.reply(200, null, null);
    }

    private void complete(Req r, String bucket, String key) {
        Document d = parseXml(r.body, "MalformedXML");
        NodeList parts = d.getElementsByTagName("Part");
        if (parts.getLength() == 0) {
            throw new S3Error(400, "MalformedXML", "CompleteMultipartUpload lists no parts");
        }
        Obj o;
        synchronized (st) {
            Bucket b = st.bucket(r, bucket, "WRITE");
            Upload u = upload(b, key, r.param("uploadId"));
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            ByteArrayOutputStream md5s = new ByteArrayOutputStream();
            int previous = 0;
            // Part sizes are not checked: Amazon S3 rejects with EntityTooSmall any part but the
            // last that is under 5 MiB, while here parts of any size, even empty ones, are joined.
            for (int i = 0; i < parts.getLength(); i++) {
                Element e = (Element) parts.item(i);
                int n;
                try {
                    n = Integer.parseInt(ObsStandIn.nz(text(e, "PartNumber")).trim());
                } catch (NumberFormatException ex) {
                    throw new S3Error(400, "MalformedXML", "bad PartNumber");
                }
                if (n <= previous) {
                    throw new S3Error(400, "InvalidPartOrder", "The list of parts was not in ascending order");
                }
                previous = n;
                Part p = u.parts.get(n);
                String etag = ObsStandIn.nz(text(e, "ETag")).trim().replace("\"", "");
                if (p == null || !p.etag.equalsIgnoreCase(etag)) {
                    throw new S3Error(400, "InvalidPart", "part " + n + " was not uploaded or its ETag does not match");
                }
                all.write(p.data, 0, p.data.length);
                byte[] m = ObsStandIn.md5(p.data);
                md5s.write(m, 0, m.length);
            }
            o = new Obj(all.toByteArray(), u.contentType);
            o.etag = ObsStandIn.md5Hex(md5s.toByteArray()) + "-" + parts.getLength(); // as S3 and RGW do
            o.headers.putAll(u.headers);
            b.objects.put(key, o);
            b.uploads.remove(u.id);
        }
        StringBuilder x = new StringBuilder("<CompleteMultipartUploadResult xmlns=\"" + ObsStandIn.S3NS + "\">");
        ObsStandIn.el(x, "Location", "http://" + ObsStandIn.nz(r.header("Host")) + "/" + bucket + "/" + key,
                "Bucket", bucket, "Key", key, "ETag", "\"" + o.etag + "\"");
        r.xml(200, x.append("</CompleteMultipartUploadResult>").toString());
    }

    /**
     * A delimiter parameter is ignored in this stub, so no CommonPrefixes are returned, unlike
     * Amazon S3.
     */
    private void listUploads(Req r, String bucket) {
        String prefix = ObsStandIn.nz(r.param("prefix"));
        String keyMarker = ObsStandIn.nz(r.param("key-marker")), idMarker = ObsStandIn.nz(r.param("upload-id-marker"));
        int max = intParam(r, "max-uploads", 1000, 0, 1000);
        List<Upload> all;
        StringBuilder ups = new StringBuilder();
        boolean truncated = false;
        Upload last = null;
        synchronized (st) {
            Bucket b = st.bucket(r, bucket, "READ");
            all = new ArrayList<Upload>(b.uploads.values());
            Collections.sort(all, new Comparator<Upload>() {
                public int compare(Upload a, Upload c) {
                    int k = a.key.compareTo(c.key);
                    return k != 0 ? k : a.id.compareTo(c.id);
                }
            });
            int count = 0;
            for (Upload u : all) {
                int k = u.key.compareTo(keyMarker);
                if (!u.key.startsWith(prefix) || k < 0 || (k == 0 && (idMarker.isEmpty() || u.id.compareTo(idMarker) <= 0))) {
                    continue;
                }
                if (count++ == max) {
                    truncated = true;
                    break;
                }
                last = u;
                ups.append("<Upload>");
                ObsStandIn.el(ups, "Key", u.key, "UploadId", u.id);
                owner(ups, "Initiator", st.users.get(u.initiator));
                owner(ups, "Owner", st.users.get(b.owner));
                ObsStandIn.el(ups, "StorageClass", "STANDARD", "Initiated", ObsStandIn.isoDate(u.initiated));
                ups.append("</Upload>");
            }
        }
        StringBuilder x = new StringBuilder("<ListMultipartUploadsResult xmlns=\"" + ObsStandIn.S3NS + "\">");
        ObsStandIn.el(x, "Bucket", bucket, "KeyMarker", keyMarker, "UploadIdMarker", idMarker,
                "NextKeyMarker", last == null ? "" : last.key, "NextUploadIdMarker", last == null ? "" : last.id,
                "Prefix", prefix, "MaxUploads", max, "IsTruncated", truncated);
        r.xml(200, x.append(ups).append("</ListMultipartUploadsResult>").toString());
    }

    private void listParts(Req r, String bucket, String key) {
        int max = intParam(r, "max-parts", 1000, 0, 1000);
        int marker = intParam(r, "part-number-marker", 0, 0, 10000);
        StringBuilder x = new StringBuilder("<ListPartsResult xmlns=\"" + ObsStandIn.S3NS + "\">");
        StringBuilder ps = new StringBuilder();
        boolean truncated = false;
        int next = marker;
        synchronized (st) {
            Bucket b = st.bucket(r, bucket, "READ");
            Upload u = upload(b, key, r.param("uploadId"));
            ObsStandIn.el(x, "Bucket", bucket, "Key", key, "UploadId", u.id);
            owner(x, "Initiator", st.users.get(u.initiator));
            owner(x, "Owner", st.users.get(b.owner));
            ObsStandIn.el(x, "StorageClass", "STANDARD");
            int count = 0;
            for (Map.Entry<Integer, Part> e : u.parts.tailMap(marker, false).entrySet()) {
                if (count++ == max) {
                    truncated = true;
                    break;
                }
                Part p = e.getValue();
                next = e.getKey();
                ps.append("<Part>");
                ObsStandIn.el(ps, "PartNumber", e.getKey(), "LastModified", ObsStandIn.isoDate(p.modified),
                        "ETag", "\"" + p.etag + "\"", "Size", p.data.length);
                ps.append("</Part>");
            }
        }
        ObsStandIn.el(x, "PartNumberMarker", marker, "NextPartNumberMarker", next, "MaxParts", max,
                "IsTruncated", truncated);
        r.xml(200, x.append(ps).append("</ListPartsResult>").toString());
    }

    // ---- helpers ----

    private static void owner(StringBuilder x, String element, User u) {
        x.append('<').append(element).append('>');
        ObsStandIn.el(x, "ID", u == null ? "" : u.uid, "DisplayName", u == null ? "" : u.name);
        x.append("</").append(element).append('>');
    }

    private static int intParam(Req r, String name, int dflt, int min, int cap) {
        String v = r.param(name);
        if (v == null || v.isEmpty()) {
            if (dflt < 0) {
                throw new S3Error(400, "InvalidArgument", name + " is required");
            }
            return dflt;
        }
        try {
            int n = Integer.parseInt(v.trim());
            if (n >= min) {
                return Math.min(n, cap);
            }
        } catch (NumberFormatException e) {
            // fall through
        }
        throw new S3Error(400, "InvalidArgument", "bad " + name + ": " + v);
    }

    static Document parseXml(byte[] body, String errorCode) {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return f.newDocumentBuilder().parse(new ByteArrayInputStream(body));
        } catch (Exception e) {
            throw new S3Error(400, errorCode, "The XML you provided was not well-formed: " + e.getMessage());
        }
    }

    static String text(Element parent, String tag) {
        NodeList l = parent.getElementsByTagName(tag);
        return l.getLength() == 0 ? null : l.item(0).getTextContent();
    }
}
