/*
 * Keeps one ForumAccount per module id in accounts, creating it on first lookup with a ForumClient
 * for that module's ForumUrl from the metadata, and sends named remote calls through that client,
 * turning the answers (maps and object arrays) into forum model objects. Each lookup through
 * getForumAccount also sets current, which signIn and hasSession use, so a module's account must
 * be looked up before signing in to it. Most methods are synchronized on the manager, while the
 * map has its own lock. Some failures come back as ResultWrapper.fail, and others are thrown to
 * the caller.
 */
package com.appyet.context;

import android.text.TextUtils;

import com.appyet.metadata.MetadataModule;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core.model.forum.ForumAccount;
import app.core.model.forum.ForumBoard;
import app.core.model.forum.ForumUser;
import app.core.model.forum.StatisticsData;
import app.core.net.ForumClient;
import app.core.net.ForumClient.ResultWrapper;
import app.core.util.ErrorLogger;
import app.model.forum.Conversation;
import app.model.forum.ConversationPage;

/**
 * The forum modules' accounts (one per module, its server from the module's metadata) and the
 * calls to their servers. signIn and hasSession act on the account last asked for.
 */
@SuppressWarnings("unchecked")
public class ForumManager {
    public ApplicationContext context;
    /**
     * Keyed by module id and also used as the lock for every read and write of the map.
     */
    public final Map<Long, ForumAccount> accounts = new HashMap<>();
    /**
     * The account most recently returned by getForumAccount, whichever method asked for it.
     */
    public ForumAccount current;

    public ForumManager(ApplicationContext context) {
        this.context = context;
    }

    /**
     * Gives the cached account, or builds and caches it. When no metadata module has this id, or
     * the ForumClient constructor throws (logged), the account is cached anyway without a client,
     * and later lookups do not try again.
     */
    public ForumAccount getForumAccount(long moduleId) {
        synchronized (accounts) {
            ForumAccount account = accounts.get(moduleId);
            if (account == null) {
                account = new ForumAccount();
                account.moduleId = moduleId;
                for (MetadataModule module : context.metadata.MetadataModules) {
                    if (module.Id != moduleId) continue;
                    try {
                        account.client = new ForumClient(module.ForumUrl);
                    } catch (Exception ex) {
                        ErrorLogger.log(ex);
                    }
                }
                accounts.put(moduleId, account);
            }
            // Set on every lookup, including hits, so any later call for another module moves
            // current away.
            current = account;
            return account;
        }
    }

    /** The forum's config: its features. */
    public synchronized void loadForumInfo(long moduleId) throws Exception {
        ForumAccount account = getForumAccount(moduleId);
        // The get_config answer is taken as a map and kept whole in forumInfo.
        account.forumInfo = (Map<String, Object>) account.client.call("get_config");
    }

    public boolean hasSession() {
        // Reads current without the manager's lock, so it reflects whichever module was looked up
        // last.
        return current != null && current.client.signedIn;
    }

    public synchronized ResultWrapper<Boolean> signIn(String userName, String password) {
        // A null or empty user name returns a plain ResultWrapper without calling the server.
        if (TextUtils.isEmpty(userName)) return new ResultWrapper<>();
        try {
            current.client.call("login", ForumClient.bytes(userName), ForumClient.bytes(password));
            // Marked signed in only after login returns without throwing; any exception leaves
            // signedIn unchanged and is returned as a failure.
            current.client.signedIn = true;
            return ResultWrapper.ok(true);
        } catch (Exception ex) {
            return ResultWrapper.fail(ex);
        }
    }

    public synchronized void loadUser(long moduleId) throws Exception {
        ForumAccount account = getForumAccount(moduleId);
        // A guest client leaves account.user as it was, with no server call.
        if (!account.client.signedIn) return;
        Map<String, Object> info = (Map<String, Object>) account.client.call("get_user_info");
        ForumUser user = new ForumUser();
        user.userId = ForumClient.text(info.get("user_id"));
        user.userName = ForumClient.text(info.get("username"));
        user.avatarUrl = ForumClient.text(info.get("icon_url"));
        account.user = user;
    }

    /** Ends the signed-in session on the server; the client goes on as a guest. */
    public synchronized boolean refreshSession(long moduleId) {
        ForumClient client = getForumAccount(moduleId).client;
        // Cleared before the logout call, so the client counts as a guest even when the call
        // throws and false is returned.
        client.signedIn = false;
        try {
            client.call("logout_user");
            return true;
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            return false;
        }
    }

    /** Drops the data fetched for the signed-in member, so that screens fetch it again. */
    public synchronized void refreshAll() {
        synchronized (accounts) {
            // Clears only statsData, so the next getStatistics loads the counts again; user and
            // forumInfo stay.
            for (ForumAccount account : accounts.values()) account.statsData = null;
        }
    }

