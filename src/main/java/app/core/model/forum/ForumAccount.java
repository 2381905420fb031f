package app.core.model.forum;

import java.util.Map;

import app.core.net.ForumClient;

/**
 * A forum module's account: the forum's config (its features), the signed-in member and the
 * statistics, with the client that talks to the forum.
 */
public class ForumAccount {
    public long moduleId;
    public ForumClient client;
    public Map<String, Object> forumInfo;
    public ForumUser user;
    public StatisticsData statsData;

    public boolean isSignedIn() {
        return user != null;
    }

    public boolean isSearchEnabled() {
        return isEnabled("search");
    }

    public boolean isSignUpEnabled() {
        return isEnabled("sign_up");
    }

    public boolean isMessageEnabled() {
        return isEnabled("messages");
    }

    public boolean isConversationEnabled() {
        return isEnabled("conversations");
    }

    public boolean isPeopleEnabled() {
        return isEnabled("people");
    }

    public boolean isStatisticsEnabled() {
        return isEnabled("statistics");
    }

    public boolean isEnabled(String feature) {
        return forumInfo != null && Boolean.TRUE.equals(forumInfo.get(feature));
    }
}
