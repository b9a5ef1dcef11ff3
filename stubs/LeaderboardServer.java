/*
 * Serves POST requests under /services/hybrid/ on the loopback address. Each request body starts
 * with three UTF strings that are skipped, and answer then dispatches on the endpoint name under
 * the object's lock. Accounts are kept in memory by name. createAccount gives each new one a
 * random four-digit PIN and prints it, login checks the PIN and hands out a random hex key, and
 * reportStats and getLeaderBoard find the account by that key. Every reply begins with an int
 * code: 0 on success, otherwise a code followed by a UTF message; an unreadable body gives code 1.
 * reportStats keeps, for each table, the row with the highest first column.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the game's leaderboard server (the real one can't be had here), written from the
 * protocol that LeaderboardController.run() speaks: POST BASE/services/hybrid/ENDPOINT, a body of
 * DataOutputStream fields, a reply of an int code (0 = success, else a UTF error text) and the data.
 * It keeps the accounts, the reported games and the best scores while it runs, on this machine only.
 * A new account's PIN is printed here, as the real server would send it by SMS.
 * Usage: java -cp target/test-classes LeaderboardServer [PORT]   (the game's config p names the port: 8080)
 */
public final class LeaderboardServer {

    static final int UNKNOWN_ACCOUNT = 100;
    static final int UNKNOWN_PLAYER = 200;
    static final int NAME_TAKEN = 300;
    static final Pattern SCORE = Pattern.compile("\"T-(\\d+)-C-(\\d+)\":\\[(-?\\d+)\\]");

    static final class Account {
        String name, phone, pin, key;
        int games, total;
        Map<Integer, int[]> best = new LinkedHashMap<>(); // table -> its columns
    }

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Random random = new Random();
    private HttpServer server;

    public static void main(String[] args) throws IOException {
        new LeaderboardServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/services/hybrid/", this::handle);
        server.start();
        System.out.println("Leaderboard stand-in on http://localhost:" + port + "/");
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized String pinOf(String name) {
        return accounts.containsKey(name) ? accounts.get(name).pin : null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String endpoint = exchange.getRequestURI().getPath().substring("/services/hybrid/".length());
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(reply);
        try (DataInputStream in = new DataInputStream(exchange.getRequestBody())) {
            in.readUTF(); // game id
            in.readUTF(); // player id
            in.readUTF(); // MIDlet version
            synchronized (this) {
                answer(endpoint, in, out);
            }
        } catch (IOException e) {
            reply.reset();
            out.writeInt(1);
            out.writeUTF("Bad request: " + e);
        }
        exchange.sendResponseHeaders(200, reply.size());
        exchange.getResponseBody().write(reply.toByteArray());
        exchange.close();
    }

    private void answer(String endpoint, DataInputStream in, DataOutputStream out) throws IOException {
        switch (endpoint) {
            case "createAccount": {
                Account a = new Account();
                a.name = in.readUTF();
                a.phone = in.readUTF();
                if (accounts.containsKey(a.name)) {
                    out.writeInt(NAME_TAKEN);
                    out.writeUTF("The name " + a.name + " is taken.");
                    return;
                }
                a.pin = String.format("%04d", random.nextInt(10000));
                accounts.put(a.name, a);
                System.out.println("New account " + a.name + " (" + a.phone + "), PIN " + a.pin);
                out.writeInt(0);
                return;
            }
            case "login": {
                Account a = accounts.get(in.readUTF());
                String pin = in.readUTF();
                if (a == null || !a.pin.equals(pin)) {
                    out.writeInt(UNKNOWN_ACCOUNT);
                    out.writeUTF("Unknown name or wrong PIN.");
                    return;
                }
                a.key = Long.toHexString(random.nextLong());
                out.writeInt(0);
                out.writeUTF(a.key);
                return;
            }
            case "reportStats": {
                Account a = byKey(in.readUTF(), out);
                if (a == null)
                    return;
                in.readInt(); // reports sent with this key
                a.games += in.readInt();
                a.total += in.readInt();
                Matcher m = SCORE.matcher(in.readUTF());
                Map<Integer, int[]> sent = new LinkedHashMap<>();
                while (m.find()) {
                    int[] row = sent.computeIfAbsent(Integer.parseInt(m.group(1)), t -> new int[8]);
                    row[Integer.parseInt(m.group(2))] = Integer.parseInt(m.group(3));
                }
                for (Map.Entry<Integer, int[]> e : sent.entrySet()) {
                    int[] old = a.best.get(e.getKey());
                    if (old == null || e.getValue()[0] > old[0])
                        a.best.put(e.getKey(), e.getValue());
                }
                out.writeInt(0);
                return;
            }
            case "getLeaderBoard": {
                Account a = byKey(in.readUTF(), out);
                if (a == null)
                    return;
                int rows = in.readInt();
                in.readInt();
                int first = in.readInt(), last = in.readInt();
                List<Account> overall = ranked(-1);
                out.writeInt(0);
                out.writeUTF("Thanks for playing, " + a.name + "!");
                out.writeInt(a.games);
                out.writeInt(a.total);
                out.writeInt(overall.indexOf(a) + 1);
                out.writeInt(overall.size());
                for (int t = first; t <= last; t++) {
                    List<Account> table = ranked(t);
                    writeTable(out, table, a, rows, t);
                }
                writeTable(out, overall, a, rows, -1);
                out.writeBoolean(false);
                return;
            }
            default:
                out.writeInt(1);
                out.writeUTF("Unknown request " + endpoint);
        }
    }

    private Account byKey(String key, DataOutputStream out) throws IOException {
        for (Account a : accounts.values())
            if (key.equals(a.key))
                return a;
        out.writeInt(UNKNOWN_PLAYER);
        out.writeUTF("Unknown player: log in again.");
        return null;
    }

    // The players of a table (-1: the overall one, by total score), best first
    private List<Account> ranked(int table) {
        List<Account> list = new ArrayList<>();
        for (Account a : accounts.values())
            if (table < 0 ? a.games > 0 : a.best.containsKey(table))
                list.add(a);
        list.sort((x, y) -> table < 0 ? y.total - x.total : y.best.get(table)[0] - x.best.get(table)[0]);
        return list;
    }

    // A table: rows, columns, its player count, the player's rank, then rank, name and scores per row
    private void writeTable(DataOutputStream out, List<Account> table, Account player, int rows, int t) throws IOException {
        int shown = Math.min(rows, table.size());
        out.writeBoolean(true);
        out.writeInt(shown);
        out.writeInt(t < 0 ? 3 : 4);
        out.writeInt(table.size());
        out.writeInt(table.indexOf(player) + 1);
        for (int i = 0; i < shown; i++) {
            Account a = table.get(i);
            out.writeUTF("" + (i + 1));
            out.writeUTF(a.name);
            if (t < 0) {
                out.writeUTF("" + a.total);
            } else {
                out.writeUTF("" + a.best.get(t)[0]);
                out.writeUTF("" + a.best.get(t)[1]);
            }
        }
    }
}
