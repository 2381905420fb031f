package app.core.model.forum;

import java.util.List;

/**
 * A board of a forum with its sub-boards.
 */
public class ForumBoard {
    public String id;
    public String name;
    public List<ForumBoard> children;
}
