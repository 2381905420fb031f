package app.core.model.forum;

/**
 * A forum's counts; a count the server does not give stays null.
 */
public class StatisticsData {
    public Long totalThreads;
    public Long totalPosts;
    public Long totalMembers;
    public Long activeMembers;
    public Long totalOnline;
    public Long guestOnline;
}
