/*
 * Plain TextView, not the AppCompat variant, whose constructors all end by setting black text from
 * resources. This replaces any XML text color, except in layout editor previews, where
 * initializeMe returns early.
 */
package com.d4d.anelbee.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.d4d.anelbee.R;

public class MyTextView extends TextView {

    public MyTextView(final Context context){
        super(context);
        initializeMe();
    }

    public MyTextView(final Context context, final AttributeSet attrs){
        super(context, attrs);
        initializeMe();
    }

    public MyTextView(final Context context, final AttributeSet attrs, final int defStyle){
        super(context, attrs, defStyle);
        initializeMe();
    }

    private void initializeMe() {

        if(isInEditMode()) {
            return;
        }

        setTextColor(getResources().getColor(R.color.black));

    }
}
