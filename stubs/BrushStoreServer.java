/*
 * Stand-in for the brush store server (not the real store): answers
 * GET /fa_request?lang=..&kind=brush&id=ID over HTTPS with one brush in the NativeLib stand-in's
 * MDB layout (stubs/files.c), its values made from the id, named kind_id.mdb; 404 otherwise.
 *   java stubs/BrushStoreServer.java [port 443] [key store brushstore.p12] [password changeit]
 * A missing key store is made with
 *   keytool -genkeypair -keystore brushstore.p12 -storetype PKCS12 -storepass changeit
 *     -alias brushstore -keyalg RSA -validity 3650 -dname CN=brushstore.example
 *     -ext SAN=dns:brushstore.example
 * and its certificate is written to the trust store <key store>.trust (PKCS12, same password)
 * for the client's -Djavax.net.ssl.trustStore.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BrushStoreServer {
    static final int[] MODES = { 0, 2, 1, 11, 12, 13 }; // pen, air, watercolour, mix, edge, edge 2

    public static void main(String[] a) throws Exception {
        int port = a.length > 0 ? Integer.parseInt(a[0]) : 443;
        String ks = a.length > 1 ? a[1] : "brushstore.p12";
        char[] pw = (a.length > 2 ? a[2] : "changeit").toCharArray();
        if (!new File(ks).exists() && new ProcessBuilder("keytool", "-genkeypair", "-keystore", ks,
                "-storetype", "PKCS12", "-storepass", new String(pw), "-alias", "brushstore",
                "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=brushstore.example",
                "-ext", "SAN=dns:brushstore.example").inheritIO().start().waitFor() != 0)
            throw new IOException("keytool failed");
        KeyStore k = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks)) {
            k.load(in, pw);
        }
        KeyStore t = KeyStore.getInstance("PKCS12");
        t.load(null, null);
        t.setCertificateEntry("brushstore", k.getCertificate(k.aliases().nextElement()));
        try (OutputStream out = new FileOutputStream(ks + ".trust")) {
            t.store(out, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(k, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.createContext("/", BrushStoreServer::handle);
        s.start();
        System.out.println("Brush store stand-in on port " + port + ", trust store " + ks + ".trust");
    }

    static void handle(HttpExchange x) throws IOException {
        Map<String, String> q = new HashMap<>();
        String query = x.getRequestURI().getQuery();
        if (query != null) for (String p : query.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) q.put(p.substring(0, i), p.substring(i + 1));
        }
        String kind = q.get("kind"), id = q.get("id");
        if (!x.getRequestMethod().equals("GET") || !x.getRequestURI().getPath().equals("/fa_request")
                || !"brush".equals(kind) || id == null || !id.matches("[0-9]{1,9}")) {
            x.sendResponseHeaders(404, -1);
            x.close();
            return;
        }
        byte[] body = brush(Integer.parseInt(id));
        x.getResponseHeaders().set("Content-Type", "application/octet-stream");
        x.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + kind + "_" + id + ".mdb\"");
        x.sendResponseHeaders(200, body.length);
        x.getResponseBody().write(body);
        x.close();
    }

    // MDB: magic, version, size, opacity, minR, 9 flags and modes, 10 options, two 256-byte names
    // (empty) and a 0 x 0 bitmap.
    static byte[] brush(int id) {
        ByteBuffer b = ByteBuffer.allocate(620).order(ByteOrder.LITTLE_ENDIAN);
        b.put("SMDB".getBytes()).putInt(1);
        b.putFloat(4 + id % 97).putFloat(0.3f + id % 8 / 10f).putFloat(id % 5 / 10f);
        for (int v : new int[] { 1, id % 2, id / 2 % 2, 1, 1, 1, MODES[id % MODES.length], 0, 0 }) b.putInt(v);
        for (int i = 0; i < 10; i++) b.putInt((id + 17 * i) % 101);
        return b.array();
    }
}
