/*
 * Generic page of address results that pairs a Pagination object with the result list and allows
 * in-place edits plus a copying getter. The list is null until Gson or setAddressList supplies
 * one; the move, remove and add methods then do nothing, while addToAddressList and getAddresses
 * require it to be set.
 */
package com.gardetra.api.model.vesta;

import com.google.gson.annotations.SerializedName;
import com.gardetra.api.model.Pagination;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AddressesInfo<T> {

    @SerializedName("metadata.pagination")
    private Pagination mPagination;

    @SerializedName("results")
    private List<T> mAddresses;

    public Pagination getPagination() {
        return mPagination;
    }

    public void setAddressList(List<T> addresses) {
        mAddresses = addresses;
    }
    public void addToAddressList(ArrayList<T> addresses) {
        mAddresses.addAll(addresses);
    }

    public void setPagination(Pagination pagination) {
        mPagination = pagination;
    }

    /**
     * Swaps rather than shifts: for [A, B, C] and position 2, the list becomes [C, B, A];
     * out-of-range positions are ignored.
     */
    public void moveAddressToFront(int position) {

        if(mAddresses != null && position >= 0 && position < mAddresses.size()) {
            Collections.swap(mAddresses, position, 0);
        }
    }

    /**
     * Uses the element's equals, removes only the first match and reports whether one was found.
     */
    public boolean removeAddress(T address) {
        if(mAddresses != null) {
           return mAddresses.remove(address);
        }
        return false;
    }

    public void addAddress(T address) {
        if(mAddresses != null) {
            mAddresses.add(address);
        }
    }

    public ArrayList<T> getAddresses() {

        //need to defensively copy in-case method consumer changes the contents of the list
        return (ArrayList<T>)new ArrayList(mAddresses);
    }

}
