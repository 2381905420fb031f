/*
 * Lists the boards of one forum module by name and opens a board's sub-boards on tap. The first
 * instance fetches the board tree in a background task. Each deeper level is a new instance handed
 * its parent's child list directly and pushed onto the same fragment manager's back stack, so Back
 * climbs one level.
 */
package app.forum.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;
import com.phone.shop.app.R;

import java.util.ArrayList;
import java.util.List;

import app.core.model.forum.ForumBoard;
import app.core.net.ForumClient.ResultWrapper;
import app.core.util.BackgroundTask;
import app.core.util.ErrorLogger;

/**
 * The boards of a forum module. A board with sub-boards opens them in a new ForumBrowseFragment on
 * the browse root's child back stack.
 */
public class ForumBrowseFragment extends Fragment {
    public ApplicationContext applicationContext;
    public long moduleId;
    /** The boards shown: the parent's sub-boards, or the forum's top level once loaded. */
    public List<ForumBoard> boards;
    public ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taken in onCreate so the task can reach the forum manager from its background thread.
        applicationContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments must hold ModuleId; openBoard passes it on to each level.
        moduleId = getArguments().getLong("ModuleId");
        listView = new ListView(getActivity());
        // Positions match boards because showBoards adds the names in the same order.
        listView.setOnItemClickListener((parent, view, position, id) -> openBoard(boards.get(position)));
        return listView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // boards is a plain field, kept by the fragment instance but not put in the arguments or
        // saved state. When it is null, the top level is loaded. When the view is rebuilt on
        // returning from the back stack, the held list is shown again without a reload.
        if (boards == null) {
            new LoadBoardsTask().execute();
        } else {
            showBoards();
        }
    }

    public void showBoards() {
        List<String> names = new ArrayList<>();
        for (ForumBoard board : boards) names.add(board.name);
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, names));
    }

    public void openBoard(ForumBoard board) {
        // A board without sub-boards opens nothing; an empty sub-board list still opens an empty
        // level.
        if (board.children == null) return;
        ForumBrowseFragment fragment = new ForumBrowseFragment();
        Bundle args = new Bundle();
        args.putLong("ModuleId", moduleId);
        fragment.setArguments(args);
        fragment.boards = board.children;
        // replace plus addToBackStack lets Back bring this level back.
        getFragmentManager().beginTransaction().replace(R.id.forum_browse_root_frame, fragment)
                .addToBackStack(null).commit();
    }

    /** Loads the board tree, and the forum's config when the module has none yet. */
    public class LoadBoardsTask extends BackgroundTask<Void, Void, ResultWrapper<List<ForumBoard>>> {
        @Override
        public ResultWrapper<List<ForumBoard>> doInBackground(Void... params) {
            try {
                // A failure to load the forum's config is only logged; the boards are still
                // requested.
                if (applicationContext.forumManager.getForumAccount(moduleId).forumInfo == null) {
                    applicationContext.forumManager.loadForumInfo(moduleId);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return applicationContext.forumManager.getBoards(moduleId);
        }

        @Override
        public void onPostExecute(ResultWrapper<List<ForumBoard>> result) {
            // The fragment may be gone by the time the load ends; the result is then dropped.
            if (!isAdded()) return;
            if (result.success) {
                boards = result.data;
                showBoards();
            } else {
                // On failure, no list is set and the result's message is shown instead.
                Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
            }
        }
    }
}