    public synchronized ResultWrapper<List<ForumBoard>> getBoards(long moduleId) {
        try {
            return ResultWrapper.ok(boards((Object[]) getForumAccount(moduleId).client.call("get_forum")));
        } catch (Exception ex) {
            return ResultWrapper.fail(ex);
        }
    }

    /**
     * Walks the list recursively through each entry's child array. For example, one top board
     * whose child array holds two entries becomes one ForumBoard whose children list has two
     * boards.
     */
    public static List<ForumBoard> boards(Object[] list) {
        List<ForumBoard> boards = new ArrayList<>();
        for (Object item : list) {
            Map<String, Object> map = (Map<String, Object>) item;
            ForumBoard board = new ForumBoard();
            board.id = ForumClient.text(map.get("forum_id"));
            board.name = ForumClient.text(map.get("forum_name"));
            if (map.get("child") != null) board.children = boards((Object[]) map.get("child"));
            boards.add(board);
        }
        return boards;
    }

    /** The forum's counts into the account's statsData. */
    public synchronized ResultWrapper<StatisticsData> loadStatsData(long moduleId) {
        ForumAccount account = getForumAccount(moduleId);
        try {
            Map<String, Object> stat = (Map<String, Object>) account.client.call("get_board_stat");
            StatisticsData data = new StatisticsData();
            data.totalThreads = count(stat.get("total_threads"));
            data.totalPosts = count(stat.get("total_posts"));
            data.totalMembers = count(stat.get("total_members"));
            data.activeMembers = count(stat.get("active_members"));
            data.totalOnline = count(stat.get("total_online"));
            data.guestOnline = count(stat.get("guest_online"));
            account.statsData = data;
            return ResultWrapper.ok(data);
        } catch (Exception ex) {
            return ResultWrapper.fail(ex);
        }
    }

    /**
     * A missing value stays null, and any Number becomes a long, e.g. an Integer 42 gives 42L. A
     * non-number throws ClassCastException, which loadStatsData returns as a failure.
     */
    public static Long count(Object value) {
        return value == null ? null : ((Number) value).longValue();
    }

    /** The loaded counts, or a new load (with the server's message when it fails). */
    public ResultWrapper<StatisticsData> getStatistics(long moduleId) {
        // Not synchronized itself; the cached value is read first, and only a null leads into the
        // synchronized loadStatsData.
        StatisticsData data = getForumAccount(moduleId).statsData;
        return data != null ? ResultWrapper.ok(data) : loadStatsData(moduleId);
    }

    /** One page (from 0) of the signed-in member's conversations. */
    public synchronized ResultWrapper<ConversationPage> getConversations(long moduleId, int page, int pageSize) {
        try {
            // The server gets an inclusive start and end index: page 2 with pageSize 20 asks for
            // 40 to 59.
            Object[] list = (Object[]) getForumAccount(moduleId).client.call("get_conversations",
                    page * pageSize, page * pageSize + pageSize - 1);
            ConversationPage result = new ConversationPage();
            result.conversations = new ArrayList<>();
            for (Object item : list) {
                Map<String, Object> map = (Map<String, Object>) item;
                Conversation conversation = new Conversation();
                conversation.id = ForumClient.text(map.get("conv_id"));
                conversation.title = ForumClient.text(map.get("conv_subject"));
                conversation.authorId = ForumClient.text(map.get("msg_author_id"));
                // Cast directly, so the client must decode this field as a Date.
                conversation.date = (Date) map.get("last_conv_time");
                conversation.userData = (Map<String, Object>) map.get("participants");
                result.conversations.add(conversation);
            }
            return ResultWrapper.ok(result);
        } catch (Exception ex) {
            return ResultWrapper.fail(ex);
        }
    }

    /** One call to the module's server in its account's session: the server's answer. */
    public synchronized Object call(long moduleId, String method, Object... params) throws Exception {
        // Raw passthrough for methods this class does not wrap; the answer is returned undecoded
        // and errors are thrown.
        return getForumAccount(moduleId).client.call(method, params);
    }

    /** Starts a conversation with one member; gives the new conversation's id. */
    public synchronized ResultWrapper<String> newConversation(long moduleId, String recipient, String subject, String body) {
        try {
            // The recipient goes as a one-element array, and the returned id is converted with
            // ForumClient.text.
            Object id = getForumAccount(moduleId).client.call("new_conversation",
                    new Object[]{ForumClient.bytes(recipient)}, ForumClient.bytes(subject), ForumClient.bytes(body));
            return ResultWrapper.ok(ForumClient.text(id));
        } catch (Exception ex) {
            return ResultWrapper.fail(ex);
        }
    }
}
