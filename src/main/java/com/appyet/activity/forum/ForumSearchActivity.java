/*
 * Lists each topic in the forum's "search_topic" answer as two lines, the topic title and then the
 * board name. The query from the intent is sent as bytes.
 */
package com.appyet.activity.forum;

import com.appyet.context.ForumManager;
import com.phone.shop.app.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.core.net.ForumClient;

/**
 * Search in a forum: the topics whose titles hold ARG_SEARCH_QUERY, each with its board.
 */
public class ForumSearchActivity extends ForumListActivity {
    @Override
    public List<String> load(ForumManager forum) throws Exception {
        List<String> rows = new ArrayList<>();
        // An empty answer leaves no rows, and the no_results line shows.
        for (Object topic : (Object[]) forum.call(moduleId, "search_topic", ForumClient.bytes(getIntent().getStringExtra("ARG_SEARCH_QUERY")))) {
            Map<?, ?> map = (Map<?, ?>) topic;
            rows.add(ForumClient.text(map.get("topic_title")) + "\n" + ForumClient.text(map.get("forum_name")));
        }
        return rows;
    }

    @Override
    public int emptyText() {
        return R.string.no_results;
    }
}
