// Stand-in for the outside servers the app and SDK call: the sign-in/2FA service, the API-key
// licence server (which always refuses) and the analytics collector. Local only (127.0.0.1).
package com.ralleren.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * One server for every fixed host the code calls. It is the JVM's HTTP(S) proxy: it answers
 * CONNECT and then serves TLS itself with the build's stand-in certificate, or serves a plain-http
 * request with an absolute URI. Every answer is JSON, one request per connection.
 */
public class StandInServer {
    /** The keystore the build makes, relative to the project's root. */
    public static final String KEY_STORE = "target/standin/standin.p12";
    private static final char[] PASSWORD = "changeit".toCharArray();

    private final Map<String, String> users;
    private final String pendingToken;
    private final Path appsPermissionFile;
    private final Set<String> registeredEmails = ConcurrentHashMap.newKeySet();
    private final Map<String, String> pushTokens = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<String> analyticsEvents = new CopyOnWriteArrayList<>();
    private ServerSocket serverSocket;
    private SSLSocketFactory tlsFactory;

    /**
     * @param users              e-mail to PIN of the users the sign-in service knows
     * @param pendingToken       the one two-factor token that validates
     * @param appsPermissionFile JSON with version, user_apps and user_demo_conf
     */
    public StandInServer(Map<String, String> users, String pendingToken, Path appsPermissionFile) {
        this.users = users;
        this.pendingToken = pendingToken;
        this.appsPermissionFile = appsPermissionFile;
    }

    /** Loads the certificate and listens on an ephemeral port of 127.0.0.1. */
    public StandInServer start() throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(KEY_STORE))) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD);
        // Under Robolectric Conscrypt is the TLS provider; SSLContext.getDefault() is never called.
        Provider conscrypt = Security.getProvider("Conscrypt");
        SSLContext context = conscrypt != null ? SSLContext.getInstance("TLS", conscrypt) : SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        tlsFactory = context.getSocketFactory();

        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptConnections, "stand-in server");
        acceptor.setDaemon(true);
        acceptor.start();
        return this;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    /** E-mails posted to 2fa.example/signup. */
    public Set<String> registeredEmails() {
        return registeredEmails;
    }

    /** Device id to FCM token, as posted to 2fa.example/presignup. */
    public Map<String, String> pushTokens() {
        return pushTokens;
    }

    /** Every body posted to analytics.example/events, in order. */
    public List<String> analyticsEvents() {
        return analyticsEvents;
    }

    private void acceptConnections() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread connection = new Thread(() -> serve(socket), "stand-in connection");
                connection.setDaemon(true);
                connection.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket plain = socket) {
            String[] requestLine = readLine(plain.getInputStream()).split(" ");
            if (requestLine[0].equals("CONNECT")) {
                String host = requestLine[1].substring(0, requestLine[1].lastIndexOf(':'));
                readBody(plain.getInputStream());
                plain.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                plain.getOutputStream().flush();
                try (SSLSocket tls = (SSLSocket) tlsFactory.createSocket(plain, host, 443, true)) {
                    tls.setUseClientMode(false);
                    String target = readLine(tls.getInputStream()).split(" ")[1];
                    respond(tls, host + URI.create(target).getPath(), readBody(tls.getInputStream()));
                }
            } else {
                URI uri = URI.create(requestLine[1]);
                respond(plain, uri.getHost() + uri.getPath(), readBody(plain.getInputStream()));
            }
        } catch (IOException | RuntimeException e) {
            // The client sees the connection closed.
        }
    }

    private void respond(Socket socket, String where, String body) throws IOException {
        String json = answer(where, body);
        String status = json != null ? "200 OK" : "404 Not Found";
        byte[] content = (json != null ? json : reply(false, "Not found")).getBytes(StandardCharsets.UTF_8);
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: application/json\r\nContent-Length: " + content.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(content);
        out.flush();
    }

    /** The JSON answered at host + path, or null for a path no server has. */
    private String answer(String where, String body) throws IOException {
        if (where.equals("analytics.example/events")) {
            analyticsEvents.add(body);
            return reply(true, "Events stored");
        }
        JsonObject request = body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        String email = field(request, "user_email");
        switch (where) {
            case "2fa.example/presignup":
                pushTokens.put(field(request, "device_id"), field(request, "fcm_token"));
                return reply(true, "Device registered");
            case "2fa.example/signup":
                registeredEmails.add(email);
                return reply(true, "A verification e-mail was sent to " + email);
            case "2fa.auth-provider.example/signin":
            case "2fa.service.example/signin":
                boolean rightPin = email != null && users.containsKey(email)
                        && users.get(email).equals(field(request, "pin_code"));
                return reply(rightPin, rightPin ? "Signed in" : "Wrong e-mail or PIN code");
            case "2fa.auth-provider.example/resetpincode":
                return reply(true, "A PIN reset link was sent to " + email);
            case "auth.example/validatetoken":
                boolean pending = pendingToken != null && pendingToken.equals(field(request, "user_token"));
                return reply(pending, pending ? "Token validated" : "Invalid token");
            case "2fa.example/getappspermission":
                if (!users.containsKey(email) && !registeredEmails.contains(email)) {
                    return reply(false, "Unknown user");
                }
                JsonObject permissions = JsonParser.parseString(Files.readString(appsPermissionFile)).getAsJsonObject();
                permissions.addProperty("status", true);
                permissions.addProperty("is_version_changed",
                        permissions.get("version").getAsInt() > Integer.parseInt(field(request, "version")));
                return permissions.toString();
            case "api.example/apikeycheck":
                // A licence server: the stand-in never grants a key. The SDK reads "message".
                JsonObject refusal = new JsonObject();
                refusal.addProperty("status", false);
                refusal.addProperty("message", "Invalid API key");
                return refusal.toString();
            default:
                return null;
        }
    }

    private static String reply(boolean status, String message) {
        JsonObject json = new JsonObject();
        json.addProperty("status", status);
        json.addProperty("msg", message);
        return json.toString();
    }

    private static String field(JsonObject json, String name) {
        JsonElement value = json.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    /** Reads the headers and then Content-Length bytes of body (none without the header). */
    private static String readBody(InputStream in) throws IOException {
        int length = 0;
        for (String header = readLine(in); !header.isEmpty(); header = readLine(in)) {
            if (header.toLowerCase().startsWith("content-length:")) {
                length = Integer.parseInt(header.substring(15).trim());
            }
        }
        return new String(in.readNBytes(length), StandardCharsets.UTF_8);
    }

    /** One line without its CR LF, read byte by byte so nothing past it is consumed. */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new EOFException();
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }
}
