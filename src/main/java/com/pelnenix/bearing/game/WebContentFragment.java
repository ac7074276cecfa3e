/*
 * Shows one pushed game page. create stores the given Bundle as the fragment's arguments, and
 * onCreateView reads the title and the content from that Bundle by the GameFragment keys and puts
 * them into the layout's two text views.
 */
package com.pelnenix.bearing.game;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.app0V0rELgfuM.R;
import com.pelnenix.util.SafeLinkMovementMethod;

/**
 * Shows a game page: the title and the content (with links) given as GameFragment arguments.
 */
public class WebContentFragment extends Fragment {

    public static Fragment create(Bundle arguments) {
        Fragment fragment = new WebContentFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Expects the arguments set by create; if the fragment is built any other way, getArguments()
     * returns null here.
     */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.game_web_content_layout, container, false);
        ((TextView) view.findViewById(R.id.web_content_title)).setText(getArguments().getCharSequence(GameFragment.ARGUMENT_TITLE));
        TextView content = (TextView) view.findViewById(R.id.web_content_text);
        // The content is read as a CharSequence, so styled text keeps its spans, such as links.
        // The movement method set next is what lets the text view react to touches on those links.
        content.setText(getArguments().getCharSequence(GameFragment.ARGUMENT_URL_CONTENT));
        content.setMovementMethod(new SafeLinkMovementMethod());
        return view;
    }
}
