package app.model.forum;

import java.util.List;

/**
 * One page of the member's conversations, newest first.
 */
public class ConversationPage {
    public List<Conversation> conversations;
}
