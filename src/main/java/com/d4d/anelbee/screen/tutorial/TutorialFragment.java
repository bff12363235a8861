/*
 * Shows one tutorial page, an image plus a caption, both read from the fragment's arguments
 * bundle. setData must run before the fragment is attached, because onCreateView only looks up the
 * two views and onActivityCreated then fills them from the "imageDrawableId" and "text" arguments.
 */
package com.d4d.anelbee.screen.tutorial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.d4d.anelbee.R;
import com.d4d.anelbee.controls.MyTextView;

public class TutorialFragment extends Fragment {

    private ImageView imageView;
    private TextView m_tvImageLabel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tutorial_fragment, container,
                false);
        imageView = view
                .findViewById(R.id.tutorial_frag_imageView);
        // The cast requires the layout's caption view to be a MyTextView; any other view type
        // throws ClassCastException here.
        m_tvImageLabel = (MyTextView) view.findViewById(R.id.tutorial_frag_textView);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // If either view was not found, the page stays empty rather than being filled.
        if (imageView != null && m_tvImageLabel!=null) {
            // getArguments() is only set by setData, so that call is a precondition for this line.
            imageView.setImageResource(getArguments().getInt("imageDrawableId"));
            m_tvImageLabel.setText(getArguments().getString("text"));
        }
    }

    /**
     * The values are kept in the arguments bundle, so a page restored by the fragment manager
     * shows them again.
     */
    public void setData(int imageDrawableId, String text) {
        Bundle args = new Bundle();
        args.putInt("imageDrawableId", imageDrawableId);
        args.putString("text", text);
        setArguments(args);
    }
}
