/*
 * Lists the user name of each entry in the forum's "get_online_users" answer, one row per user,
 * through the inherited background load.
 */
package com.appyet.activity.forum;

import com.appyet.context.ForumManager;
import com.phone.shop.app.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.core.net.ForumClient;

/**
 * The forum's members online now, by name.
 */
public class ForumPeopleActivity extends ForumListActivity {
    @Override
    public List<String> load(ForumManager forum) throws Exception {
        List<String> rows = new ArrayList<>();
        // An empty array leaves the list empty, so the no_one_online line shows.
        for (Object user : (Object[]) forum.call(moduleId, "get_online_users")) {
            rows.add(ForumClient.text(((Map<?, ?>) user).get("username")));
        }
        return rows;
    }

    @Override
    public int emptyText() {
        return R.string.no_one_online;
    }
}
