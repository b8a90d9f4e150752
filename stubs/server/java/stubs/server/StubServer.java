/*
 * Replaces the app's back-end (all its https hosts and the weather service) for tests and local runs;
 * written for this project from the requests the app makes, not a copy of any real server.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Replaces the app's back-end: one HTTPS server on port 443 answering every host the app calls
 * (stubs/hosts points them all at one loopback address) and the weather host, from its own state.
 * Accounts, jobs and their children, the changes they have had, uploads, password resets,
 * feedback, contact requests and weather all live here; tests change that state through the
 * static methods below and read back what the app sent. Nothing but a test's own call to
 * {@link #setTier} makes an account other than "free".
 * Started with {@link #start()} (once per JVM); {@link #main} starts it with stubs/seed.json.
 */
public final class StubServer {

    public static final String KEY_STORE = "stubs/server.jks", PASSWORD = "stubpass";
    public static final String FILES = "https://backend.example/files/", ICONS = "https://weather.example/icons/";
    /** Changes per page of the changes answer; {@link #reset()} restores it. */
    public static int pageSize;

    private static HttpsServer server;
    private static final Map<String, Map<String, Object>> accounts = new LinkedHashMap<>();
    private static final Map<String, String> tokens = new HashMap<>();
    private static final Map<String, Map<Integer, Map<String, Object>>> models = new HashMap<>();
    private static final List<Map<String, Object>> changes = new ArrayList<>(), deleted = new ArrayList<>();
    private static final Map<String, Map<String, Object>> weather = new HashMap<>();
    private static final List<Map<String, Object>> requests = new ArrayList<>();
    private static int next;
    private static long clock;

    static {
        reset();
    }

    private StubServer() {
    }

    public static void main(String[] args) throws Exception {
        start();
        loadSeed();
        System.out.println("Replacement back-end listening on " + server.getAddress());
        Thread.currentThread().join();
    }

