package com.gardetra.api.model.stripe;

import com.google.gson.annotations.SerializedName;
import com.gardetra.api.model.Pagination;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CardsInfo {

    @SerializedName("results")
    private List<CreditCard> mCards;

    /**
     * Dotted name is read literally by Gson as one key, not as a nested path.
     */
    @SerializedName("metadata.pagination")
    private Pagination mPagination;

    public Pagination getPagination() {
        return mPagination;
    }

    public void setPagination(Pagination pagination) {
        mPagination = pagination;
    }

    /**
     * Add a card to the front of the list of payment cards
     * @param creditCard the newly added card that we want to display
     */
    public void addCardToFront(CreditCard creditCard) {
        // Add at position 0
        mCards.add(0, creditCard);
    }

    /**
     * Move a card within the card list to the front of the list
     * @param cardIndex index of the card within the card list
     */
    public void moveCardToFront(int cardIndex) {
        // Out-of-range indexes and a null list are ignored; the swap moves the old front card into
        // the vacated slot, so order is not otherwise preserved.
        if (mCards != null && (cardIndex >= 0 && cardIndex < mCards.size())) {
            Collections.swap(mCards, cardIndex, 0);
        }
    }

    /**
     * Delete a card within the card list.
     * @param cardIndex index of the card within card list
     */
    public void deleteCard(int cardIndex) {
        // Out-of-range indexes are ignored, but unlike moveCardToFront there is no null check on
        // the list.
        if (cardIndex >= 0 && cardIndex < mCards.size()) {
            mCards.remove(cardIndex);
        }
    }

    /**
     * @return ArrayList of credit cards
     */
    public ArrayList<CreditCard> getCards() {
        // Returns a copy, so callers changing the result do not alter this list.
        return new ArrayList<>(mCards);
    }

    public void addToCardList(ArrayList<CreditCard> creditCards) {
        // Appends after existing cards, keeping their order.
        mCards.addAll(creditCards);
    }
}
