package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

/**
 * Stand-in for cardslib's CardWithList: a card with a header and one row per child, each row
 * inflated from the child layout and bound by setupChildView; a click on a row goes to its child's
 * listener.
 */
public abstract class CardWithList extends Card {
    /** One child of the list. */
    public interface ListObject {
    }

    public interface OnItemClickListener {
        void onItemClick(LinearListView parent, View view, int position, ListObject object);
    }

    public static class DefaultListObject implements ListObject {
        protected Card mParentCard;
        protected OnItemClickListener mOnItemClickListener;

        public DefaultListObject(Card parentCard) {
            mParentCard = parentCard;
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            mOnItemClickListener = listener;
        }
    }

    protected List<ListObject> mChildren;

    public CardWithList(Context context) {
        super(context);
    }

    public void init() {
        mCardHeader = initCardHeader();
        mChildren = initChildren();
        initCard();
    }

    protected abstract CardHeader initCardHeader();

    protected abstract List<ListObject> initChildren();

    protected abstract void initCard();

    public abstract int getChildLayoutId();

    public abstract View setupChildView(int childPosition, ListObject object, View convertView, ViewGroup parent);

    /** Adds the child rows to the list. */
    public void setupChildren(final LinearListView list) {
        for (int i = 0; i < mChildren.size(); i++) {
            final int position = i;
            final ListObject child = mChildren.get(i);
            View row = LayoutInflater.from(list.getContext()).inflate(getChildLayoutId(), list, false);
            row = setupChildView(i, child, row, list);
            row.setOnClickListener(v -> {
                if (child instanceof DefaultListObject && ((DefaultListObject) child).mOnItemClickListener != null) {
                    ((DefaultListObject) child).mOnItemClickListener.onItemClick(list, v, position, child);
                }
            });
            list.addView(row);
        }
    }
}
