package app.core.model.forum;

/**
 * The member signed in to a forum.
 */
public class ForumUser {
    public String userId;
    public String userName;
    public String avatarUrl;
}
