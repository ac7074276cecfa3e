package com.pelnenix.bearing.client.view;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

/**
 * ListTagHandler draws bullets and numbered lists for all lists (&lt;ul&gt; and &lt;ol&gt;)
 * inside of your HTML.
 * 
 * It's usage is fairly simple:
 * 
 * <pre>
 * Html.fromHtml("&lt;ul&gt;&lt;li&gt;It's easy to use&lt;/li&gt;&lt;/ul&gt;", null, new ListTagHandler());
 * </pre>
 */

public class ListTagHandler implements Html.TagHandler
{

    /**
     * One shared state, so nested lists are not tracked: closing any list resets numbering and
     * mode.
     */
    Mode mode = Mode.CLOSED;

    int index = 1;

    enum Mode
    {
        CLOSED, UNORDERED, ORDERED
    }

    @Override
    public void handleTag(final boolean opening, final String tag, final Editable output, final XMLReader xmlReader)
    {

        boolean isList = false;

        if ("ul".equals(tag))
        {
            isList = true;
            mode = Mode.UNORDERED;
        }
        else if ("ol".equals(tag))
        {
            isList = true;
            mode = Mode.ORDERED;
        }

        if (!opening && isList)
        {
            // Numbering restarts at 1 for the next ordered list.
            index = 1;
            mode = Mode.CLOSED;
        }
        else if (opening)
        {
            if ("li".equals(tag))
            {

                int len = output.length();

                // start each item on its own line
                if (len > 0)
                {
                    final char lastChar = output.charAt(len - 1);
                    if ('\n' != lastChar)
                    {
                        output.append('\n');
                    }
                }
                // indent the list item
                output.append("\t");
                switch (mode)
                {
                case UNORDERED:
                    output.append("\u2022").append(" ");
                    break;
                case ORDERED:
                    output.append(String.valueOf(index)).append(". ");
                    index++;
                    break;
                // An <li> outside any list gets only the tab indent, with no marker.
                default:
                    break;
                }

            }
        }
    }
}
