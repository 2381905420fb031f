/*
 * Answers forum XML-RPC calls from the JSON data file, keeping sessions, registrations and new
 * conversations only in memory, so, unlike a real forum server, nothing it is sent outlives the
 * next start(), which reloads the file and clears every session.
 */
package stub.forum;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.common.ServerStreamConnection;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.server.XmlRpcStreamServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Stand-in for the forum server (none can be had here): XML-RPC over HTTP on the host and port of
 * the Forum module's ForumUrl in the metadata asset. It serves each forum of stubs/data/forum.json
 * under its own path ("/xmlrpc" is the forum named "xmlrpc"), texts as base64 bytes, with a session
 * per cookie: login checks the member's password, answers follow the data and the session. The
 * members' avatar addresses (under "/avatars/") answer with a placeholder image.
 */
public class ForumServer {
    static class Member {
        String id, name, password, avatar, email;
        Date joined;
    }

    static class Thread {
        String title;
        /** The ids of its posts' authors. */
        List<String> authors;
    }

    static class Board {
        String id, name;
        List<Board> boards;
        List<Thread> threads;
        long archivedThreads, archivedPosts;
    }

    static class Conv {
        String id, title, from, body;
        List<String> to;
        Date date;
    }

    static class Forum {
        Map<String, Boolean> features;
        List<Member> members;
        List<Board> boards;
        List<Conv> conversations;
        List<Message> messages;
    }

    static class Message {
        String subject, from, to;
        Date date;
    }

    static class Session {
        Forum forum;
        Member member;
        long seen;
    }

    static class Request extends XmlRpcHttpRequestConfigImpl {
        Session session;
    }

    static final long ONLINE_MILLIS = 15 * 60 * 1000;
    static HttpServer server;
    static Map<String, Forum> forums;
    static final Map<String, Session> sessions = new HashMap<>();

