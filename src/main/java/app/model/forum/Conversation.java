package app.model.forum;

import java.util.Date;
import java.util.Map;

/**
 * A private conversation; userData holds its participants by user id (username bytes, icon_url).
 */
public class Conversation {
    public String id;
    public String title;
    public String authorId;
    public Date date;
    public Map<String, Object> userData;
}
