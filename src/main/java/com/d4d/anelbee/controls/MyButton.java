/*
 * Button whose constructors all end by setting white text from resources, after the superclass has
 * applied the XML attributes.
 */
package com.d4d.anelbee.controls;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.d4d.anelbee.R;

public class MyButton extends AppCompatButton {

    public MyButton(final Context context){
        super(context);
        initializeMe();
    }

    public MyButton(final Context context, final AttributeSet attrs){
        super(context, attrs);
        initializeMe();
    }

    public MyButton(final Context context, final AttributeSet attrs, final int defStyle){
        super(context, attrs, defStyle);
        initializeMe();
    }

    private void initializeMe() {

        // Returns early in the layout editor preview, so no color is looked up there and XML
        // colors show unchanged.
        if(isInEditMode()) {
            return;
        }

        setTextColor(getResources().getColor(R.color.white));

    }
}
