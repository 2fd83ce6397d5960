/*
 * Reformats an EditText's content as currency after one-character edits, using the counts saved by
 * the two earlier TextWatcher callbacks to tell an insertion from a deletion.
 */
package com.gardetra.android.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class CurrencyTextWatcher implements TextWatcher {
    
    private EditText mEditText;
    protected int localAfter;
    protected int localBefore;
    
    public CurrencyTextWatcher() { }
    
    public CurrencyTextWatcher(EditText editText) {
        mEditText = editText;
    }
    
    /**
     * Needs the EditText constructor; the no-argument one leaves mEditText null.
     */
    public void startWatching() {
    	mEditText.addTextChangedListener(this);
    }
    
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        localAfter = after;
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
        localBefore = before;
    }

    /**
     * One character added with nothing removed passes false, one removed with nothing added passes
     * true, and pastes or replacements are left as typed.
     */
    public void afterTextChanged(Editable editable) {
        if (localAfter == 1 && localBefore == 0) {
            GardetraUtils.formatToDisplayCurrency(editable, false, mEditText);
        } else if (localAfter == 0 && localBefore == 1) {
            GardetraUtils.formatToDisplayCurrency(editable, true, mEditText);
        }
    }
}
