package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;

/**
 * Stand-in for cardslib's CardViewNative: shows a card, its header row over its child rows.
 */
public class CardViewNative extends CardView {
    protected Card mCard;

    public CardViewNative(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Card getCard() {
        return mCard;
    }

    /**
     * Builds only the header row and, for a CardWithList, the child rows; unlike cardslib, it
     * shows no inner layout, thumbnail or expand area.
     */
    public void setCard(Card card) {
        mCard = card;
        removeAllViews();
        LinearLayout box = new LinearLayout(getContext());
        box.setOrientation(LinearLayout.VERTICAL);
        CardHeader header = card.getCardHeader();
        if (header != null) {
            View view = LayoutInflater.from(getContext()).inflate(header.getInnerLayout(), box, false);
            header.setupInnerViewElements(box, view);
            box.addView(view);
        }
        if (card instanceof CardWithList) {
            LinearListView list = new LinearListView(getContext());
            ((CardWithList) card).setupChildren(list);
            box.addView(list);
        }
        addView(box);
    }

    public void replaceCard(Card card) {
        setCard(card);
    }
}
