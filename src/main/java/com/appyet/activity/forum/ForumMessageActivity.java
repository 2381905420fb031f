/*
 * Fills the inherited background list with one two-line row per inbox message: the subject, then
 * the sender with the send date and time in the device's time zone.
 */
package com.appyet.activity.forum;

import com.appyet.context.ForumManager;
import com.phone.shop.app.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import app.core.net.ForumClient;
import app.util.DateUtils;

/**
 * The signed-in member's private messages, newest first: subject, sender and date of each.
 */
public class ForumMessageActivity extends ForumListActivity {
    @Override
    public List<String> load(ForumManager forum) throws Exception {
        List<String> rows = new ArrayList<>();
        // The "get_inbox" answer is taken as an array of maps. An empty array gives no rows, and
        // ForumListActivity then shows the no_messages line.
        for (Object message : (Object[]) forum.call(moduleId, "get_inbox")) {
            Map<?, ?> map = (Map<?, ?>) message;
            Date date = (Date) map.get("sent_date");
            rows.add(ForumClient.text(map.get("msg_subject")) + "\n" + ForumClient.text(map.get("msg_from")) + ", "
                    + DateUtils.formatDate(this, date, TimeZone.getDefault()) + " " + DateUtils.formatTime(this, date, TimeZone.getDefault()));
        }
        return rows;
    }

    @Override
    public int emptyText() {
        return R.string.no_messages;
    }
}
