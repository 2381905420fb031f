package it.gmariotti.cardslib.library.internal;

import android.content.Context;

/**
 * Stand-in for cardslib's Card (the library is not served here): a card with its context and header.
 */
public class Card {
    protected Context mContext;
    protected CardHeader mCardHeader;

    public Card(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public CardHeader getCardHeader() {
        return mCardHeader;
    }
}
