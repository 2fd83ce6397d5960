/*
 * Page of saved credit cards read by Gson that pairs Pagination with the card list and lets
 * callers reorder, add, delete or copy cards in place. Every list method except moveCardToFront
 * requires the list to be filled first.
 */
package com.gardetra.api.model.vesta;

import com.google.gson.annotations.SerializedName;
import com.gardetra.api.model.Pagination;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CardsInfo {

    @SerializedName("metadata.pagination")
    private Pagination mPagination;

    @SerializedName("results")
    private List<CreditCard> mCards;

    public Pagination getPagination() {
        return mPagination;
    }

    public void setPagination(Pagination pagination) {
        mPagination = pagination;
    }

    /**
     * Inserts at index 0 and shifts the others right, unlike moveCardToFront, which swaps the
     * chosen card with the first one.
     */
    public void addCardToFront(CreditCard card) {
        mCards.add(0, card);
    }

    public void moveCardToFront(int position) {

        if(mCards != null && position >= 0 && position < mCards.size()) {
            Collections.swap(mCards, position, 0);
        }
    }
    public void deleteCard(int position) {

        if(position >= 0 && position < mCards.size()) {
            mCards.remove(position);
        }
    }
    public ArrayList<CreditCard> getCards() {

        //need to defensively copy in-case method consumer changes the contents of the list
        return (ArrayList<CreditCard>)new ArrayList(mCards);
    }

    public void addToCardList(ArrayList<CreditCard> cards) {
        mCards.addAll(cards);
    }

}
