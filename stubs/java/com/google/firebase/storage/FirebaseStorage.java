// Stand-in for Firebase Storage: files kept under java.io.tmpdir/storage-stub, served over HTTP on 127.0.0.1.
package com.google.firebase.storage;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Files live in a temp folder and are served by one loopback HTTP server per JVM, found through a
 * system property; unlike Firebase, any stored path is readable without its token and nothing
 * leaves the machine.
 */
public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();
    static final File FOLDER = new File(System.getProperty("java.io.tmpdir"), "storage-stub");
    static final String PREFIX = "/v0/b/stub/o/";
    // Robolectric loads this class once per sandbox: the one server of the JVM is found by its port.
    private static final String PORT_PROPERTY = "storage.stub.port";

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference(String path) {
        return new StorageReference(path.replaceAll("^/+|/+$", ""));
    }

    /** The address of this JVM's file server, started on first use. */
    static String baseUrl() throws IOException {
        synchronized (System.getProperties()) {
            String port = System.getProperty(PORT_PROPERTY);
            if (port == null) {
                HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
                server.createContext("/", new HttpHandler() {
                    @Override
                    public void handle(HttpExchange exchange) throws IOException {
                        String path = exchange.getRequestURI().getPath();
                        File file = path.startsWith(PREFIX) ? new File(FOLDER, path.substring(PREFIX.length())) : null;
                        if (file == null || path.contains("..") || !file.isFile()) {
                            exchange.sendResponseHeaders(404, -1);
                        } else {
                            byte[] bytes = Files.readAllBytes(file.toPath());
                            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                            exchange.sendResponseHeaders(200, bytes.length);
                            try (OutputStream out = exchange.getResponseBody()) {
                                out.write(bytes);
                            }
                        }
                        exchange.close();
                    }
                });
                server.start();
                port = String.valueOf(server.getAddress().getPort());
                System.setProperty(PORT_PROPERTY, port);
            }
            return "http://127.0.0.1:" + port + PREFIX;
        }
    }
}
