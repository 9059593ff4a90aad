// Stand-in for the social site's server, which can't be had here. A small HTTP server on 127.0.0.1 that the
// emulator's JVM uses as its HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so it is asked the
// site's own URLs. Users, friendships and messages live in memory, seeded from stubs/site.txt.
// Start: java stubs/SiteStub.java [port, default 8080] [data file, default stubs/site.txt]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SiteStub implements HttpHandler {
    static final Charset CP1251 = Charset.forName("windows-1251");

    public static class Message {
        public final int id;
        public final String from, to, date, subject, text;
        public boolean read;

        Message(int id, String from, String to, boolean read, String date, String subject, String text) {
            this.id = id;
            this.from = from;
            this.to = to;
            this.read = read;
            this.date = date;
            this.subject = subject;
            this.text = text;
        }
    }

    final Map<String, String[]> users = new LinkedHashMap<>(); // id -> {id, e-mail, password, name}
    final List<String[]> friendships = new ArrayList<>();
    public final List<Message> messages = new ArrayList<>();
    final Map<String, String> sessions = new HashMap<>(); // cookie value -> user id
    public final List<String> requests = new ArrayList<>(); // every request's URI, as asked
    public int pause; // ms between the two halves of each page, as a slow network delivers them
    HttpServer server;

    public static SiteStub start(int port, String dataFile) throws IOException {
        SiteStub site = new SiteStub();
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            String[] f = line.split("\\|");
            if (f[0].equals("user")) {
                site.users.put(f[1], new String[] {f[1], f[2], f[3], f[4]});
            } else if (f[0].equals("friend")) {
                site.friendships.add(new String[] {f[1], f[2]});
            } else if (f[0].equals("msg")) {
                site.add(f[1], f[2], f[3].equals("1"), f[4], f[5], f[6].replace("\\n", "\n"));
            }
        }
        site.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        site.server.createContext("/", site);
        site.server.start();
        return site;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        SiteStub site = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? args[1] : "stubs/site.txt");
        System.out.println("site stand-in on 127.0.0.1:" + site.port());
    }

    synchronized void add(String from, String to, boolean read, String date, String subject, String text) {
        messages.add(new Message(messages.size() + 1, from, to, read, date, subject, text));
    }

    public synchronized void handle(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        requests.add(uri.toString());
        String path = uri.getPath();
        Map<String, String> q = form(uri.getRawQuery());
        if (ex.getRequestMethod().equals("POST")) {
            q.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1)));
        }
        if (path.equals("/login.php")) {
            String[] user = null;
            for (String[] u : users.values()) {
                if (u[1].equals(q.get("email")) && u[2].equals(q.get("pass"))) user = u;
            }
            if (user != null) {
                String sid = UUID.randomUUID().toString();
                sessions.put(sid, user[0]);
                ex.getResponseHeaders().add("Set-Cookie", "sid=" + sid + "; path=/");
                redirect(ex, "/id" + user[0]);
            } else if (q.containsKey("email")) {
                redirect(ex, "/login.php?u=1");
            } else {
                reply(ex, 200, "<html><body><form action=\"login.php\">E-mail, Parol</form></body></html>", CP1251);
            }
            return;
        }
        String me = sessions.get(cookie(ex.getRequestHeaders().getFirst("Cookie")));
        if (path.startsWith("/id") && users.containsKey(path.substring(3))) {
            reply(ex, 200, "<html><body>" + esc(users.get(path.substring(3))[3]) + "</body></html>", CP1251);
        } else if (me == null) {
            redirect(ex, "/login.php?u=1");
        } else if (path.equals("/mail.php") && "sent".equals(q.get("act"))) {
            boolean known = users.containsKey(q.get("to_id"));
            if (known) {
                add(me, q.get("to_id"), false, new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date()), q.get("title"), q.get("message"));
            }
            reply(ex, 200, "<html><body>" + (known ? "Xabar yuborildi" : "Xato") + "</body></html>", CP1251);
        } else if (path.equals("/mail.php") && "show".equals(q.get("act"))) {
            Message m = find(q.get("id"), me);
            if (m == null) {
                reply(ex, 404, "<html><body>Xato</body></html>", CP1251);
                return;
            }
            m.read = true;
            reply(ex, 200, "<html><body><h2>" + esc(m.subject) + "</h2><table><tr><td class=\"label\">Сообщение:</td><td>"
                    + esc(m.text).replace("\n", "<br>") + "</td></tr></table></body></html>", CP1251);
        } else if (path.equals("/mail.php")) {
            StringBuilder page = new StringBuilder("<html><body><table>\n");
            for (int i = messages.size() - 1; i >= 0; i--) {
                Message m = messages.get(i);
                if (!m.to.equals(me)) continue;
                page.append("<tr class=\"").append(m.read ? "readRow" : "newRow").append("\"><td><a href=\"id").append(m.from)
                        .append("\">").append(esc(users.get(m.from)[3])).append("</a><div class=\"date\">").append(esc(m.date))
                        .append("</div></td><td><a href=\"mail.php?act=show&id=").append(m.id)
                        .append("\" class=\"messageSubject\"><span class=\"subject\">").append(esc(m.subject))
                        .append("</span></a><div class=\"messageBody\">").append(esc(m.text).replace('\n', ' '))
                        .append("</div></td></tr>\n");
            }
            reply(ex, 200, page.append("</table></body></html>").toString(), CP1251);
        } else if (path.equals("/feed.php")) {
            int count = 0;
            for (Message m : messages) {
                if (m.to.equals(me) && !m.read) count++;
            }
            reply(ex, 200, "<html><body><script>var counts = {messages{count=" + count + "}};</script></body></html>", CP1251);
        } else if (path.equals("/photos.php") && "get".equals(q.get("act"))) {
            StringBuilder page = new StringBuilder("[");
            for (String[] f : friendships) {
                String friend = f[0].equals(q.get("id")) ? f[1] : f[1].equals(q.get("id")) ? f[0] : null;
                if (friend == null) continue;
                page.append(page.length() > 1 ? ", " : "").append("{'id': ").append(friend)
                        .append(", 'name': '").append(users.get(friend)[3]).append("'}");
            }
            reply(ex, 200, page.append("]").toString(), StandardCharsets.UTF_8);
        } else {
            reply(ex, 404, "<html><body>Not found</body></html>", CP1251);
        }
    }

    Message find(String id, String me) {
        for (Message m : messages) {
            if (String.valueOf(m.id).equals(id) && m.to.equals(me)) return m;
        }
        return null;
    }

    static Map<String, String> form(String raw) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "windows-1251"));
        }
        return map;
    }

    static String cookie(String header) {
        if (header == null) return null;
        for (String part : header.split(";")) {
            if (part.trim().startsWith("sid=")) return part.trim().substring(4);
        }
        return null;
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().add("Location", location);
        ex.sendResponseHeaders(302, -1);
        ex.close();
    }

    void reply(HttpExchange ex, int code, String page, Charset charset) throws IOException {
        byte[] body = page.getBytes(charset);
        ex.getResponseHeaders().add("Content-Type", "text/html; charset=" + charset.name());
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body, 0, body.length / 2);
            out.flush();
            try {
                Thread.sleep(pause);
            } catch (InterruptedException e) {
            }
            out.write(body, body.length / 2, body.length - body.length / 2);
        }
    }
}
