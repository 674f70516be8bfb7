// Stand-in for the Ping An OBS / RGW service, for tests and the example; not the real service.
// This file: the RGW admin API (/admin/user, /admin/bucket) and the Ping An extensions -
// compression, image processing (javax.imageio), media (no real transcoder: converted objects are
// copies of their source) and the virus scan (MVS).
package obsstub;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import obsstub.ObsStandIn.Bucket;
import obsstub.ObsStandIn.Obj;
import obsstub.ObsStandIn.S3Error;
import obsstub.ObsStandIn.User;

final class Extras {
    static {
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
    }

    // the EICAR anti-virus test string, kept in two halves so this file is not itself flagged
    private static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$" + "EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";
    // op prefixes accepted by Pfop.parseOps
    private static final List<String> OP_PREFIXES =
            Arrays.asList("vframe/", "avthumb/", "convert/", "compress/", "thumb/", "imageslim");
    private static final String KEY_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final String SECRET_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private final ObsStandIn st;

    Extras(ObsStandIn st) {
        this.st = st;
    }

    // ---- admin API (admin user only, JSON) ----

    void admin(Req r, String what) {
        // Only the single admin uid passes here. RGW itself authorizes its admin API by the
        // caller's caps, such as users or buckets; this stub does not check caps, and userJson
        // always reports them as empty.
        if (!r.user.uid.equals(st.adminUid)) {
            throw new S3Error(403, "AccessDenied", "the admin API is for the admin user only");
        }
        if (what.equals("user") && r.method.equals("GET")) {
            User u;
            synchronized (st) {
                u = st.users.get(required(r, "uid"));
            }
            if (u == null) {
                throw new S3Error(404, "NoSuchUser", "no such user: " + r.param("uid"));
            }
            r.json(200, userJson(u));
        } else if (what.equals("user") && r.method.equals("PUT")) {
            String uid = required(r, "uid"), name = required(r, "display-name");
            String access = ObsStandIn.nz(r.param("access-key")), secret = ObsStandIn.nz(r.param("secret-key"));
            User u;
            synchronized (st) {
                if (st.users.containsKey(uid)) {
                    throw new S3Error(409, "UserAlreadyExists", "user exists: " + uid);
                }
                if (st.usersByKey.containsKey(access)) {
                    throw new S3Error(409, "KeyExists", "access key in use: " + access);
                }
                while (access.isEmpty() || st.usersByKey.containsKey(access)) {
                    access = ObsStandIn.randomToken(KEY_CHARS, 20);
                }
                if (secret.isEmpty()) {
                    secret = ObsStandIn.randomToken(SECRET_CHARS, 40);
                }
                st.addUser(uid, name, access, secret);
                u = st.users.get(uid);
            }
            r.json(200, userJson(u));
        } else if (what.equals("bucket") && r.method.equals("GET")) {
            // A bucket name is required here, while RGW's GET /admin/bucket without one lists
            // bucket names instead of failing with 400.
            String name = required(r, "bucket");
            Map<String, Object> info;
            synchronized (st) {
                Bucket b = st.buckets.get(name);
                if (b == null) {
                    throw new S3Error(404, "NoSuchBucket", "no such bucket: " + name);
                }
                long size = 0;
                for (Obj o : b.objects.values()) {
                    size += o.data.length;
                }
                Map<String, Object> usage = ObsStandIn.map();
                if (!b.objects.isEmpty()) {
                    usage.put("rgw.main", ObsStandIn.map("size", size, "size_actual", size, "size_kb", (size + 1023) / 1024,
                            "size_kb_actual", (size + 1023) / 1024, "num_objects", b.objects.size()));
                }
                info = ObsStandIn.map("bucket", b.name, "id", b.name, "owner", b.owner,
                        "creation_time", ObsStandIn.isoDate(b.created), "usage", usage);
            }
            r.json(200, info);
        } else {
            throw new S3Error(405, "MethodNotAllowed", r.method + " /admin/" + what + " is not served");
        }
    }

    private static Map<String, Object> userJson(User u) {
        return ObsStandIn.map("user_id", u.uid, "display_name", u.name, "email", "", "suspended", 0, "max_buckets", 1000,
                "keys", Collections.singletonList(ObsStandIn.map("user", u.uid, "access_key", u.access, "secret_key", u.secret)),
                "swift_keys", new ArrayList<Object>(), "caps", new ArrayList<Object>());
    }

