/*
 * Shows one member as three list rows, looked up through "get_user_info" by the name given in the
 * intent.
 */
package com.appyet.activity.forum;

import com.appyet.context.ForumManager;
import com.phone.shop.app.R;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import app.core.net.ForumClient;
import app.util.DateUtils;

/**
 * A forum member's profile (ARG_USER_NAME): name, post count and join date.
 */
public class ForumProfileActivity extends ForumListActivity {
    @Override
    public List<String> load(ForumManager forum) throws Exception {
        Map<?, ?> info = (Map<?, ?>) forum.call(moduleId, "get_user_info", ForumClient.bytes(getIntent().getStringExtra("ARG_USER_NAME")));
        // Exactly three rows come back on success, so the no_profile line appears only when the
        // call or a cast throws and ForumListActivity reports the failure. The post count goes
        // through Number so that any numeric type is accepted.
        return Arrays.asList(ForumClient.text(info.get("username")),
                getString(R.string.post_count, ((Number) info.get("post_count")).longValue()),
                getString(R.string.joined, DateUtils.formatDate(this, (Date) info.get("reg_time"), TimeZone.getDefault())));
    }

    @Override
    public int emptyText() {
        return R.string.no_profile;
    }
}
