// Stand-in for the app's servers: the config and package host, the iPC connector, the notifications web
// service and the stats service, in one HTTP server on 127.0.0.1. The app keeps its own URLs and reaches
// it through the http.proxyHost/http.proxyPort setting; it answers by the request's path alone. The same
// answers come over TLS from an HTTPS server, with a certificate made here for the host of
// MainActivity.CONFIGURL, reached through a tunnel that answers the https proxy's CONNECT:
//   /ws/download?<parameter>=<package URL>  the connector: the package URL's folder, zipped
//   /ws/notifications                        the web service: token=..., token=...&issueId=...
//   /ws/stats                                the stats service: records each message
//   anything else                            the content folder's file, or for X.zip the folder X zipped
// Every answer has a Content-Length and a Content-MD5 of its bytes; HEAD is answered without a body.
package com.solrenor.fim.stubs;

import com.solrenor.fim.MainActivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class AppServer {

    // What the server was asked ("GET /path?query", with " over TLS" after it when so), the device tokens
    // with the issues they follow, the stats
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    public final Map<String, Set<Integer>> tokens = Collections.synchronizedMap(new LinkedHashMap<>());
    public final List<String> stats = Collections.synchronizedList(new ArrayList<>());

    // Holds the certificate, and trusts it alone
    public static final SSLContext tls = tls(URI.create(MainActivity.CONFIGURL).getHost());

    private final File content;
    private final HttpServer server;
    private final HttpsServer secureServer;
    private final ServerSocket tunnel;

    public AppServer(File content) throws IOException {
        this.content = content;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        secureServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        secureServer.setHttpsConfigurator(new HttpsConfigurator(tls));
        secureServer.createContext("/", this::handle);
        secureServer.start();
        tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (!tunnel.isClosed()) {
                try {
                    Socket client = tunnel.accept();
                    daemon(() -> connect(client));
                } catch (IOException e) {
                    // closed
                }
            }
        });
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public int tunnelPort() {
        return tunnel.getLocalPort();
    }

    public void stop() {
        server.stop(0);
        secureServer.stop(0);
        try {
            tunnel.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private static void daemon(Runnable work) {
        Thread thread = new Thread(work);
        thread.setDaemon(true);
        thread.start();
    }

    // A key pair and a certificate for the host, made by the JDK's keytool
    private static SSLContext tls(String host) {
        try {
            File store = File.createTempFile("appserver", ".p12");
            store.delete();
            store.deleteOnExit();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keystore", store.getPath(), "-storepass", "appserver", "-alias", "server", "-keyalg", "EC",
                    "-dname", "CN=" + host, "-ext", "SAN=dns:" + host).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (keytool.waitFor() != 0)
                throw new IOException("keytool failed");
            KeyStore keys = KeyStore.getInstance(store, "appserver".toCharArray());
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            keyManagers.init(keys, "appserver".toCharArray());
            TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
            trustManagers.init(keys);
            SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
            context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
            return context;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // Answers a CONNECT, whatever host it names, with a byte tunnel to the HTTPS server
    private void connect(Socket client) {
        try (client; Socket upstream = new Socket(InetAddress.getLoopbackAddress(), secureServer.getAddress().getPort())) {
            InputStream in = client.getInputStream();
            for (int last = 0; last != 0x0d0a0d0a; ) {
                int c = in.read();
                if (c < 0)
                    return;
                last = last << 8 | c;
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            daemon(() -> {
                try {
                    in.transferTo(upstream.getOutputStream());
                } catch (IOException e) {
                    // closed
                }
            });
            upstream.getInputStream().transferTo(client.getOutputStream());
        } catch (IOException e) {
            // closed
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        String request = exchange.getRequestMethod() + " " + path + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery())
                + (exchange instanceof HttpsExchange ? " over TLS" : "");
        requests.add(request);
        System.out.println("server: " + request);

        byte[] body;
        switch (path) {
            case "/ws/download": {
                Map<String, String> query = form(uri.getRawQuery());
                body = query.isEmpty() ? null : file(URI.create(query.values().iterator().next()).getPath() + ".zip");
                break;
            }
            case "/ws/notifications": {
                Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                Set<Integer> issues = tokens.computeIfAbsent(form.get("token"), token -> new TreeSet<>());
                if (form.containsKey("issueId"))
                    issues.add(Integer.valueOf(form.get("issueId")));
                System.out.println("server: web service: token " + form.get("token") + " follows issues " + issues);
                body = "OK".getBytes(StandardCharsets.UTF_8);
                break;
            }
            case "/ws/stats": {
                String message = URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), StandardCharsets.UTF_8);
                stats.add(message);
                System.out.println("server: stats: " + message);
                body = "OK".getBytes(StandardCharsets.UTF_8);
                break;
            }
            default:
                body = file(path);
        }

        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        try {
            exchange.getResponseHeaders().set("Content-MD5", Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(body)));
        } catch (Exception e) {
            throw new IOException(e);
        }
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(200, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        }
        exchange.close();
    }

    private static Map<String, String> form(String text) {
        Map<String, String> values = new LinkedHashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                String[] parts = pair.split("=", 2);
                values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    // The content folder's file at this path; for X.zip with no such file, the folder X zipped; else null
    private byte[] file(String path) throws IOException {
        File file = new File(content, path);
        if (file.isFile())
            return Files.readAllBytes(file.toPath());
        File folder = new File(content, path.replaceAll("\\.zip$", ""));
        if (!path.endsWith(".zip") || !folder.isDirectory())
            return null;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip(zip, folder, "");
        }
        return bytes.toByteArray();
    }

    private static void zip(ZipOutputStream zip, File folder, String prefix) throws IOException {
        File[] children = folder.listFiles();
        Arrays.sort(children);
        for (File child : children) {
            ZipEntry entry = new ZipEntry(prefix + child.getName() + (child.isDirectory() ? "/" : ""));
            entry.setTime(child.lastModified());
            zip.putNextEntry(entry);
            if (child.isFile())
                zip.write(Files.readAllBytes(child.toPath()));
            zip.closeEntry();
            if (child.isDirectory())
                zip(zip, child, entry.getName());
        }
    }
}
