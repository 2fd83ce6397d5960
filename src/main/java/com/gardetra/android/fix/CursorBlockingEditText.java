/*
 * An EditText that forces any caret or selection back to a single caret after the last character,
 * so text can only be typed at the end.
 */
package com.gardetra.android.fix;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class CursorBlockingEditText extends EditText {

	public CursorBlockingEditText(Context context) {
	    super(context);
	}
	
	public CursorBlockingEditText(Context context, AttributeSet attrs) {
	    super(context, attrs);
	}
	
	public CursorBlockingEditText(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	}
	
	// Keeps the cursor pinned to the end of the text
	@Override
	public void onSelectionChanged (int selStart, int selEnd){
		CharSequence text = getText();
	    if (text != null){
	        // A selection is allowed only when both ends sit at text.length(). setSelection
	        // re-enters this method with those values, which then pass through to super.
	        if (selStart != text.length() || selEnd != text.length())
	        {
	            setSelection(text.length(), text.length());
	            return;
	        }
	    }
	    super.onSelectionChanged(selStart, selEnd);
	}

}