    /** Starts serving unless this JVM already does; each start serves the data file afresh. */
    public static synchronized void start() throws Exception {
        forums = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm").create().fromJson(
                new FileReader("stubs/data/forum.json"), new TypeToken<Map<String, Forum>>() { }.getType());
        sessions.clear();
        if (server != null) return;
        URI url = null;
        JsonObject metadata = JsonParser.parseReader(new FileReader("src/main/assets/metadata.json")).getAsJsonObject();
        for (JsonElement module : metadata.getAsJsonArray("MetadataModules")) {
            JsonObject m = module.getAsJsonObject();
            if ("Forum".equals(m.get("Type").getAsString())) url = URI.create(m.get("ForumUrl").getAsString());
        }
        try {
            server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
        } catch (BindException ex) {
            return; // served by this JVM already, from another class loader
        }
        XmlRpcStreamServer rpc = new XmlRpcStreamServer() { };
        rpc.setHandlerMapping(method -> request -> call(method, ((Request) request.getConfig()).session, request));
        server.createContext("/", exchange -> serve(rpc, exchange));
        server.start();
    }

    static void serve(XmlRpcStreamServer rpc, HttpExchange exchange) throws IOException {
        if (exchange.getRequestURI().getPath().startsWith("/avatars/")) {
            // Every avatar address gets the same placeholder image, unlike a real forum, which
            // serves each member's own picture.
            byte[] image = Files.readAllBytes(Paths.get("stubs/data/avatar.png"));
            exchange.getResponseHeaders().add("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, image.length);
            exchange.getResponseBody().write(image);
            exchange.close();
            return;
        }
        Forum forum = forums.get(exchange.getRequestURI().getPath().substring(1));
        if (forum == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        String sid = cookie == null ? "" : cookie.replaceAll(".*sid=([^;]*).*", "$1");
        Session session = sessions.get(sid);
        if (session == null || session.forum != forum) {
            sid = UUID.randomUUID().toString();
            session = new Session();
            session.forum = forum;
            sessions.put(sid, session);
            exchange.getResponseHeaders().add("Set-Cookie", "sid=" + sid + "; Path=/");
        }
        session.seen = new Date().getTime();
        Request request = new Request();
        request.setEnabledForExtensions(true);
        request.session = session;
        try {
            rpc.execute(request, new ServerStreamConnection() {
                public InputStream newInputStream() {
                    return exchange.getRequestBody();
                }

                public OutputStream newOutputStream() throws IOException {
                    exchange.getResponseHeaders().add("Content-Type", "text/xml");
                    exchange.sendResponseHeaders(200, 0);
                    return exchange.getResponseBody();
                }

                public void close() {
                    exchange.close();
                }
            });
        } catch (XmlRpcException ex) {
            throw new IOException(ex);
        }
    }

    static Object call(String method, Session session, XmlRpcRequest request) throws XmlRpcException {
        Forum forum = session.forum;
        switch (method) {
            case "get_config":
                return new HashMap<>(forum.features);
            case "login":
                Member member = member(forum, text(request.getParameter(0)));
                if (member == null || !member.password.equals(text(request.getParameter(1)))) {
                    throw new XmlRpcException("Wrong user name or password.");
                }
                session.member = member;
                return user(member);
            case "get_user_info":
                member = request.getParameterCount() == 0 ? signedIn(session) : named(forum, text(request.getParameter(0)));
                Map<String, Object> info = user(member);
                long posts = 0;
                for (Thread thread : threads(forum.boards, new LinkedHashMap<>()).keySet()) {
                    posts += Collections.frequency(thread.authors, member.id);
                }
                info.put("post_count", posts);
                info.put("reg_time", member.joined);
                return info;
            case "register":
                String name = text(request.getParameter(0));
                if (member(forum, name) != null) throw new XmlRpcException("The user name " + name + " is taken.");
                if (forum.members == null) forum.members = new ArrayList<>();
                member = new Member();
                member.id = String.valueOf(forum.members.size() + 1);
                member.name = name;
                member.password = text(request.getParameter(1));
                member.email = text(request.getParameter(2));
                member.joined = new Date();
                forum.members.add(member);
                return true;
            case "search_topic":
                return search(forum, text(request.getParameter(0)));
            case "get_online_users":
                return online(session);
            case "get_inbox":
                return inbox(session);
            case "logout_user":
                session.member = null;
                return true;
            case "get_forum":
                return boards(forum.boards);
            case "get_board_stat":
                return statistics(session);
            case "get_conversations":
                return conversations(session, (Integer) request.getParameter(0), (Integer) request.getParameter(1));
            case "new_conversation":
                return newConversation(session, (Object[]) request.getParameter(0),
                        text(request.getParameter(1)), text(request.getParameter(2)));
            default:
                throw new XmlRpcException("No method " + method + ".");
        }
    }

    static Member member(Forum forum, String name) {
        if (forum.members != null) {
            for (Member member : forum.members) if (member.name.equals(name)) return member;
        }
        return null;
    }

    static Member named(Forum forum, String name) throws XmlRpcException {
        Member member = member(forum, name);
        if (member == null) throw new XmlRpcException("No member named " + name + ".");
        return member;
    }

    static Member byId(Forum forum, String id) {
        for (Member member : forum.members) if (member.id.equals(id)) return member;
        return null;
    }

    static Member signedIn(Session session) throws XmlRpcException {
        if (session.member == null) throw new XmlRpcException("Please sign in first.");
        return session.member;
    }

    static Map<String, Object> user(Member member) {
        Map<String, Object> user = new HashMap<>();
        user.put("user_id", member.id);
        user.put("username", bytes(member.name));
        user.put("icon_url", member.avatar == null ? "" : member.avatar);
        return user;
    }

    static Object[] boards(List<Board> boards) {
        List<Object> list = new ArrayList<>();
        if (boards != null) {
            for (Board board : boards) {
                Map<String, Object> map = new HashMap<>();
                map.put("forum_id", board.id);
                map.put("forum_name", bytes(board.name));
                if (board.boards != null) map.put("child", boards(board.boards));
                list.add(map);
            }
        }
        return list.toArray();
    }

    /** Counts threads, posts (listed and archived) and the authors of the posts. */
    static void count(List<Board> boards, long[] counts, Set<String> authors) {
        for (Board board : boards) {
            counts[0] += board.archivedThreads;
            counts[1] += board.archivedPosts;
            if (board.threads != null) {
                for (Thread thread : board.threads) {
                    counts[0]++;
                    counts[1] += thread.authors.size();
                    authors.addAll(thread.authors);
                }
            }
            if (board.boards != null) count(board.boards, counts, authors);
        }
    }

    /** The counts of what the forum has: a forum without boards or members has no such counts. */
    static Map<String, Object> statistics(Session session) throws XmlRpcException {
        Forum forum = session.forum;
        if (!Boolean.TRUE.equals(forum.features.get("guest_statistics"))) signedIn(session);
        Map<String, Object> stat = new HashMap<>();
        long[] counts = new long[2];
        Set<String> authors = new HashSet<>();
        if (forum.boards != null) {
            count(forum.boards, counts, authors);
            stat.put("total_threads", counts[0]);
            stat.put("total_posts", counts[1]);
        }
        if (forum.members != null) {
            Set<Member> online = new HashSet<>();
            long guests = 0;
            for (Session other : live(forum)) {
                if (other.member != null) online.add(other.member);
                else guests++;
            }
            stat.put("total_members", (long) forum.members.size());
            stat.put("active_members", (long) authors.size());
            stat.put("total_online", online.size() + guests);
            stat.put("guest_online", guests);
        }
        return stat;
    }

    /** The member's conversations from start to last (from 0), newest first. */
    static Object[] conversations(Session session, int start, int last) throws XmlRpcException {
        Member member = signedIn(session);
        List<Conv> mine = new ArrayList<>();
        for (Conv conv : session.forum.conversations) {
            if (conv.from.equals(member.id) || conv.to.contains(member.id)) mine.add(conv);
        }
        mine.sort((a, b) -> b.date.compareTo(a.date));
        List<Object> list = new ArrayList<>();
        for (int i = start; i <= last && i < mine.size(); i++) {
            Conv conv = mine.get(i);
            Map<String, Object> participants = new HashMap<>();
            participants.put(conv.from, user(byId(session.forum, conv.from)));
            for (String id : conv.to) participants.put(id, user(byId(session.forum, id)));
            Map<String, Object> map = new HashMap<>();
            map.put("conv_id", conv.id);
            map.put("conv_subject", bytes(conv.title));
            map.put("msg_author_id", conv.from);
            map.put("last_conv_time", conv.date);
            map.put("participants", participants);
            list.add(map);
        }
        return list.toArray();
    }

    static String newConversation(Session session, Object[] to, String subject, String body) throws XmlRpcException {
        Conv conv = new Conv();
        conv.from = signedIn(session).id;
        conv.to = new ArrayList<>();
        for (Object name : to) conv.to.add(named(session.forum, text(name)).id);
        conv.id = String.valueOf(session.forum.conversations.size() + 1);
        conv.title = subject;
        conv.body = body;
        conv.date = new Date();
        session.forum.conversations.add(conv);
        return conv.id;
    }

    /** Each thread of the boards and of their sub-boards, with its board. */
    static Map<Thread, Board> threads(List<Board> boards, Map<Thread, Board> out) {
        for (int i = 0; boards != null && i < boards.size(); i++) {
            if (boards.get(i).threads != null) for (Thread thread : boards.get(i).threads) out.put(thread, boards.get(i));
            threads(boards.get(i).boards, out);
        }
        return out;
    }

    /** The topics whose titles hold the query, whatever its case. */
    static Object[] search(Forum forum, String query) {
        List<Object> list = new ArrayList<>();
        for (Map.Entry<Thread, Board> entry : threads(forum.boards, new LinkedHashMap<>()).entrySet()) {
            if (!entry.getKey().title.toLowerCase().contains(query.toLowerCase())) continue;
            Map<String, Object> map = new HashMap<>();
            map.put("topic_title", bytes(entry.getKey().title));
            map.put("forum_name", bytes(entry.getValue().name));
            list.add(map);
        }
        return list.toArray();
    }

    /** The forum's sessions seen within ONLINE_MILLIS. */
    static List<Session> live(Forum forum) {
        long now = new Date().getTime();
        List<Session> live = new ArrayList<>();
        for (Session session : sessions.values()) {
            if (session.forum == forum && now - session.seen <= ONLINE_MILLIS) live.add(session);
        }
        return live;
    }

    /** The members signed in on a live session, by name. */
    static Object[] online(Session session) {
        Map<String, Object> online = new TreeMap<>();
        for (Session other : live(session.forum)) {
            if (other.member != null) online.put(other.member.name, user(other.member));
        }
        return online.values().toArray();
    }

    /** The signed-in member's messages, newest first. */
    static Object[] inbox(Session session) throws XmlRpcException {
        Member member = signedIn(session);
        List<Message> mine = new ArrayList<>();
        if (session.forum.messages != null) {
            for (Message message : session.forum.messages) if (message.to.equals(member.id)) mine.add(message);
        }
        mine.sort((a, b) -> b.date.compareTo(a.date));
        List<Object> list = new ArrayList<>();
        for (Message message : mine) {
            Map<String, Object> map = new HashMap<>();
            map.put("msg_subject", bytes(message.subject));
            map.put("msg_from", bytes(byId(session.forum, message.from).name));
            map.put("sent_date", message.date);
            list.add(map);
        }
        return list.toArray();
    }

    static String text(Object value) {
        return value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8) : (String) value;
    }

    static byte[] bytes(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }
}