    // ---- compression ----

    void compressUpload(Req r, String bucket, String key, String mode) throws IOException {
        Obj o = st.s3.newObject(r, r.body);
        o.data = compress(mode, r.body, key.substring(key.lastIndexOf('/') + 1));
        o.compressMode = mode; // the ETag stays the MD5 of the original bytes
        synchronized (st) {
            Bucket b = st.bucket(r, bucket, "WRITE");
            b.objects.put(key, o);
        }
        r.out.put("ETag", "\"" + o.etag + "\"");
        r.reply(200, null, null);
    }

    void uncompressDownload(Req r, String bucket, String key) throws IOException {
        Obj o = st.s3.readable(r, bucket, key);
        st.s3.sendObject(r, o, o.compressMode == null ? o.data : uncompress(o.compressMode, o.data));
    }

    // GZP: gzip; ZIP: one zip entry; MS, ML, LZ4, LZO: raw deflate (fast, or best for ML)
    static byte[] compress(String mode, byte[] plain, String entryName) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        Deflater deflater = null;
        OutputStream z;
        if (mode.equals("GZP")) {
            z = new GZIPOutputStream(b);
        } else if (mode.equals("ZIP")) {
            ZipOutputStream zip = new ZipOutputStream(b);
            zip.putNextEntry(new ZipEntry(entryName));
            z = zip;
        } else if (Arrays.asList("MS", "ML", "LZ4", "LZO").contains(mode)) {
            // MS, LZ4 and LZO all produce raw deflate here, not the LZ4 or LZO formats, so these
            // bytes round-trip only through uncompress below and not through real LZ4 or LZO
            // decoders.
            deflater = new Deflater(mode.equals("ML") ? Deflater.BEST_COMPRESSION : Deflater.BEST_SPEED, true);
            z = new DeflaterOutputStream(b, deflater);
        } else {
            throw new S3Error(400, "InvalidArgument", "unknown compress mode: " + mode);
        }
        z.write(plain);
        z.close();
        if (deflater != null) {
            deflater.end();
        }
        return b.toByteArray();
    }

    static byte[] uncompress(String mode, byte[] data) throws IOException {
        InputStream in = new ByteArrayInputStream(data);
        if (mode.equals("GZP")) {
            in = new GZIPInputStream(in);
        } else if (mode.equals("ZIP")) {
            ZipInputStream zip = new ZipInputStream(in);
            if (zip.getNextEntry() == null) {
                throw new IOException("empty zip");
            }
            in = zip;
        } else {
            in = new InflaterInputStream(in, new Inflater(true));
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            b.write(buf, 0, n);
        }
        in.close();
        return b.toByteArray();
    }

    // ---- images ----

    // imageView/{mode}[/w/{w}][/h/{h}][/format/{fmt}]: fit into w x h keeping the aspect;
    // mode 1 fills w x h and crops the middle.
    void imageView(Req r, String bucket, String key, String ops) throws IOException {
        Obj o = st.s3.readable(r, bucket, key);
        String[] t = ops.split("/");
        int mode = number(t[0], "mode", 0);
        if (mode > 5 || (t.length - 1) % 2 != 0) {
            throw new S3Error(400, "InvalidArgument", "bad imageView ops: " + ops);
        }
        int w = 0, h = 0;
        String format = null;
        for (int i = 1; i + 1 < t.length; i += 2) {
            if (t[i].equals("w")) {
                w = number(t[i + 1], "w", 1);
            } else if (t[i].equals("h")) {
                h = number(t[i + 1], "h", 1);
            } else if (t[i].equals("format")) {
                format = t[i + 1].toLowerCase(Locale.ROOT);
            }
        }
        String[] found = new String[1];
        BufferedImage src = decode(o.data, found);
        format = format == null ? found[0] : format;
        int sw = src.getWidth(), sh = src.getHeight();
        BufferedImage out;
        if (mode == 1 && (w > 0 || h > 0)) {
            int tw = w > 0 ? w : h, th = h > 0 ? h : w;
            double s = Math.max((double) tw / sw, (double) th / sh);
            int cw = Math.max(1, (int) Math.round(sw * s)), ch = Math.max(1, (int) Math.round(sh * s));
            out = render(src, tw, th, (tw - cw) / 2, (th - ch) / 2, cw, ch, format);
        } else {
            double s = 1;
            if (w > 0 && h > 0) {
                s = Math.min((double) w / sw, (double) h / sh);
            } else if (w > 0) {
                s = (double) w / sw;
            } else if (h > 0) {
                s = (double) h / sh;
            }
            int cw = Math.max(1, (int) Math.round(sw * s)), ch = Math.max(1, (int) Math.round(sh * s));
            out = render(src, cw, ch, 0, 0, cw, ch, format);
        }
        sendImage(r, o, out, format);
    }

    // cut/{w}/{h}: the top-left w x h of the image
    void cut(Req r, String bucket, String key, int w, int h) throws IOException {
        Obj o = st.s3.readable(r, bucket, key);
        if (w <= 0 || h <= 0) {
            throw new S3Error(400, "InvalidArgument", "cut needs a width and a height above 0");
        }
        String[] format = new String[1];
        BufferedImage src = decode(o.data, format);
        int cw = Math.min(w, src.getWidth()), ch = Math.min(h, src.getHeight());
        sendImage(r, o, render(src, cw, ch, 0, 0, src.getWidth(), src.getHeight(), format[0]), format[0]);
    }

    void imageInfo(Req r, String rest) {
        String[] bk = bucketAndKey(rest);
        Obj o = st.s3.readable(r, bk[0], bk[1]);
        String[] format = new String[1];
        BufferedImage img = decode(o.data, format);
        r.json(200, ObsStandIn.map("width", img.getWidth(), "height", img.getHeight(), "format", format[0], "size", o.data.length));
    }

    // the image and its format name (png, jpeg, gif, bmp); 400 when the object is not an image
    private static BufferedImage decode(byte[] data, String[] format) {
        try {
            ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data));
            Iterator<ImageReader> it = ImageIO.getImageReaders(in);
            if (it.hasNext()) {
                ImageReader reader = it.next();
                reader.setInput(in);
                format[0] = reader.getFormatName().toLowerCase(Locale.ROOT);
                BufferedImage img = reader.read(0);
                reader.dispose();
                in.close();
                return img;
            }
        } catch (Exception e) {
            // not an image
        }
        throw new S3Error(400, "InvalidImage", "the object is not an image");
    }

    // Draws src at (x, y, w, h) on a new cw x ch canvas (white under formats without alpha).
    private static BufferedImage render(BufferedImage src, int cw, int ch, int x, int y, int w, int h, String format) {
        boolean alpha = format.equals("png") || format.equals("gif");
        BufferedImage out = new BufferedImage(cw, ch, alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        if (!alpha) {
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, cw, ch);
        }
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, x, y, w, h, null);
        g.dispose();
        return out;
    }

    private void sendImage(Req r, Obj o, BufferedImage img, String format) throws IOException {
        String f = format.equals("jpg") ? "jpeg" : format;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        if (!ImageIO.getImageWritersByFormatName(f).hasNext() || !ImageIO.write(img, f, b)) {
            throw new S3Error(400, "InvalidArgument", "unsupported image format: " + format);
        }
        byte[] bytes = b.toByteArray();
        r.out.put("Content-Type", "image/" + f);
        r.out.put("ETag", "\"" + ObsStandIn.md5Hex(bytes) + "\"");
        r.out.put("Last-Modified", ObsStandIn.httpDate(o.modified));
        r.reply(200, null, bytes);
    }

    // ---- media (a plain stand-in: no transcoder, converted objects are copies of the source) ----

    void pfop(Req r) {
        if (r.method.equals("GET")) {
            pfopGet(r);
        } else if (r.method.equals("POST")) {
            pfopPost(r);
        } else {
            throw new S3Error(405, "MethodNotAllowed", r.method + " /pfop is not served");
        }
    }

    // GET /pfop: with transedObjectKey the converted copy is stored and returned, else (a frame) the source.
    private void pfopGet(Req r) {
        String bucket = required(r, "bucket"), ori = required(r, "oriObjectKey");
        required(r, "fops");
        String trans = r.param("transedObjectKey");
        Obj result;
        synchronized (st) {
            Bucket b = st.bucket(r, bucket, "READ");
            result = st.object(b, ori);
            if (trans != null && !trans.isEmpty()) {
                st.need(r, b, "WRITE");
                result = result.copy();
                b.objects.put(trans, result);
                b.converted.put(trans, ori);
            }
        }
        st.s3.sendObject(r, result, null);
    }

    // POST /pfop (form): ops checked as Pfop.parseOps does, each saveas target gets a copy of the source.
    private void pfopPost(Req r) {
        String type = required(r, "sourceType");
        if (!type.equals("image") && !type.equals("media")) {
            throw new S3Error(400, "InvalidArgument", "invalid source type: " + type);
        }
        String bucket = required(r, "bucket"), key = required(r, "key");
        List<String[]> ops = parseOps(required(r, "fops"));
        if (ops.isEmpty()) {
            throw new S3Error(400, "InvalidArgument", "request has no op");
        }
        boolean force = "1".equals(r.param("force"));
        String id = "z0." + ObsStandIn.randomToken("0123456789abcdef", 24);
        String done = "The fop was completed successfully";
        List<Object> items = new ArrayList<Object>();
        synchronized (st) {
            Bucket b = st.bucket(r, bucket, "READ");
            Obj src = st.object(b, key);
            for (String[] op : ops) {
                if (op[1] != null) {
                    st.need(r, st.bucket(op[1]), "WRITE");
                }
            }
            for (String[] op : ops) {
                String desc = done;
                if (op[1] != null) {
                    Bucket target = st.bucket(op[1]);
                    if (force || !target.objects.containsKey(op[2])) {
                        target.objects.put(op[2], src.copy());
                        target.converted.put(op[2], key);
                    } else {
                        desc = "The target exists and force is off: kept";
                    }
                }
                items.add(ObsStandIn.map("cmd", op[0], "code", 0, "desc", desc, "bucket", op[1], "key", op[2]));
            }
            st.jobs.put(id, ObsStandIn.map("id", id, "code", 0, "desc", done, "inputBucket", bucket, "inputKey", key,
                    "sourceType", type, "notifyURL", ObsStandIn.nz(r.param("notifyURL")), "items", items));
        }
        r.reply(200, "text/plain", id.getBytes(Req.UTF8));
    }

    static List<String[]> parseOps(String fops) {
        List<String[]> ops = new ArrayList<String[]>();
        for (String op : fops.split("\\|")) {
            if (op.length() <= 0) {
                continue;
            }
            String[] pair = op.split(";");
            if (pair.length <= 0 || pair.length > 2 || !validPrefix(pair[0])) {
                throw new S3Error(400, "InvalidArgument", "invalid op: " + op);
            }
            if (pair.length == 1) {
                ops.add(new String[] {pair[0], null, null});
                continue;
            }
            if (!pair[1].startsWith("saveas/") || pair[1].length() <= "saveas/".length()) {
                throw new S3Error(400, "InvalidArgument", "invalid op saveas: " + op);
            }
            String[] bk;
            try {
                String enc = pair[1].substring("saveas/".length()).replace('-', '+').replace('_', '/');
                bk = new String(Base64.getMimeDecoder().decode(enc), Req.UTF8).split("\\:");
            } catch (IllegalArgumentException e) {
                bk = new String[0];
            }
            if (bk.length != 2 || bk[0].isEmpty() || bk[1].isEmpty()) {
                throw new S3Error(400, "InvalidArgument", "invalid op saveas: " + op);
            }
            ops.add(new String[] {pair[0], bk[0], bk[1]});
        }
        return ops;
    }

    private static boolean validPrefix(String op) {
        for (String p : OP_PREFIXES) {
            if (op.startsWith(p)) {
                return true;
            }
        }
        return false;
    }

    void pfopRecord(Req r) {
        String id = required(r, "persistentId");
        Map<String, Object> job;
        synchronized (st) {
            job = st.jobs.get(id);
        }
        if (job == null) {
            throw new S3Error(404, "NoSuchKey", "no such persistentId: " + id);
        }
        r.json(200, job);
    }

    void avinfo(Req r, String rest) {
        String[] bk = bucketAndKey(rest);
        Obj o = st.s3.readable(r, bk[0], bk[1]);
        r.json(200, ObsStandIn.map("format", ObsStandIn.map("filename", bk[1], "size", o.data.length,
                "format_name", mediaFormat(o.data, bk[1]))));
    }

    // format name from the leading bytes (as ffprobe names them), else from the key's extension
    private static String mediaFormat(byte[] d, String key) {
        String head = new String(d, 0, Math.min(d.length, 12), Req.ISO);
        if (head.startsWith("ftyp", 4)) {
            return "mov,mp4,m4a,3gp,3g2,mj2";
        } else if (head.startsWith("ID3")) {
            return "mp3";
        } else if (head.startsWith("RIFF") && head.startsWith("WAVE", 8)) {
            return "wav";
        } else if (head.startsWith("FLV")) {
            return "flv";
        }
        int dot = key.lastIndexOf('.');
        return dot >= 0 && dot < key.length() - 1 ? key.substring(dot + 1).toLowerCase(Locale.ROOT) : "unknown";
    }

    void deleteByCK(Req r) {
        if (!r.method.equals("DELETE")) {
            throw new S3Error(405, "MethodNotAllowed", r.method + " /deleteByCK is not served");
        }
        String bucket = required(r, "bucket"), ck = required(r, "convertedKey");
        String fail = null;
        synchronized (st) {
            Bucket b = st.buckets.get(bucket);
            if (b == null) {
                fail = "no such bucket: " + bucket;
            } else {
                st.need(r, b, "WRITE");
                if (b.converted.containsKey(ck) && b.objects.containsKey(ck)) {
                    b.objects.remove(ck);
                    b.converted.remove(ck);
                } else {
                    fail = "no converted object under key: " + ck;
                }
            }
        }
        r.json(200, fail == null ? ObsStandIn.map("status", "SUCCESS") : ObsStandIn.map("status", "FAIL", "message", fail));
    }

    void queryByCKs(Req r) {
        String bucket = required(r, "bucket");
        String keys = r.param("convertedKeys") != null ? r.param("convertedKeys") : required(r, "convertedKey");
        List<Object> found = new ArrayList<Object>();
        synchronized (st) {
            Bucket b = st.buckets.get(bucket);
            if (b == null) {
                r.json(200, ObsStandIn.map("status", "FAIL", "message", "no such bucket: " + bucket));
                return;
            }
            st.need(r, b, "READ");
            for (String k : keys.split(",")) {
                k = k.trim();
                if (k.isEmpty()) {
                    continue;
                }
                Obj o = b.converted.containsKey(k) ? b.objects.get(k) : null;
                found.add(ObsStandIn.map("convertedKey", k, "exists", o != null, "size", o == null ? 0 : o.data.length));
            }
        }
        r.json(200, ObsStandIn.map("status", "SUCCESS", "responseData", found));
    }

    // ---- virus scan (MVS) ----

    void virusScan(Req r) {
        if (!r.method.equals("PUT") && !r.method.equals("POST")) {
            throw new S3Error(405, "MethodNotAllowed", r.method + " /uploadForObs is not served");
        }
        Map<String, Object> answer;
        if (!st.scanUser.equals(r.header("vUser")) || !st.scanPassword.equals(r.header("password"))) {
            answer = ObsStandIn.map("status", "FAIL",
                    "responseData", ObsStandIn.map("statuscode", "403", "message", "invalid vUser or password"));
        } else if (new String(r.body, Req.ISO).contains(EICAR)) {
            answer = ObsStandIn.map("status", "FAIL",
                    "responseData", ObsStandIn.map("statuscode", "406", "message", "virus found: Eicar-Test-Signature"));
        } else {
            SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("GMT"));
            answer = ObsStandIn.map("status", "SUCCESS",
                    "responseData", ObsStandIn.map("eTag", ObsStandIn.md5Hex(r.body), "Date", f.format(new Date())));
        }
        r.json(200, answer);
    }

    // ---- helpers ----

    private static String required(Req r, String name) {
        String v = r.param(name);
        if (v == null || v.isEmpty()) {
            throw new S3Error(400, "InvalidArgument", name + " is required");
        }
        return v;
    }

    private static int number(String s, String what, int min) {
        try {
            int n = Integer.parseInt(s);
            if (n >= min) {
                return n;
            }
        } catch (NumberFormatException e) {
            // fall through
        }
        throw new S3Error(400, "InvalidArgument", "bad " + what + ": " + s);
    }

    // "<bucket>/<encoded key>" of /avinfo and /imageInfo
    private static String[] bucketAndKey(String rest) {
        int i = rest.indexOf('/');
        if (i <= 0 || i == rest.length() - 1) {
            throw new S3Error(400, "InvalidArgument", "expected /<bucket>/<key>");
        }
        return new String[] {Req.pathDecode(rest.substring(0, i)), Req.pathDecode(rest.substring(i + 1))};
    }
}