    /** Binds port 443 on the address backend.example resolves to; later calls do nothing. */
    public static synchronized void start() {
        if (server != null) return;
        try {
            KeyStore ks = KeyStore.getInstance("JKS");
            try (FileInputStream in = new FileInputStream(KEY_STORE)) {
                ks.load(in, PASSWORD.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, PASSWORD.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("backend.example"), 443), 50);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s.createContext("/", StubServer::handle);
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }));
            // The dispatcher thread inherits daemon status from the thread that starts it.
            Thread t = new Thread(s::start);
            t.setDaemon(true);
            t.start();
            t.join();
            server = s;
        } catch (Exception e) {
            throw new IllegalStateException("replacement server did not start", e);
        }
    }

    /** Forgets every account, job, change, weather entry and request; the page size is 20 again. */
    public static synchronized void reset() {
        accounts.clear();
        tokens.clear();
        models.clear();
        for (String t : new String[] {"Job", "Task", "Note", "Image", "PhotoNote"}) models.put(t, new LinkedHashMap<>());
        changes.clear();
        deleted.clear();
        weather.clear();
        requests.clear();
        next = 100;
        pageSize = 20;
    }

    /** Loads stubs/seed.json: accounts with their jobs, and weather by zip. */
    @SuppressWarnings("unchecked")
    public static synchronized void loadSeed() throws Exception {
        Map<String, Object> seed = Json.obj(new String(Files.readAllBytes(Paths.get("stubs/seed.json")), StandardCharsets.UTF_8));
        for (Map<String, Object> a : (List<Map<String, Object>>) seed.get("accounts")) {
            addAccount((String) a.get("username"), (String) a.get("password"));
            for (Object j : (List<Object>) a.get("jobs")) addJob((String) a.get("username"), Json.write(j));
        }
        for (Map<String, Object> w : (List<Map<String, Object>>) seed.get("weather")) {
            setWeather((String) w.get("zip"), (String) w.get("city"), num(w.get("humidity")), num(w.get("temp")), num(w.get("code")));
            for (Map<String, Object> f : (List<Map<String, Object>>) w.get("forecast"))
                addForecast((String) w.get("zip"), (String) f.get("date"), num(f.get("high")), num(f.get("low")), num(f.get("code")));
        }
    }

    // ---------------------------------------------------------------- state changes for tests

    public static synchronized void addAccount(String username, String password) {
        Map<String, Object> a = new LinkedHashMap<>();
        a.put("password", password);
        a.put("tier", "free");
        a.put("ccInfo", "");
        accounts.put(username, a);
    }

    /** For tests only: "free", "standard" or "professional". */
    public static synchronized void setTier(String username, String tier) {
        accounts.get(username).put("tier", tier);
    }

    /** The text of the payment problem the changes answer reports ("" = none). */
    public static synchronized void setCcInfo(String username, String text) {
        accounts.get(username).put("ccInfo", text);
    }

    /** A new token for the account, as a successful login hands out. */
    public static synchronized String issueToken(String username) {
        String token = java.util.UUID.randomUUID().toString();
        tokens.put(token, username);
        return token;
    }

    /** Makes every token of the account invalid, as when the device is removed from it. */
    public static synchronized void revokeTokens(String username) {
        tokens.values().removeIf(username::equals);
    }

    /**
     * Adds a job and its whole tree for an account, recorded as an activating JobOwnership change.
     * The JSON may leave out anything: e.g. {title:'1 Elm St', job_type:'bid', due_date:'2030-01-31',
     * contractor_note:'...', address:{postal:'62701'}, tasks:[{description:'Mow', subtasks:[..], notes:[{text:'..'}],
     * images:[{title:'..', category:'after', notes:[{note:'..', color:'red', x:10, y:10, w:20, h:20}]}]}], notes:[..], images:[..]}.
     * Returns the job id.
     */
    @SuppressWarnings("unchecked")
    public static synchronized int addJob(String username, String json) {
        Map<String, Object> spec = Json.obj(json);
        int id = next++;
        Map<String, Object> job = new LinkedHashMap<>();
        job.put("id", id);
        job.put("title", "Job " + id);
        job.put("status", "pending");
        job.put("job_type", "preservation");
        job.put("due_date", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(System.currentTimeMillis() + 7 * 86400000L)));
        Map<String, Object> addr = Json.obj("{address1:'1 Main St',address2:'',city:'Springfield',state:'IL',postal:'62701'}");
        if (spec.get("address") != null) addr.putAll((Map<String, Object>) spec.remove("address"));
        job.put("address", addr);
        job.put("_owner", username);
        List<Object> tasks = (List<Object>) spec.remove("tasks"), notes = (List<Object>) spec.remove("notes"),
                images = (List<Object>) spec.remove("images");
        job.putAll(spec);
        job.put("tasks", new ArrayList<>());
        job.put("notes", new ArrayList<>());
        job.put("images", new ArrayList<>());
        models.get("Job").put(id, job);
        for (Object t : list(tasks)) tree("Task", id, job, (Map<String, Object>) t);
        for (Object n : list(notes)) tree("Note", id, job, (Map<String, Object>) n);
        for (Object i : list(images)) tree("Image", id, job, (Map<String, Object>) i);
        change(username, "JobOwnership", id, id, "status", job.get("status"), "modifications", Json.obj("{activate:true}"));
        return id;
    }

    /** Adds a task to a job (parentTaskId 0) or a subtask to a task, recorded as a creation. */
    public static synchronized int addTask(int jobId, int parentTaskId, String description) {
        Map<String, Object> parent = parentTaskId == 0 ? job(jobId) : model("Task", parentTaskId);
        int id = tree("Task", jobId, parent, Json.obj("{description:" + Json.write(description) + "}"));
        change(owner(jobId), "Task", id, jobId, "parent_type", parentTaskId == 0 ? "Job" : "Task",
                "parent_id", parentTaskId == 0 ? jobId : parentTaskId);
        return id;
    }

    /**
     * Edits one key of a Job, Task, Note, Image or PhotoNote and records the edit as a change
     * (e.g. modify("Job", 101, "status", "complete"), modify("Task", 105, "description", "Paint")).
     */
    @SuppressWarnings("unchecked")
    public static synchronized void modify(String type, int id, String key, Object value) {
        Map<String, Object> m = model(type, id);
        int jobId = type.equals("Job") ? id : (Integer) m.get("_job");
        Map<String, Object> target = m;
        if (type.equals("Job") && ((Map<String, Object>) m.get("address")).containsKey(key)) target = (Map<String, Object>) m.get("address");
        target.put(key, value);
        Map<String, Object> mods = new LinkedHashMap<>();
        mods.put(key, value);
        change(owner(jobId), type, id, jobId, "modifications", mods);
    }

    /** Gives a job to another account: it leaves the old owner's device and arrives on the new one's. */
    public static synchronized void reassignJob(int jobId, String toUsername) {
        Map<String, Object> job = job(jobId);
        change(owner(jobId), "JobOwnership", jobId, jobId, "status", job.get("status"), "modifications", Json.obj("{activate:false}"));
        job.put("_owner", toUsername);
        change(toUsername, "JobOwnership", jobId, jobId, "status", job.get("status"), "modifications", Json.obj("{activate:true}"));
    }

    /** Deletes a job; the owner's next changes answer lists it in deleted_jobs. */
    public static synchronized void deleteJob(int jobId) {
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("_user", owner(jobId));
        d.put("_date", tick());
        d.put("id", jobId);
        deleted.add(d);
        models.get("Job").remove(jobId);
    }

    /** Sets today's weather for a zip (humidity in percent, temperature in °F, condition code 0-47 or 3200). */
    public static synchronized void setWeather(String zip, String city, int humidity, int tempF, int code) {
        Map<String, Object> w = new LinkedHashMap<>();
        w.put("city", city);
        w.put("humidity", String.valueOf(humidity));
        w.put("temp", tempF);
        w.put("code", code);
        w.put("icon", ICONS + code + ".png");
        w.put("forecast", new ArrayList<>());
        weather.put(zip, w);
    }

    /** Appends a forecast day to a zip's weather. */
    @SuppressWarnings("unchecked")
    public static synchronized void addForecast(String zip, String date, int highF, int lowF, int code) {
        Map<String, Object> f = new LinkedHashMap<>();
        f.put("date", date);
        f.put("high", highF);
        f.put("low", lowF);
        f.put("code", code);
        f.put("icon", ICONS + code + ".png");
        ((List<Object>) weather.get(zip).get("forecast")).add(f);
    }

    // ---------------------------------------------------------------- reading back

    /** A Job, Task, Note, Image or PhotoNote as the server holds it (null if unknown). */
    public static synchronized Map<String, Object> get(String type, int id) {
        return models.get(type).get(id);
    }

    /** The stored JPEG bytes of a photo. */
    public static synchronized byte[] imageBytes(int imageId) {
        return (byte[]) model("Image", imageId).get("_bytes");
    }

    /**
     * Every request received whose "METHOD path" matches the regex, oldest first, each as
     * {method, host, path, query, token, body}; body is the parsed JSON (or the text).
     * E.g. requests("POST /api/v1/feedbacks"), requests("PUT /api/v1/jobs/101").
     */
    public static synchronized List<Map<String, Object>> requests(String regex) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> r : requests) if ((r.get("method") + " " + r.get("path")).matches(regex)) out.add(r);
        return out;
    }

    // ---------------------------------------------------------------- internals

    private static long tick() {
        clock = Math.max(System.currentTimeMillis(), clock + 1);
        return clock;
    }

    private static int num(Object o) {
        return ((Number) o).intValue();
    }

    private static List<Object> list(List<Object> l) {
        return l == null ? new ArrayList<>() : l;
    }

    private static Map<String, Object> model(String type, int id) {
        Map<String, Object> m = models.get(type).get(id);
        if (m == null) throw new IllegalArgumentException("no " + type + " " + id);
        return m;
    }

    private static Map<String, Object> job(int id) {
        return model("Job", id);
    }

    private static String owner(int jobId) {
        return (String) job(jobId).get("_owner");
    }

    /** Stores a child model (and its own children) under parent; the key it goes in depends on its type. */
    @SuppressWarnings("unchecked")
    private static int tree(String type, int jobId, Map<String, Object> parent, Map<String, Object> spec) {
        int id = next++;
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", id);
        List<Object> subtasks = null, notes = null, images = null;
        if (type.equals("Task")) {
            subtasks = (List<Object>) spec.remove("subtasks");
            notes = (List<Object>) spec.remove("notes");
            images = (List<Object>) spec.remove("images");
        } else if (type.equals("Image")) {
            notes = (List<Object>) spec.remove("notes");
            m.put("title", "Photo " + id);
            m.put("category", "before");
            m.put("image_url", FILES + id + ".jpg");
            if (!spec.containsKey("_bytes")) m.put("_bytes", picture(640, 480, "jpg", id));
        }
        m.putAll(spec);
        m.put("_job", jobId);
        if (type.equals("Task")) {
            m.put("subtasks", new ArrayList<>());
            m.put("notes", new ArrayList<>());
            m.put("images", new ArrayList<>());
        } else if (type.equals("Image")) m.put("notes", new ArrayList<>());
        String key = type.equals("Task") ? (parent.containsKey("subtasks") ? "subtasks" : "tasks")
                : type.equals("Note") ? "notes" : type.equals("Image") ? "images" : "notes";
        ((List<Object>) parent.get(key)).add(m);
        models.get(type).put(id, m);
        for (Object t : list(subtasks)) tree("Task", jobId, m, (Map<String, Object>) t);
        for (Object n : list(notes)) tree(type.equals("Image") ? "PhotoNote" : "Note", jobId, m, (Map<String, Object>) n);
        for (Object i : list(images)) tree("Image", jobId, m, (Map<String, Object>) i);
        return id;
    }

    /** Records a change of the given account; extra holds key/value pairs of the change object. */
    private static void change(String user, String type, int id, int jobId, Object... extra) {
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("type", type);
        o.put("id", id);
        o.put("job_id", jobId);
        o.put("modifications", new LinkedHashMap<>());
        for (int k = 0; k < extra.length; k += 2) o.put((String) extra[k], extra[k + 1]);
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("_user", user);
        c.put("_date", tick());
        c.put("date", utc().format(new Date((Long) c.get("_date"))));
        c.put("object", o);
        changes.add(c);
    }

    /** The app's date format: UTC with milliseconds. */
    private static SimpleDateFormat utc() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    /** A solid picture whose colour follows the seed number. */
    private static byte[] picture(int w, int h, String format, int seed) {
        try {
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics g = img.getGraphics();
            g.setColor(Color.getHSBColor((seed % 12) / 12f, 0.6f, 0.9f));
            g.fillRect(0, 0, w, h);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, format, out);
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static final class Reply {
        int status;
        Object body;
        String type = "application/json";
        long wait;

        Reply(int status, Object body) {
            this.status = status;
            this.body = body;
        }

        @SuppressWarnings("unchecked")
        Reply with(String key, Object value) {
            ((Map<String, Object>) body).put(key, value);
            return this;
        }
    }

    private static Reply ok(String json) {
        return new Reply(200, Json.parse(json));
    }

    private static Reply notFound() {
        return new Reply(404, Json.parse("{error:'not found'}"));
    }

    private static void handle(HttpExchange x) {
        Reply r;
        try {
            byte[] in = x.getRequestBody().readAllBytes();
            String text = new String(in, StandardCharsets.UTF_8);
            Map<String, Object> req = new LinkedHashMap<>();
            req.put("method", x.getRequestMethod());
            req.put("host", x.getRequestHeaders().getFirst("Host"));
            req.put("path", x.getRequestURI().getPath());
            req.put("query", x.getRequestURI().getRawQuery());
            req.put("token", x.getRequestHeaders().getFirst("X-AUTH-TOKEN"));
            Object body = text;
            try {
                if (!text.isEmpty()) body = Json.parse(text);
            } catch (RuntimeException e) {
                // kept as text
            }
            req.put("body", body);
            synchronized (StubServer.class) {
                requests.add(req);
                r = route(req);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            r = new Reply(500, Json.parse("{error:" + Json.write(String.valueOf(t)) + "}"));
        }
        try {
            while (System.currentTimeMillis() < r.wait) Thread.sleep(r.wait - System.currentTimeMillis());
            byte[] out = r.body instanceof byte[] ? (byte[]) r.body : Json.write(r.body).getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().set("Content-Type", r.type);
            x.sendResponseHeaders(r.status, out.length == 0 ? -1 : out.length);
            try (OutputStream os = x.getResponseBody()) {
                os.write(out);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            x.close();
        }
    }

    private static Matcher match;

    private static boolean on(String method, String path, String regex) {
        match = Pattern.compile(regex).matcher(method + " " + path);
        return match.matches();
    }

    private static int arg(int group) {
        return Integer.parseInt(match.group(group));
    }

    @SuppressWarnings("unchecked")
    private static Reply route(Map<String, Object> req) throws Exception {
        String m = (String) req.get("method"), p = (String) req.get("path"), q = (String) req.get("query");
        Map<String, Object> body = req.get("body") instanceof Map ? (Map<String, Object>) req.get("body") : new HashMap<>();
        if (on(m, p, "POST /api/v1/authenticate")) {
            String user = String.valueOf(body.get("username"));
            Map<String, Object> a = accounts.get(user);
            if (a == null || !a.get("password").equals(body.get("password")))
                return new Reply(401, Json.parse("{errors:{authenticate:['Invalid email or password']}}"));
            String token = issueToken(user);
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("token", token);
            out.put("tier", a.get("tier"));
            return new Reply(200, out);
        }
        if (on(m, p, "POST /mobile/reset")) return accounts.containsKey(body.get("email")) ? ok("{success:true}") : notFound();
        if (on(m, p, "GET /forecast")) {
            Object w = weather.get(q == null ? "" : q.replaceFirst(".*zip=([^&]*).*", "$1"));
            return w == null ? notFound() : new Reply(200, w);
        }
        if (on(m, p, "GET /icons/(-?\\d+)\\.png")) {
            Reply r = new Reply(200, picture(32, 32, "png", arg(1)));
            r.type = "image/png";
            return r;
        }
        String user = tokens.get(req.get("token"));
        if (user == null) return ok("{error:'unauthorized'}");
        Map<String, Object> acct = accounts.get(user);

        if (on(m, p, "GET /files/(\\d+)\\.jpg")) {
            Map<String, Object> img = mine("Image", arg(1), user);
            if (img == null) return notFound();
            Reply r = new Reply(200, img.get("_bytes"));
            r.type = "image/jpeg";
            return r;
        }
        if (on(m, p, "GET /api/v1/jobs")) {
            List<Object> ids = new ArrayList<>();
            for (Map<String, Object> j : models.get("Job").values())
                if (user.equals(j.get("_owner")) && !"complete".equals(j.get("status"))) ids.add(j.get("id"));
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("job_ids", ids);
            Reply r = new Reply(200, out);
            // The Date header (whole seconds, set by the JDK) is the device's next "since": answer
            // only once a new second has begun, and date no later change before it.
            r.wait = (tick() / 1000 + 1) * 1000;
            clock = Math.max(clock, r.wait - 1);
            return r;
        }
        if (on(m, p, "GET /api/v1/changes")) return changes(user, acct, q == null ? "" : q);
        if (on(m, p, "(GET|PUT) /api/v1/jobs/(-?\\d+)")) {
            Map<String, Object> job = mine("Job", arg(2), user);
            if (job == null) return notFound();
            if (m.equals("GET")) return new Reply(200, Json.obj("{}")).with("job", job);
            if (body.containsKey("form_data")) job.put("form_data", body.get("form_data"));
            if (body.containsKey("status")) job.put("status", body.get("status"));
            return new Reply(200, Json.obj("{}")).with("status", job.get("status"));
        }
        if (on(m, p, "GET /api/v1/(tasks|notes|images|photo_notes)/(-?\\d+)")) {
            String type = match.group(1);
            String t = type.equals("tasks") ? "Task" : type.equals("notes") ? "Note" : type.equals("images") ? "Image" : "PhotoNote";
            Map<String, Object> o = mine(t, arg(2), user);
            if (o == null) return notFound();
            return t.equals("Task") ? new Reply(200, Json.obj("{}")).with("task", o)
                    : t.equals("Image") ? new Reply(200, Json.obj("{}")).with("image", o) : new Reply(200, o);
        }
        if (on(m, p, "POST /api/v1/(jobs|tasks)/(-?\\d+)/(tasks|notes)\\.json")) {
            Map<String, Object> parent = mine(match.group(1).equals("jobs") ? "Job" : "Task", arg(2), user);
            if (parent == null || (match.group(1).equals("tasks") && match.group(3).equals("tasks"))) return notFound();
            int jobId = parent.containsKey("_job") ? (Integer) parent.get("_job") : arg(2);
            body.remove("id");
            int id = tree(match.group(3).equals("tasks") ? "Task" : "Note", jobId, parent, body);
            return new Reply(200, Json.obj("{}")).with("id", id);
        }
        if (on(m, p, "POST /api/v1/image_queues")) {
            Map<String, Object> image = (Map<String, Object>) body.get("image");
            int parentId = num(image.get("parent_id"));
            String parentType = "Task".equals(image.get("parent_type")) ? "Task" : "Job";
            Map<String, Object> parent = mine(parentType, parentId, user);
            if (parent == null) return new Reply(422, Json.parse("{error:'unknown parent'}"));
            Map<String, Object> spec = new LinkedHashMap<>();
            for (String k : Arrays.asList("title", "category", "timestamp", "latitude", "longitude")) spec.put(k, image.get(k));
            spec.put("_bytes", Base64.getMimeDecoder().decode(String.valueOf(image.get("image_data"))));
            tree("Image", parentType.equals("Job") ? parentId : (Integer) parent.get("_job"), parent, spec);
            return ok("{success:true}");
        }
        if (on(m, p, "POST /api/v1/(jobs|tasks)/(-?\\d+)/images/(-?\\d+)/notes\\.json")) {
            Map<String, Object> parent = mine(match.group(1).equals("jobs") ? "Job" : "Task", arg(2), user);
            Map<String, Object> image = null;
            if (parent != null && arg(3) == -2) {
                // A photo from the image queue gets no id on the device: the note goes to the
                // newest queued photo of that job or task.
                for (Object i : (List<Object>) parent.get("images"))
                    if (((Map<String, Object>) i).containsKey("timestamp")) image = (Map<String, Object>) i;
            } else if (parent != null) image = mine("Image", arg(3), user);
            if (image == null) return notFound();
            body.remove("id");
            int id = tree("PhotoNote", (Integer) image.get("_job"), image, body);
            return new Reply(200, Json.obj("{}")).with("id", id);
        }
        if (on(m, p, "POST /api/v1/feedbacks")) return ok("{success:true}");
        if (on(m, p, "POST /api/v1/jobs/(-?\\d+)/contact_request")) return mine("Job", arg(1), user) == null ? notFound() : ok("{success:true}");
        return notFound();
    }

    /** A model that belongs to a job of the user, or null. */
    private static Map<String, Object> mine(String type, int id, String user) {
        Map<String, Object> o = models.get(type).get(id);
        if (o == null) return null;
        Map<String, Object> job = models.get("Job").get(type.equals("Job") ? id : (Integer) o.get("_job"));
        return job != null && user.equals(job.get("_owner")) ? o : null;
    }

    @SuppressWarnings("unchecked")
    private static Reply changes(String user, Map<String, Object> acct, String q) {
        Map<String, String> params = new HashMap<>();
        for (String kv : q.split("&")) params.put(kv.replaceFirst("=.*", ""), kv.replaceFirst("^[^=]*=?", ""));
        long since;
        try {
            since = utc().parse(params.get("since")).getTime();
        } catch (Exception e) {
            return new Reply(400, Json.parse("{error:'since must be yyyy-MM-ddTHH:mm:ss.SSSZ'}"));
        }
        List<Map<String, Object>> list = new ArrayList<>();
        Set<Object> activated = new HashSet<>();
        for (int k = changes.size() - 1; k >= 0; k--) {
            Map<String, Object> c = changes.get(k);
            Map<String, Object> o = (Map<String, Object>) c.get("object");
            if (!user.equals(c.get("_user")) || (Long) c.get("_date") < since) continue;
            list.add(c);
            if (o.get("type").equals("JobOwnership") && Boolean.TRUE.equals(((Map<String, Object>) o.get("modifications")).get("activate")))
                activated.add(o.get("job_id"));
        }
        // A job that arrives through JobOwnership is fetched whole, so creations inside it are left out.
        list.removeIf(c -> {
            Map<String, Object> o = (Map<String, Object>) c.get("object");
            return !o.get("type").toString().startsWith("Job") && ((Map<String, Object>) o.get("modifications")).isEmpty()
                    && activated.contains(o.get("job_id"));
        });
        Map<String, Object> out = new LinkedHashMap<>();
        if ("true".equals(params.get("count"))) return new Reply(200, out).with("changes_count", list.size());
        int page = params.containsKey("page") ? Integer.parseInt(params.get("page")) : 1;
        int from = Math.min(list.size(), (page - 1) * pageSize);
        out.put("tier", acct.get("tier"));
        out.put("ccInfo", acct.get("ccInfo"));
        out.put("total_pages", Math.max(1, (list.size() + pageSize - 1) / pageSize));
        out.put("changes_count", list.size());
        out.put("changes", new ArrayList<>(list.subList(from, Math.min(list.size(), from + pageSize))));
        List<Object> gone = new ArrayList<>();
        for (Map<String, Object> d : deleted) if (user.equals(d.get("_user")) && (Long) d.get("_date") >= since) gone.add(d.get("id"));
        if (!gone.isEmpty()) out.put("deleted_jobs", gone);
        return new Reply(200, out);
    }
}
