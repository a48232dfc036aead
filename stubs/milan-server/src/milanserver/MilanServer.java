package milanserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Milan server, which cannot be had: a small working replacement that speaks the
 * program's wire protocol over HTTP POST at /milan on 127.0.0.1, with an in-memory store filled
 * from a seed file (seed.txt) and one generic reader/writer driven by the transaction layouts of
 * layouts.txt, both beside this folder. Start: java -cp CLASSES milanserver.MilanServer PORT [SEED]
 */
public class MilanServer
{
    public static final int MAX_ATTEMPTS = 3;

    private static HttpServer _server;

    private final Map<String, List<Map<String, String>>> _tables = new HashMap<String, List<Map<String, String>>>();
    private final Map<String, Layout> _layouts = new HashMap<String, Layout>();
    private final Map<String, List<String>> _macros = new HashMap<String, List<String>>();
    private final Map<String, Map<String, String>> _tokens = new HashMap<String, Map<String, String>>();

    public static void main(String[] args) throws Exception
    {
        int port = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "stubs/milan-server/seed.txt");
        System.out.println("Milan server stand-in on 127.0.0.1:" + port);
    }

    /**
     * Starts the stand-in on the port (0 picks a free one) with the seed file given; the layouts
     * files (layouts.txt, then the report queries' reports.txt) are read from the seed's folder.
     * Returns the bound port.
     */
    public static synchronized int start(int port, String seedFile) throws Exception
    {
        final MilanServer store = new MilanServer();
        File seed = new File(seedFile);
        store.loadLayouts(new File(seed.getAbsoluteFile().getParentFile(), "layouts.txt"));
        store.loadLayouts(new File(seed.getAbsoluteFile().getParentFile(), "reports.txt"));
        store.loadSeed(seed);
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        _server.createContext("/milan", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException
            {
                byte[] answer = store.answer(readAll(ex.getRequestBody()));
                ex.sendResponseHeaders(200, answer.length);
                OutputStream os = ex.getResponseBody();
                os.write(answer);
                os.close();
            }
        });
        _server.start();
        return _server.getAddress().getPort();
    }

    public static synchronized void stop()
    {
        if (_server != null) _server.stop(0);
        _server = null;
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException
    {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int n;
        while ((n = in.read(b)) > 0) buf.write(b, 0, n);
        return buf.toByteArray();
    }

    //-------------------------
    // Seed and layouts
    //-------------------------

    /** Lines of a file, a line that starts with blanks joined to the one before; comments dropped. */
    private static List<String> lines(File file) throws Exception
    {
        List<String> out = new ArrayList<String>();
        BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        String line;
        while ((line = r.readLine()) != null)
        {
            if (line.trim().length() == 0 || line.startsWith("#")) continue;
            if (Character.isWhitespace(line.charAt(0)) && !out.isEmpty())
                out.set(out.size() - 1, out.get(out.size() - 1) + " " + line.trim());
            else
                out.add(line.trim());
        }
        r.close();
        return out;
    }

    private void loadSeed(File file) throws Exception
    {
        for (String line : lines(file))
        {
            String[] parts = line.split("\\|");
            Map<String, String> rec = new LinkedHashMap<String, String>();
            for (int i = 1; i < parts.length; i++)
            {
                int eq = parts[i].indexOf('=');
                rec.put(parts[i].substring(0, eq).trim(), parts[i].substring(eq + 1).trim());
            }
            // a seed record keeps the id it has (lookups of different types share ids)
            if (rec.containsKey("id")) table(parts[0].trim()).add(rec);
            else store(parts[0].trim(), rec);
        }
        // seeded notes are paid from the pay scales the seed holds, as stored ones are
        for (Map<String, String> note : table("service")) notePay(note);
    }

    private void loadLayouts(File file) throws Exception
    {
        for (String line : lines(file))
        {
            String[] parts = (line + " ").split("\\|", -1);
            String[] head = parts[0].trim().split("\\s+");
            if (head[0].equals("def"))
                _macros.put(head[1], tokens(parts[1]));
            else
                _layouts.put(head[0], new Layout(head, tokens(parts[1]), tokens(parts[2])));
        }
    }

    private List<String> tokens(String text)
    {
        List<String> out = new ArrayList<String>();
        for (String t : text.trim().split("\\s+"))
        {
            if (t.length() == 0) continue;
            if (t.startsWith("&"))
                out.addAll(_macros.get(t.substring(1)));
            else
                out.add(t);
        }
        return out;
    }

    /** A transaction: name, operation, table and key, request fields and answer fields. */
    private static class Layout
    {
        String _op;
        String _table;
        String _key;
        List<String> _request;
        List<String> _answer;

        Layout(String[] head, List<String> request, List<String> answer)
        {
            _op = head[1];
            _table = head.length > 2 ? head[2] : null;
            _key = head.length > 3 ? head[3] : null;
            _request = request;
            _answer = answer;
        }
    }

    //-------------------------
    // Store
    //-------------------------

    private List<Map<String, String>> table(String name)
    {
        List<Map<String, String>> t = _tables.get(name);
        if (t == null)
        {
            t = new ArrayList<Map<String, String>>();
            _tables.put(name, t);
        }
        return t;
    }

    /** Stores a record: a new id when its id is 0 or less, else replaces the fields it holds. */
    private int store(String tableName, Map<String, String> rec)
    {
        List<Map<String, String>> t = table(tableName);
        int id = num(rec.get("id"));
        if (id > 0)
        {
            for (Map<String, String> old : t)
            {
                if (num(old.get("id")) == id)
                {
                    if (tableName.equals("service")) keepPosted(old, rec);
                    old.putAll(rec);
                    if (tableName.equals("service")) noteUnits(old);
                    if (tableName.equals("service")) notePay(old);
                    return id;
                }
            }
        }
        else
        {
            for (Map<String, String> old : t)
                id = Math.max(id, num(old.get("id")));
            id = Math.max(id, 0) + 1;
        }
        rec.put("id", String.valueOf(id));
        if (tableName.equals("user")) rec.put("escrow", escrowKey());
        t.add(rec);
        if (tableName.equals("service")) noteUnits(rec);
        if (tableName.equals("service")) notePay(rec);
        return id;
    }

    /** A new user's own offline key (Milan_LookupEscrowKey): 16 random hex digits, as the seeded users have. */
    private static String escrowKey()
    {
        return String.format("%016x", new java.security.SecureRandom().nextLong());
    }

    private static int num(String v)
    {
        return v == null || v.length() == 0 ? 0 : Integer.parseInt(v);
    }

    private static String today()
    {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    //-------------------------
    // One exchange
    //-------------------------

    private static class Answer extends Exception
    {
        int _status;
        int _detail;

        Answer(int status, int detail, String message)
        {
            super(message);
            _status = status;
            _detail = detail;
        }
    }

    public synchronized byte[] answer(byte[] request)
    {
        int status = 0;
        int detail = 0;
        String message = "";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try
        {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(request));
            String name = in.readUTF();
            in.readInt();
            String token = in.readUTF();
            Layout layout = _layouts.get(name);
            if (layout == null) throw new Answer(4, 0, "unknown transaction " + name);
            Map<String, String> user = _tokens.get(token);
            if (user == null && !layout._op.equals("login")) throw new Answer(5, 0, "not logged in");
            Map<String, Object> req = new HashMap<String, Object>();
            if (user != null)
            {
                req.put("_user", user.get("id"));
                req.put("_client", user.get("client"));
                req.put("_mainrole", user.get("mainrole"));
            }
            req.put("_today", today());
            req.put("_now", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()));
            read(in, layout._request, 0, layout._request.size(), req);
            if (layout._op.equals("by"))
            {
                layout = _layouts.get(name + "." + req.get(layout._table));
                if (layout == null) throw new Answer(4, 0, "unknown transaction " + name + "." + req.get(_layouts.get(name)._table));
                read(in, layout._request, 0, layout._request.size(), req);
            }
            if (layout._op.equals("login"))
            {
                Map<String, String> u = login((String) req.get("login"), (String) req.get("password"));
                detail = num(u.get("_attempts"));
                message = UUID.randomUUID().toString();
                _tokens.put(message, u);
            }
            else if (layout._op.equals("logout"))
                _tokens.remove(token);
            else
                detail = perform(layout, req);
            List<Map<String, ?>> ctx = new ArrayList<Map<String, ?>>();
            ctx.add(req);
            write(new DataOutputStream(body), layout._answer, 0, layout._answer.size(), ctx, req);
            if (req.containsKey("_stored")) detail = num((String) req.get("_stored"));
            for (String step = name + "+"; _layouts.containsKey(step); step += "+")
            {
                Map<String, Object> next = new HashMap<String, Object>();
                for (Map.Entry<String, Object> e : req.entrySet())
                    if (e.getKey().startsWith("_")) next.put(e.getKey(), e.getValue());
                req = next;
                layout = _layouts.get(step);
                read(in, layout._request, 0, layout._request.size(), req);
                detail = perform(layout, req);
                ctx.set(0, req);
                write(new DataOutputStream(body), layout._answer, 0, layout._answer.size(), ctx, req);
            }
        }
        catch (Answer a)
        {
            status = a._status;
            detail = a._detail;
            message = a.getMessage();
            body.reset();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            status = 9;
            message = e.toString();
            body.reset();
        }
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(out);
            dout.writeInt(status);
            dout.writeInt(detail);
            dout.writeUTF(message);
            body.writeTo(out);
            return out.toByteArray();
        }
        catch (java.io.IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Checks the password: a wrong one counts an attempt and locks the account after MAX_ATTEMPTS;
     * a right one clears the count and keeps the earlier count in _attempts for the answer.
     */
    private Map<String, String> login(String login, String password) throws Answer
    {
        for (Map<String, String> u : table("user"))
        {
            if (!login.equalsIgnoreCase(u.get("login"))) continue;
            int attempts = num(u.get("attempts"));
            if (num(u.get("locked")) != 0) throw new Answer(2, attempts, "account locked");
            if (!password.equals(u.get("password")))
            {
                attempts++;
                u.put("attempts", String.valueOf(attempts));
                if (attempts >= MAX_ATTEMPTS)
                {
                    u.put("locked", "1");
                    throw new Answer(2, attempts, "account locked");
                }
                throw new Answer(1, attempts, "bad user name or password");
            }
            u.put("_attempts", String.valueOf(attempts));
            u.put("attempts", "0");
            String exp = u.get("expires");
            boolean live = !"0".equals(u.get("enabled")) && (exp == null || exp.length() == 0 || exp.compareTo(today()) >= 0);
            u.put("_enabled", live ? "1" : "0");
            return u;
        }
        throw new Answer(1, 0, "bad user name or password");
    }

    /**
     * Runs the layout's op that stores or loads on the request and answers the detail code: put
     * (keeping the stored id as _id and _TABLE.id), set, add, update, and load (the fields of the
     * record of TABLE whose id is the request's join the request as _TABLE.FIELD).
     */
    private int perform(Layout layout, Map<String, Object> req) throws Exception
    {
        int detail = 0;
        if (layout._op.equals("put"))
        {
            if (layout._key != null && layout._key.startsWith("+"))
                detail = storeRevision(layout, req);
            else if (layout._key != null && layout._key.startsWith("-"))
                detail = storeClobbered(layout, req);
            else if (layout._key != null && layout._key.startsWith("!"))
                detail = storeUnique(layout, req);
            else if (layout._key != null && layout._key.startsWith("^"))
                detail = storeCounted(layout, req);
            else if (layout._key != null && layout._key.startsWith("*"))
                detail = storeNumbered(layout, req);
            else
            {
                if (layout._key != null) req.put("id", String.valueOf(find(layout, req)));
                detail = storeTree(layout._table, req);
            }
            req.put("_id", String.valueOf(detail));
            req.put("_" + layout._table + ".id", String.valueOf(detail));
        }
        else if (layout._op.equals("set") || layout._op.equals("add"))
            detail = set(layout, req);
        else if (layout._op.equals("pay"))
        {
            applyClaimActions(req);
            detail = set(layout, req);
        }
        else if (layout._op.equals("post"))
            detail = postPayroll(layout, req);
        else if (layout._op.equals("update"))
            detail = update(layout, req);
        else if (layout._op.equals("load"))
        {
            Map<String, String> found = null;
            for (Map<String, String> rec : table(layout._table))
                if (rec.get("id").equals(req.get("id"))) found = rec;
            if (found == null) throw new Answer(3, 0, "no such record in " + layout._table);
            for (Map.Entry<String, String> e : found.entrySet())
                req.put("_" + layout._table + "." + e.getKey(), e.getValue());
        }
        return detail;
    }

    /** The request's own fields as a record, the names starting with "_" left out. */
    private static Map<String, String> record(Map<String, Object> req)
    {
        Map<String, String> rec = new LinkedHashMap<String, String>();
        for (Map.Entry<String, Object> e : req.entrySet())
            if (!e.getKey().startsWith("_") && e.getValue() instanceof String)
                rec.put(e.getKey(), (String) e.getValue());
        return rec;
    }

    /**
     * Stores the request's own fields in the layout's table, then the request with its lists as a
     * revision in the table KEY names after its "+": parent the stored id, replacing the revision
     * of that parent with the same seq.
     */
    private int storeRevision(Layout layout, Map<String, Object> req)
    {
        String history = layout._key.substring(1);
        int id = store(layout._table, record(req));
        for (Iterator<Map<String, String>> it = table(history).iterator(); it.hasNext();)
        {
            Map<String, String> rev = it.next();
            if (num(rev.get("parent")) == id && String.valueOf(req.get("seq")).equals(rev.get("seq"))) it.remove();
        }
        Map<String, Object> rev = new HashMap<String, Object>(req);
        rev.put("id", "0");
        rev.put("parent", String.valueOf(id));
        storeTree(history, rev);
        return id;
    }

    /**
     * Stores the request in the layout's table, the field KEY names after its "^" counting the
     * record's updates: a new record keeps the count sent and answers its id, an update stores
     * one more than the stored count and answers that count.
     */
    private int storeCounted(Layout layout, Map<String, Object> req)
    {
        String field = layout._key.substring(1);
        int id = num((String) req.get("id"));
        for (Map<String, String> rec : table(layout._table))
        {
            if (id > 0 && num(rec.get("id")) == id)
            {
                int count = num(rec.get(field)) + 1;
                req.put(field, String.valueOf(count));
                storeTree(layout._table, req);
                return count;
            }
        }
        return storeTree(layout._table, req);
    }

    /**
     * Stores the request as a new record of the layout's table; the field KEY names after its "*"
     * groups records: 0 or less starts a new group, one more than the highest stored. Answers the
     * group.
     */
    private int storeNumbered(Layout layout, Map<String, Object> req)
    {
        String field = layout._key.substring(1);
        int group = num((String) req.get(field));
        if (group <= 0)
        {
            for (Map<String, String> rec : table(layout._table))
                group = Math.max(group, num(rec.get(field)));
            group = Math.max(group, 0) + 1;
        }
        req.put(field, String.valueOf(group));
        req.put("id", "0");
        storeTree(layout._table, req);
        return group;
    }

    /** The id of the record of the layout's table whose KEY fields (a,b,...) equal the request's, 0 if none. */
    private int find(Layout layout, Map<String, Object> req)
    {
        next:
        for (Map<String, String> rec : table(layout._table))
        {
            for (String k : layout._key.split(","))
                if (!String.valueOf(req.get(k)).equals(rec.get(k))) continue next;
            return num(rec.get("id"));
        }
        return 0;
    }

    /**
     * Stores the request's own fields in the table, then each list the request names as the
     * records of the table of that name: those whose parent is the stored id are replaced by the
     * list's items, each taking parent and its place (seq, from 1); an empty list leaves them.
     */
    @SuppressWarnings("unchecked")
    private int storeTree(String tableName, Map<String, Object> req)
    {
        int id = store(tableName, record(req));
        for (Map.Entry<String, Object> e : req.entrySet())
        {
            if (e.getKey().startsWith("_") || !(e.getValue() instanceof List) || ((List<?>) e.getValue()).isEmpty()) continue;
            for (Iterator<Map<String, String>> it = table(e.getKey()).iterator(); it.hasNext();)
                if (num(it.next().get("parent")) == id) it.remove();
            int seq = 0;
            for (Map<String, Object> item : (List<Map<String, Object>>) e.getValue())
            {
                item.put("parent", String.valueOf(id));
                item.put("seq", String.valueOf(++seq));
                item.put("id", "0");
                storeTree(e.getKey(), item);
            }
        }
        return id;
    }

    /**
     * Replaces every record of the layout's table whose key field equals the request's with the
     * records of the request's list, each taking the request's own fields.
     */
    @SuppressWarnings("unchecked")
    private int set(Layout layout, Map<String, Object> req)
    {
        String key = (String) req.get(layout._key);
        for (Iterator<Map<String, String>> it = table(layout._table).iterator(); key != null && it.hasNext();)
            if (key.equals(it.next().get(layout._key))) it.remove();
        List<Map<String, Object>> list = (List<Map<String, Object>>) req.get("_list");
        for (Map<String, Object> item : list)
        {
            Map<String, String> rec = record(req);
            rec.putAll(record(item));
            rec.put("id", "0");
            store(layout._table, rec);
        }
        return list.size();
    }

    /**
     * Gives each record of the layout's table whose id is that of an item of the request's list
     * the request's own fields and the item's; answers how many it found.
     */
    @SuppressWarnings("unchecked")
    private int update(Layout layout, Map<String, Object> req)
    {
        int found = 0;
        for (Map<String, Object> item : (List<Map<String, Object>>) req.get("_list"))
        {
            for (Map<String, String> rec : table(layout._table))
            {
                if (rec.get("id").equals(item.get("id")))
                {
                    rec.putAll(record(req));
                    rec.putAll(record(item));
                    found++;
                }
            }
        }
        return found;
    }

    /** The index of the "]" that closes the "[" at from. */
    private static int close(List<String> sig, int from)
    {
        int depth = 0;
        for (int i = from; i < sig.size(); i++)
        {
            if (sig.get(i).contains("[")) depth++;
            if (sig.get(i).startsWith("]") && --depth == 0) return i;
        }
        throw new IllegalArgumentException("no ] in " + sig);
    }

    /**
     * Reads request fields "t:name" ("t:-" reads and drops, "t:name?" keeps only a non-empty value,
     * "t:name=other" reads nothing and copies the request's other, such as _user, or the literal 'other', and
     * "t:name=a,b" the values of a and b joined by a blank); "#[ ... ]" is a list after its count
     * and "[ ... ]0" a list that a zero in its first field ends, kept under "_list", or under NAME
     * when written "#NAME[" or "NAME[" (a put stores such a list in the table NAME); a list's items
     * hold the request's "_" fields too. Fields past the end of the request are left out.
     */
    private void read(DataInputStream in, List<String> sig, int from, int to, Map<String, Object> into) throws Exception
    {
        for (int i = from; i < to; i++)
        {
            String t = sig.get(i);
            if (t.endsWith("["))
            {
                int end = close(sig, i);
                List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
                int count = t.startsWith("#") ? in.readInt() : Integer.MAX_VALUE;
                while (list.size() < count)
                {
                    Map<String, Object> item = new HashMap<String, Object>();
                    for (Map.Entry<String, Object> e : into.entrySet())
                        if (e.getKey().startsWith("_") && e.getValue() instanceof String) item.put(e.getKey(), e.getValue());
                    read(in, sig, i + 1, i + 2, item);
                    if (!t.startsWith("#") && num(String.valueOf(item.get(sig.get(i + 1).substring(sig.get(i + 1).indexOf(':') + 1)))) == 0) break;
                    read(in, sig, i + 2, end, item);
                    list.add(item);
                }
                String listName = t.substring(t.startsWith("#") ? 1 : 0, t.length() - 1);
                into.put(listName.length() == 0 ? "_list" : listName, list);
                i = end;
                continue;
            }
            String field = t.substring(t.indexOf(':') + 1);
            if (field.contains("="))
            {
                String value = null;
                for (String other : field.substring(field.indexOf('=') + 1).split(","))
                {
                    String v = other.startsWith("'") ? other.substring(1, other.length() - 1) : (String) into.get(other);
                    value = value == null ? v : v == null ? value : value + " " + v;
                }
                into.put(field.substring(0, field.indexOf('=')), value);
            }
            else if (in.available() > 0)
            {
                String value = readValue(in, t.substring(0, t.indexOf(':')));
                if (field.endsWith("?") && value.length() > 0) into.put(field.substring(0, field.length() - 1), value);
                else if (!field.equals("-") && !field.endsWith("?")) into.put(field, value);
            }
        }
    }

    private static String readValue(DataInputStream in, String type) throws Exception
    {
        switch (type.charAt(0))
        {
            case 'i': return String.valueOf(in.readInt());
            case 's': return in.readUTF();
            case 'b': return in.readBoolean() ? "1" : "0";
            case 'y': return String.valueOf(in.readByte());
            case 'h': return String.valueOf(in.readShort());
            case 'f': return String.valueOf(in.readFloat());
            case 'v':
            case 'w':
                int count = in.readUnsignedByte();
                int bits = 0;
                for (int i = 0; i < count; i++)
                {
                    int b = in.readUnsignedByte();
                    if (i < 4) bits |= b << (8 * i);
                }
                if (count == 0 && type.charAt(0) == 'w') in.readByte();
                return String.valueOf(bits);
            case 'x':
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                return Base64.getEncoder().encodeToString(data);
            default: throw new IllegalArgumentException("type " + type);
        }
    }

    /**
     * The count of the rows, or with a field "t:expr" the sum of that expression over the rows
     * ("t:<expr" its lowest value, "t:>expr" its highest).
     */
    private static double aggregate(List<Map<String, ?>> rows, String field, List<Map<String, ?>> ctx)
    {
        if (field == null) return rows.size();
        String expr = field.substring(field.indexOf(':') + 1);
        char mode = expr.charAt(0);
        if (mode == '<' || mode == '>') expr = expr.substring(1);
        double sum = 0;
        for (int r = 0; r < rows.size(); r++)
        {
            ctx.add(rows.get(r));
            double x = eval(ctx, expr);
            if (mode == '<') sum = r == 0 ? x : Math.min(sum, x);
            else if (mode == '>') sum = r == 0 ? x : Math.max(sum, x);
            else sum += x;
            ctx.remove(ctx.size() - 1);
        }
        return sum;
    }

    /** A value as a number, 0 when empty or not a number. */
    private static double numeric(String v)
    {
        try
        {
            return v.length() == 0 ? 0 : Double.parseDouble(v);
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    /** A number as the store keeps it: without decimals when whole. */
    private static String number(double d)
    {
        return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d);
    }

    /**
     * The value of an expression such as "a", "a-1", "a*100" or "a-b/c", worked left to right, each
     * operand a number or a field of the context (empty as 0); a division by 0 gives 0.
     */
    private static double eval(List<Map<String, ?>> ctx, String expr)
    {
        double value = 0;
        char op = '+';
        int start = 0;
        int depth = 0;
        for (int k = 0; k <= expr.length(); k++)
        {
            if (k < expr.length()) depth += expr.charAt(k) == '(' ? 1 : expr.charAt(k) == ')' ? -1 : 0;
            if (k == start || k < expr.length() && (depth > 0 || "+-*/".indexOf(expr.charAt(k)) < 0)) continue;
            String operand = expr.substring(start, k);
            double x = operand.matches("-?[0-9.]+") ? Double.parseDouble(operand) : operand.startsWith("(") ? eval(ctx, operand.substring(1, operand.length() - 1)) : days(lookup(ctx, operand));
            value = op == '+' ? value + x : op == '-' ? value - x : op == '*' ? value * x : x == 0 ? 0 : value / x;
            if (k < expr.length()) op = expr.charAt(k);
            start = k + 1;
        }
        return value;
    }

    /** A value as a number for an expression: a date (yyyy-MM-dd...) as its day count from 1970. */
    private static double days(String v)
    {
        return v.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}.*") ? java.time.LocalDate.parse(v.substring(0, 10)).toEpochDay() : numeric(v);
    }

    /**
     * The records of the source "TABLE", or of "TABLE+T2=f": each a copy that also holds the fields
     * of the record of T2 whose id is its field f, where it has none of its own; a "<..." after
     * it, the block's order, is left out.
     */
    private List<Map<String, String>> records(String source)
    {
        String[] s = source.split("<")[0].split("[+=]");
        if (s.length < 3) return table(s[0]);
        List<Map<String, String>> out = new ArrayList<Map<String, String>>();
        for (Map<String, String> rec : table(s[0]))
        {
            Map<String, String> merged = new HashMap<String, String>();
            for (Map<String, String> other : table(s[1]))
                if (other.get("id").equals(rec.get(s[2]))) merged.putAll(other);
            merged.putAll(rec);
            out.add(merged);
        }
        return out;
    }

    /** The group keys "a,b", or for "LABELS@g" the word of def LABELS at the place g's value gives. */
    private String groupKeys(String keys, List<Map<String, ?>> ctx)
    {
        if (!keys.contains("@")) return keys;
        List<String> words = _macros.get(keys.substring(0, keys.indexOf('@')));
        int pick = (int) numeric(lookup(ctx, keys.substring(keys.indexOf('@') + 1)));
        return words.get(Math.max(0, Math.min(pick, words.size() - 1)));
    }

    /** Whether one of the fields "a,b,..." at the places of the bits set in bits is not zero. */
    private static boolean anyOfBits(Map<String, ?> rec, String fields, String bits)
    {
        String[] names = fields.split(",");
        for (int i = 0; i < names.length; i++)
            if (((long) numeric(bits) & (1L << i)) != 0 && rec.get(names[i]) instanceof String && numeric((String) rec.get(names[i])) != 0) return true;
        return false;
    }

    /**
     * The order of the block opened by t, "[TABLE<k0,k1,...@g": the key kN, N g's value (any
     * number of keys, or one without "@g"); null when the block has none.
     */
    private static String sortKey(String t, List<Map<String, ?>> ctx)
    {
        String spec = t.substring(t.indexOf('[') + 1).split("/")[0];
        if (!spec.contains("<")) return null;
        spec = spec.substring(spec.indexOf('<') + 1);
        if (!spec.contains("@")) return spec;
        String[] keys = spec.substring(0, spec.indexOf('@')).split(",");
        int pick = (int) numeric(lookup(ctx, spec.substring(spec.indexOf('@') + 1)));
        return keys[Math.max(0, Math.min(pick, keys.length - 1))];
    }

    /** Orders two values: numbers as numbers, else text without regard to case. */
    private static final java.util.Comparator<Object> VALUES = new java.util.Comparator<Object>() {
        public int compare(Object a, Object b)
        {
            if (a instanceof Double && b instanceof Double) return ((Double) a).compareTo((Double) b);
            return String.valueOf(a).compareToIgnoreCase(String.valueOf(b));
        }
    };

    /** Sorts the records by their field, its values numbers when all are. */
    private static void sortByField(List<Map<String, ?>> rows, final String field)
    {
        java.util.Collections.sort(rows, new java.util.Comparator<Map<String, ?>>() {
            public int compare(Map<String, ?> a, Map<String, ?> b)
            {
                Object x = a.get(field) == null ? "" : a.get(field);
                Object y = b.get(field) == null ? "" : b.get(field);
                if (String.valueOf(x).matches("-?[0-9.]+") && String.valueOf(y).matches("-?[0-9.]+"))
                    return VALUES.compare(Double.valueOf((String) x), Double.valueOf((String) y));
                return VALUES.compare(x, y);
            }
        });
    }

    /** The words at the places of v's set bits: letters run together, longer words joined by ", ". */
    private static String bitWords(String v, List<String> words)
    {
        String out = "";
        for (int i = 0; i < words.size(); i++)
            if (((long) numeric(v) & (1L << i)) != 0)
                out += (out.length() > 0 && words.get(i).length() > 1 ? ", " : "") + words.get(i).replace('_', ' ');
        return out;
    }

    /** The values a row writes, in order, while writeSorted collects them; else null. */
    private List<Object> _cells;

    private void cell(Object v)
    {
        if (_cells != null) _cells.add(v);
    }

    /**
     * Writes each row of a block by the fields from body to end, the rows in the order of the
     * value each writes at the place (from 0, counting every value it writes); equal keys keep
     * their order.
     */
    private void writeSorted(DataOutputStream out, List<String> sig, int body, int end, List<Map<String, ?>> ctx, Map<String, Object> req, List<Map<String, ?>> rows, int place) throws Exception
    {
        List<Object[]> written = new ArrayList<Object[]>();
        List<Object> outer = _cells;
        for (Map<String, ?> row : rows)
        {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            _cells = new ArrayList<Object>();
            ctx.add(row);
            write(new DataOutputStream(buf), sig, body, end, ctx, req);
            ctx.remove(ctx.size() - 1);
            written.add(new Object[] {_cells.size() > place ? _cells.get(place) : "", buf});
        }
        _cells = outer;
        java.util.Collections.sort(written, new java.util.Comparator<Object[]>() {
            public int compare(Object[] a, Object[] b)
            {
                return VALUES.compare(a[0], b[0]);
            }
        });
        for (Object[] w : written)
            ((ByteArrayOutputStream) w[1]).writeTo(out);
    }

    /** Whether a filter on the value is left out: an empty value, zero or a negative number. */
    private static boolean skipped(String v)
    {
        return v.length() == 0 || v.equals("0") || v.matches("-[0-9]+");
    }

    /** The index of the first answer field of the block opened at sig[at], past its filters and semi-joins. */
    private static int bodyStart(List<String> sig, int at, int end)
    {
        int b = at + 1;
        while (b < end && !sig.get(b).contains(":") && (!sig.get(b).contains("[") || sig.get(b).startsWith("+")))
            b = sig.get(b).contains("[") ? close(sig, b) + 1 : b + 1;
        return b;
    }

    private static final java.util.regex.Pattern DAYS = java.util.regex.Pattern.compile("(.*[^-+])([-+][0-9]+)");

    /**
     * The records of the block opened at sig[at] that pass its filters (ending at body) and its
     * semi-joins "+G[TABLE ...]" (a record passes when the semi-join, evaluated with the record
     * innermost, matches a record; left out when the field G is empty or zero). "f==g" compares
     * even when g is empty or zero; a field "a,b@g" is a when g is 0, b when 1; "f&=g" lets through
     * the records whose f has every bit of g, "f^=g" those with none; a date filter's value "g-N"
     * or "g+N" is g moved by N days. The TABLE "_NAME" is the context's list NAME; "TABLE/a,b"
     * gives the first record of each group of records with equal a and b, with the group's
     * records as its list "_group" ("a:N" groups by a's first N characters).
     */
    @SuppressWarnings("unchecked")
    private List<Map<String, ?>> select(List<String> sig, int at, int body, List<Map<String, ?>> ctx) throws Exception
    {
        String t = sig.get(at);
        String[] source = t.substring(t.indexOf('[') + 1).split("/", 2);
        List<String[]> filters = new ArrayList<String[]>();
        List<Integer> joins = new ArrayList<Integer>();
        for (int b = at + 1; b < body; b++)
        {
            String s = sig.get(b);
            if (s.contains("["))
            {
                String guard = s.substring(1, s.indexOf('['));
                if (guard.length() == 0 || !skipped(lookup(ctx, guard))) joins.add(b);
                b = close(sig, b);
                continue;
            }
            String[] f = s.split("=", 2);
            boolean strict = f[1].startsWith("=");
            if (strict) f[1] = f[1].substring(1);
            char op = f[0].charAt(f[0].length() - 1);
            String name = f[0].replaceAll("[?<>!~&^*]", "");
            if (name.contains("@"))
            {
                String[] alts = name.substring(0, name.indexOf('@')).split(",");
                int pick = (int) numeric(lookup(ctx, name.substring(name.indexOf('@') + 1)));
                name = alts[Math.max(0, Math.min(pick, alts.length - 1))];
            }
            String value = lookup(ctx, f[1]);
            java.util.regex.Matcher days = DAYS.matcher(f[1]);
            if ((op == '<' || op == '>') && !f[1].startsWith("'") && days.matches())
            {
                String d = lookup(ctx, days.group(1));
                value = d.length() < 10 ? "" : java.time.LocalDate.parse(d.substring(0, 10)).plusDays(Integer.parseInt(days.group(2).replace("+", ""))).toString();
            }
            if (strict || !skipped(value)) filters.add(new String[] {name, String.valueOf(op), value, f[0].contains("?") ? "?" : ""});
        }
        List<Map<String, ?>> records = new ArrayList<Map<String, ?>>();
        if (!source[0].startsWith("_"))
            records.addAll(records(source[0]));
        else
            for (int c = ctx.size() - 1; c >= 0 && records.isEmpty(); c--)
                if (ctx.get(c).get(source[0]) instanceof List) records.addAll((List<Map<String, ?>>) ctx.get(c).get(source[0]));
        List<Map<String, ?>> rows = new ArrayList<Map<String, ?>>();
        next:
        for (Map<String, ?> rec : records)
        {
            for (String[] f : filters)
            {
                String v = rec.get(f[0]) instanceof String ? (String) rec.get(f[0]) : "";
                char op = f[1].charAt(0);
                if (v.length() == 0 && f[3].length() > 0) continue;
                if (op == '>' || op == '<')
                {
                    boolean numbers = v.matches("-?[0-9.]+") && f[2].matches("-?[0-9.]+");
                    int c = numbers ? Double.compare(Double.parseDouble(v), Double.parseDouble(f[2]))
                        : v.substring(0, Math.min(10, v.length())).compareTo(f[2].substring(0, Math.min(10, f[2].length())));
                    if (op == '>' ? c < 0 : c > 0) continue next;
                }
                else if (op == '~')
                {
                    if (!v.toLowerCase().contains(f[2].toLowerCase())) continue next;
                }
                else if (op == '&' || op == '^')
                {
                    long bits = (long) numeric(v) & (long) numeric(f[2]);
                    if (op == '&' ? bits != (long) numeric(f[2]) : bits != 0) continue next;
                }
                else if (op == '*')
                {
                    if (!anyOfBits(rec, f[0], f[2])) continue next;
                }
                else if (op == '!' ? f[2].equals(v) : !f[2].equals(v)) continue next;
            }
            ctx.add(rec);
            boolean pass = true;
            for (int j = 0; j < joins.size() && pass; j++)
                pass = !select(sig, joins.get(j), bodyStart(sig, joins.get(j), close(sig, joins.get(j))), ctx).isEmpty();
            ctx.remove(ctx.size() - 1);
            if (pass) rows.add(rec);
        }
        if (source.length > 1)
        {
            String keys = groupKeys(source[1], ctx);
            Map<String, Map<String, Object>> groups = new LinkedHashMap<String, Map<String, Object>>();
            for (Map<String, ?> rec : rows)
            {
                String key = "";
                for (String k : keys.split(","))
                    key += part(rec, k) + "|";
                if (!groups.containsKey(key))
                {
                    Map<String, Object> first = new HashMap<String, Object>(rec);
                    if (!keys.equals(source[1])) first.keySet().retainAll(java.util.Arrays.asList(keys.split(",")));
                    first.put("_group", new ArrayList<Map<String, ?>>());
                    groups.put(key, first);
                }
                ((List<Map<String, ?>>) groups.get(key).get("_group")).add(rec);
            }
            rows = new ArrayList<Map<String, ?>>(groups.values());
        }
        return rows;
    }

    /**
     * A field's value in the innermost record of the context that holds it, "" if none does; each
     * leading "^" skips one innermost record, so "^id" is the id of the enclosing record.
     */
    private static String lookup(List<Map<String, ?>> ctx, String field)
    {
        if (field.startsWith("'")) return field.substring(1, field.length() - 1);
        if (field.startsWith("*")) field = lookup(ctx, field.substring(1)).toLowerCase();
        int skip = 0;
        while (field.startsWith("^"))
        {
            field = field.substring(1);
            skip++;
        }
        for (int i = ctx.size() - 1 - skip; i >= 0; i--)
        {
            Object v = ctx.get(i).get(field);
            if (v instanceof String) return (String) v;
        }
        return "";
    }

    /**
     * Writes answer fields "t:name" from the context (an offset such as "i:type-1" is added to an
     * int, "t:'lit'" writes the literal, "s:last,first" joins the non-empty values with ", ",
     * "i:amount*100" writes a decimal scaled to an int, "s:*g" the field named by g's value in
     * lower case); "[table f=g f2='lit' ... ]" repeats its inside for each
     * record of the table whose field f equals the context's g (filters on an empty, zero or
     * negative g are skipped; "f?=g" also lets records without f through); "#[" writes the
     * count first, "]0" a zero after the last, "]1" insists on one record, "]?" takes the last
     * record or, when none, blanks (a join); "@[" repeats over the request's list; "![" answers the status after its "]" when
     * a record matches, "?[" when none does; "%[" writes the
     * number of records, or with one field inside the sum of that field. A filter "f>=g" or "f<=g"
     * compares numbers as numbers, else dates by their first ten characters, "f!=g" lets all but g through, "f~=g" those
     * that hold g (any case); with "f?" a record without f, or with it empty, passes; select()
     * tells the other filters. A number field may be an expression ("i:a-b", "f:duration/60"),
     * "%NAME[" keeps its count or sum as the request's NAME instead of writing it, "t:NAME+=expr"
     * adds the value to the request's NAME and writes nothing, and "s:f@LABELS" writes the word of
     * the def LABELS whose place (from 0) is f's value ("_" for a blank). "=TABLE[" stores for
     * each of its records a record of TABLE made of its fields ("t:name" the record's value,
     * "t:name=expr" the expression's; with an id, that stored record is updated), its inner blocks
     * run first for the values they keep for that record alone; each record of a group takes the
     * stored id in its field TABLE, and the number stored is the answer's detail code.
     */
    @SuppressWarnings("unchecked")
    private void write(DataOutputStream out, List<String> sig, int from, int to, List<Map<String, ?>> ctx, Map<String, Object> req) throws Exception
    {
        for (int i = from; i < to; i++)
        {
            String t = sig.get(i);
            if (t.contains("["))
            {
                int end = close(sig, i);
                int body = t.startsWith("@") ? i + 1 : bodyStart(sig, i, end);
                List<Map<String, ?>> rows = new ArrayList<Map<String, ?>>();
                if (t.startsWith("@"))
                    rows.addAll((List<Map<String, ?>>) req.get("_list"));
                else
                    rows = select(sig, i, body, ctx);
                String closing = sig.get(end);
                if (closing.equals("]1") && rows.size() != 1)
                    throw new Answer(3, 0, "no such record in " + t.substring(1));
                if (t.startsWith("!") || t.startsWith("?"))
                {
                    if (rows.isEmpty() == t.startsWith("?"))
                        throw new Answer(Integer.parseInt(closing.substring(1)), 0, "");
                    i = end;
                    continue;
                }
                if (t.startsWith("="))
                {
                    String table = t.substring(1, t.indexOf('['));
                    int stored = 0;
                    for (Map<String, ?> row : rows)
                    {
                        Map<String, Object> kept = new HashMap<String, Object>(req);
                        Map<String, String> rec = new LinkedHashMap<String, String>();
                        ctx.add(row);
                        for (int b = body; b < end; b++)
                        {
                            String f = sig.get(b);
                            if (f.contains("["))
                            {
                                write(new DataOutputStream(new ByteArrayOutputStream()), sig, b, close(sig, b) + 1, ctx, req);
                                b = close(sig, b);
                                continue;
                            }
                            String[] name = f.substring(f.indexOf(':') + 1).split("=", 2);
                            String expr = name.length > 1 ? name[1] : name[0];
                            rec.put(name[0], "ifyh".indexOf(f.charAt(0)) >= 0 ? number(eval(ctx, expr)) : lookup(ctx, expr));
                        }
                        ctx.remove(ctx.size() - 1);
                        req.clear();
                        req.putAll(kept);
                        int id = store(table, rec);
                        if (row.get("_group") != null)
                            for (Map<String, String> r : (List<Map<String, String>>) row.get("_group")) r.put(table, String.valueOf(id));
                        stored++;
                    }
                    req.put("_stored", String.valueOf(stored));
                    i = end;
                    continue;
                }
                if (t.startsWith("%"))
                {
                    String field = body < end ? sig.get(body) : null;
                    double sum = aggregate(rows, field, ctx);
                    String into = t.substring(1, t.indexOf('['));
                    if (into.length() > 0) req.put(into, number(sum));
                    else if (field != null && field.startsWith("f")) out.writeFloat((float) sum);
                    else out.writeInt((int) Math.round(sum));
                    if (into.length() == 0) cell(sum);
                    i = end;
                    continue;
                }
                String order = sortKey(t, ctx);
                if (order != null && !order.matches("[0-9]+")) sortByField(rows, order);
                if (closing.equals("]?"))
                {
                    Map<String, String> blank = new HashMap<String, String>();
                    for (int b = body; b < end; b++)
                        blank.put(sig.get(b).substring(sig.get(b).indexOf(':') + 1), "");
                    if (rows.isEmpty()) rows.add(blank);
                    rows = rows.subList(rows.size() - 1, rows.size());
                }
                if (t.startsWith("#")) out.writeInt(rows.size());
                if (order != null && order.matches("[0-9]+"))
                    writeSorted(out, sig, body, end, ctx, req, rows, Integer.parseInt(order));
                else
                for (Map<String, ?> row : rows)
                {
                    ctx.add(row);
                    write(out, sig, body, end, ctx, req);
                    ctx.remove(ctx.size() - 1);
                }
                if (closing.equals("]0")) out.writeInt(0);
                i = end;
                continue;
            }
            String type = t.substring(0, t.indexOf(':'));
            String field = t.substring(t.indexOf(':') + 1);
            if (field.contains("+="))
            {
                String into = field.substring(0, field.indexOf("+="));
                req.put(into, number(numeric(lookup(ctx, into)) + eval(ctx, field.substring(field.indexOf("+=") + 2))));
                continue;
            }
            if (field.startsWith("_") && field.contains("="))
            {
                req.put(field.substring(0, field.indexOf('=')), number(eval(ctx, field.substring(field.indexOf('=') + 1))));
                continue;
            }
            String labels = field.contains("@") ? field.substring(field.indexOf('@') + 1) : null;
            if (labels != null) field = field.substring(0, field.indexOf('@'));
            boolean calc = "ifyh".indexOf(type.charAt(0)) >= 0 && !field.startsWith("'") && field.substring(1).matches(".*[-+*/].*");
            String v = calc ? number(eval(ctx, field)) : lookup(ctx, field);
            if (field.contains(",") && !field.startsWith("'"))
            {
                v = "";
                for (String part : field.split(","))
                    if (lookup(ctx, part).length() > 0) v += (v.length() > 0 ? ", " : "") + lookup(ctx, part);
            }
            if (labels != null && labels.startsWith("*"))
            {
                v = bitWords(v, _macros.get(labels.substring(1)));
                labels = null;
            }
            if (labels != null && v.length() > 0 && numeric(v) >= 0 && numeric(v) < _macros.get(labels).size())
                v = _macros.get(labels).get((int) numeric(v)).replace('_', ' ');
            cell("ifyh".indexOf(type.charAt(0)) >= 0 ? (Object) numeric(v) : v);
            switch (type.charAt(0))
            {
                case 'i': out.writeInt((int) Math.round(numeric(v))); break;
                case 's': out.writeUTF(v); break;
                case 'b': out.writeBoolean(v.equals("1") || v.equals("true")); break;
                case 'y': out.writeByte((int) Math.round(numeric(v))); break;
                case 'h': out.writeShort((int) Math.round(numeric(v))); break;
                case 'f': out.writeFloat(v.length() == 0 ? 0f : Float.parseFloat(v)); break;
                case 'v':
                    int bits = num(v);
                    int count = bits == 0 ? 0 : 4 - Integer.numberOfLeadingZeros(bits) / 8;
                    out.writeByte(count);
                    for (int b = 0; b < count; b++) out.writeByte(bits >>> (8 * b));
                    break;
                case 'x':
                    byte[] data = Base64.getDecoder().decode(v);
                    out.writeInt(data.length);
                    out.write(data);
                    break;
                default: throw new IllegalArgumentException("type " + type);
            }
        }
    }

    //-------------------------
    // Rules of single transactions
    //-------------------------

    /** A grouping key's value: the field, or with "f:N" its first N characters. */
    private static String part(Map<String, ?> rec, String key)
    {
        String[] k = key.split(":");
        String v = String.valueOf(rec.get(k[0]));
        return k.length > 1 ? v.substring(0, Math.min(v.length(), Integer.parseInt(k[1]))) : v;
    }

    /**
     * KEY "-F:a,b": a request whose F is 1 is the first of a list that replaces the records whose
     * a and b equal its own; then the request is stored as a new record.
     */
    private int storeClobbered(Layout layout, Map<String, Object> req)
    {
        String[] key = layout._key.substring(1).split(":");
        if (num((String) req.remove(key[0])) == 1)
        {
            next:
            for (Iterator<Map<String, String>> it = table(layout._table).iterator(); it.hasNext();)
            {
                Map<String, String> rec = it.next();
                for (String k : key[1].split(","))
                    if (!String.valueOf(req.get(k)).equals(rec.get(k))) continue next;
                it.remove();
            }
        }
        return storeTree(layout._table, req);
    }

    /**
     * KEY "!F": F is unique (in any case); a value another record has is stored as the value with
     * the lowest number after it that none has, answered as status 6 with that value.
     */
    private int storeUnique(Layout layout, Map<String, Object> req) throws Answer
    {
        String field = layout._key.substring(1);
        String value = (String) req.get(field);
        String free = value;
        for (int n = 1; taken(layout._table, field, free, num((String) req.get("id"))); n++)
            free = value + n;
        req.put(field, free);
        int id = storeTree(layout._table, req);
        if (!free.equals(value)) throw new Answer(6, id, free);
        return id;
    }

    private boolean taken(String tableName, String field, String value, int id)
    {
        for (Map<String, String> rec : table(tableName))
            if (value.equalsIgnoreCase(rec.get(field)) && num(rec.get("id")) != id) return true;
        return false;
    }

    /**
     * The actions of ClaimItemOp on the claim item each list item's parent names, due being what
     * is still pending: Paid (1) pays all that is due, Partial (2) pays its amount, Adjust (5)
     * takes its adjustments off what is due and UnAdjust (6) puts them back; Denied, Rebill and
     * Void leave the amounts. Each result keeps the amount the action moved.
     */
    @SuppressWarnings("unchecked")
    private void applyClaimActions(Map<String, Object> req)
    {
        for (Map<String, Object> item : (List<Map<String, Object>>) req.get("_list"))
        {
            for (Map<String, String> ci : table("claimitem"))
            {
                if (!ci.get("id").equals(item.get("parent"))) continue;
                int action = num((String) item.get("action"));
                double paid = numeric(ci.get("paid"));
                double due = numeric(ci.get("due"));
                double amount = numeric((String) item.get("amount"));
                double adjusted = 0;
                for (String f : new String[] {"op", "con", "wo", "np", "ded", "cp", "ci"})
                    adjusted += numeric((String) item.get(f));
                if (action == 1) amount = due;
                if (action == 1 || action == 2)
                {
                    paid += amount;
                    due -= amount;
                }
                if (action == 5 || action == 6)
                {
                    amount = adjusted;
                    due += action == 5 ? -adjusted : adjusted;
                }
                ci.put("paid", number(Math.round(paid * 100) / 100.0));
                ci.put("due", number(Math.round(due * 100) / 100.0));
                item.put("amount", number(Math.round(amount * 100) / 100.0));
            }
        }
    }

    /**
     * A note's pay from its therapist's pay scale: the rate (d, in cents) of the scale's rate row
     * for the note's code group (a, 0 any) and a credential of the therapist (b, 0 any) with the
     * most minimum units (c) the note reaches, per hour, unit or note by the scale's basis; a
     * note paid by a rate row is paid its duration and units. A note posted to a payroll keeps
     * its pay.
     */
    private void notePay(Map<String, String> note)
    {
        if (num(note.get("payroll")) > 0) return;
        Map<String, String> therapist = byId("therapist", note.get("therapist"));
        Map<String, String> scale = therapist == null ? null : byId("payscale", therapist.get("payscale"));
        double pay = 0;
        int duration = 0;
        int units = 0;
        if (scale != null)
        {
            Map<String, String> best = null;
            for (Map<String, String> rate : table("payscalerate"))
            {
                if (!scale.get("id").equals(rate.get("payscale"))) continue;
                if (num(rate.get("a")) != 0 && num(rate.get("a")) != num(note.get("codegroup"))) continue;
                if (num(rate.get("b")) != 0 && !credentialed(note.get("therapist"), rate.get("b"))) continue;
                if (num(note.get("units")) < num(rate.get("c"))) continue;
                if (best == null || num(rate.get("c")) > num(best.get("c"))) best = rate;
            }
            double rate = best == null ? 0 : num(best.get("d")) / 100.0;
            int basis = num(scale.get("basis"));
            pay = basis == 1 ? num(note.get("duration")) / 3600.0 * rate : basis == 2 ? num(note.get("units")) * rate : basis == 3 ? rate : 0;
            if (best != null)
            {
                duration = num(note.get("duration"));
                units = num(note.get("units"));
            }
        }
        note.put("payamount", number(Math.round(pay * 100) / 100.0));
        note.put("payduration", String.valueOf(duration));
        note.put("payunits", String.valueOf(units));
    }

    /**
     * A note's units: its billed time in the units of the duration set of its service (its code
     * group) for its patient's client, to the nearest unit; Milan_PostInvoices invoices these.
     */
    private void noteUnits(Map<String, String> note)
    {
        Map<String, String> patient = byId("patient", note.get("patient"));
        for (Map<String, String> group : table("clientcodegroup"))
        {
            Map<String, String> set = byId("durationset", group.get("durationset"));
            if (patient != null && set != null && group.get("client").equals(patient.get("client")) && group.get("codegroup").equals(note.get("codegroup")))
                note.put("units", String.valueOf(Math.round(num(note.get("billduration")) / numeric(set.get("seconds")))));
        }
    }

    /** A note posted to a payroll keeps that payroll and its pay when a new revision is stored. */
    private static void keepPosted(Map<String, String> note, Map<String, String> rec)
    {
        if (num(note.get("payroll")) > 0)
            rec.keySet().removeAll(java.util.Arrays.asList("payroll", "payamount", "payduration", "payunits"));
    }

    private Map<String, String> byId(String tableName, String id)
    {
        for (Map<String, String> rec : table(tableName))
            if (rec.get("id").equals(id)) return rec;
        return null;
    }

    /** Whether the therapist holds the credential (a CredentialTherapist link, type 7). */
    private boolean credentialed(String therapist, String credential)
    {
        for (Map<String, String> acl : table("acl"))
            if ("7".equals(acl.get("type")) && credential.equals(acl.get("itema")) && therapist.equals(acl.get("itemb"))) return true;
        return false;
    }

    /**
     * Adds the payrolls of the request's list, then marks each new payroll's notes: those of its
     * therapist through its date, not deleted and not yet posted. Answers the payrolls posted.
     */
    private int postPayroll(Layout layout, Map<String, Object> req)
    {
        int count = set(layout, req);
        List<Map<String, String>> payrolls = table(layout._table);
        for (Map<String, String> payroll : payrolls.subList(payrolls.size() - count, payrolls.size()))
        {
            for (Map<String, String> note : table("service"))
            {
                String start = note.get("start") == null ? "" : note.get("start");
                if (String.valueOf(payroll.get("therapist")).equals(note.get("therapist")) && !"1".equals(note.get("deleted"))
                    && num(note.get("payroll")) <= 0 && start.length() >= 10 && start.substring(0, 10).compareTo(payroll.get("through")) <= 0)
                    note.put("payroll", payroll.get("id"));
            }
        }
        return count;
    }
}
