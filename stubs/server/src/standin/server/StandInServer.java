// Stand-in for the fleet-tracking backend and the outside services the app calls: one HTTPS server on
// 127.0.0.1:443 for every hostname (the /GPS/ servlets, WebService.svc, the Google web APIs) and an FTP
// server on 127.0.0.1:9410. Run: StandInServer <keystore.jks> <storepass> <data.json>
package standin.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public class StandInServer implements HttpHandler {
    private static final String XML = "text/xml;charset=UTF-8", JSON = "application/json;charset=UTF-8", TEXT = "text/plain;charset=UTF-8";

    private final Fleet fleet;
    private final Library library;
    private final Google google;
    private final Map<String, Fleet.User> sessions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    StandInServer(Fleet fleet) {
        this.fleet = fleet;
        this.library = new Library(fleet);
        this.google = new Google(fleet);
    }

    public static void main(String[] args) throws Exception {
        char[] pass = args[1].toCharArray();
        KeyStore keys = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(args[0])) {
            keys.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", new StandInServer(new Fleet(Paths.get(args[2]))));
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
        startFtp();
        System.out.println("stand-in backend ready");
    }

    private static void startFtp() throws Exception {
        Path home = Files.createTempDirectory("standin-ftp");
        Files.createDirectory(home.resolve("uploads"));
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(9410);
        DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
        data.setPassivePorts("9411-9420");
        data.setPassiveAddress("127.0.0.1");
        data.setPassiveExternalAddress("127.0.0.1");
        listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        BaseUser user = new BaseUser();
        user.setName("FTP_USER");
        user.setPassword("FTP_PASSWORD");
        user.setHomeDirectory(home.toString());
        user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        users.save(user);
        FtpServerFactory factory = new FtpServerFactory();
        factory.addListener("default", listener.createListener());
        factory.setUserManager(users);
        factory.createServer().start();
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, List<String>> q = params(ex);
            String path = ex.getRequestURI().getPath();
            Fleet.User u = sessionUser(ex);
            if (path.equals("/GPS/MobileLoginServlet")) {
                send(ex, 200, XML, login(ex, q));
            } else if (path.startsWith("/maps/api/")) {
                // No API key is checked on these paths, unlike Google, which answers
                // REQUEST_DENIED without a valid key.
                json(ex, google.answer(path, q));
            } else if (path.startsWith("/WebService.svc/web/")) {
                Fleet.User byPassword = fleet.user(get(q, "Username"));
                if (byPassword != null && byPassword.password.equals(get(q, "Password"))) u = byPassword;
                if (u == null) send(ex, 401, JSON, "{\"result\":false}");
                else json(ex, library.webService(path.substring("/WebService.svc/web/".length()), u, q));
            } else if (path.equals("/GPS/RouteServlet")) {
                if (u == null) send(ex, 401, JSON, "{\"result\":false}");
                else json(ex, library.routeServlet(u, q));
            } else {
                String xml = path.startsWith("/GPS/") ? fleet.answer(path.substring(5), u, q) : null;
                if (xml == null) send(ex, 404, TEXT, "not found");
                else send(ex, 200, XML, xml);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, TEXT, String.valueOf(e));
        }
    }

    /** Every reply carries a new session cookie; it becomes valid only when the user, password and device are accepted. */
    private String login(HttpExchange ex, Map<String, List<String>> q) {
        String token = new BigInteger(130, random).toString(32);
        ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + token + "; Path=/; HttpOnly");
        Fleet.User u = fleet.user(get(q, "username"));
        boolean password = u != null && u.password.equals(get(q, "password"));
        boolean device = !password || u.anyDevice || u.devices.contains(get(q, "udid"));
        if (password && device) sessions.put(token, u);
        return "<login><status session=\"" + (password && device) + "\" device=\"" + device + "\"/></login>";
    }

    private Fleet.User sessionUser(HttpExchange ex) {
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        if (headers == null) return null;
        for (String header : headers) {
            for (String cookie : header.split(";")) {
                Fleet.User u = cookie.trim().startsWith("JSESSIONID=") ? sessions.get(cookie.trim().substring(11)) : null;
                if (u != null) return u;
            }
        }
        return null;
    }

    private void json(HttpExchange ex, Object reply) throws IOException {
        if (reply == null) send(ex, 404, TEXT, "not found");
        else send(ex, 200, JSON, gson.toJson(reply));
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The query's and a form body's parameters. */
    private static Map<String, List<String>> params(HttpExchange ex) throws IOException {
        Map<String, List<String>> q = new HashMap<>();
        parse(ex.getRequestURI().getRawQuery(), q);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) parse(body.toString("UTF-8"), q);
        return q;
    }

    private static void parse(String s, Map<String, List<String>> q) throws IOException {
        if (s == null) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            q.computeIfAbsent(key, k -> new ArrayList<>()).add(eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    static String get(Map<String, List<String>> q, String name) {
        List<String> values = q.get(name);
        return values == null ? null : values.get(0);
    }
}
