/*
 * Edit text whose constructors all finish by setting black text and a hint color from resources.
 * This runs after the superclass has read the XML attributes, so it replaces any colors given in
 * the layout.
 */
package com.d4d.anelbee.controls;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.d4d.anelbee.R;

public class MyEditText extends AppCompatEditText {

    public MyEditText(final Context context){
        super(context);
        initializeMe();
    }

    public MyEditText(final Context context, final AttributeSet attrs){
        super(context, attrs);
        initializeMe();
    }

    public MyEditText(final Context context, final AttributeSet attrs, final int defStyle){
        super(context, attrs, defStyle);
        initializeMe();
    }

    private void initializeMe() {

        // In the layout editor preview it returns before any resource lookup, so the preview keeps
        // its XML colors.
        if(isInEditMode()) {
            return;
        }

        setTextColor(getResources().getColor(R.color.black));
        setHintTextColor(getResources().getColor(R.color.edit_text_hint_color));

    }
}
