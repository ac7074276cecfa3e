package com.pelnenix.bearing.client.util;

import android.content.Context;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.webkit.URLUtil;
import android.widget.TextView;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.eventguide.dialog.SimpleAlertDialogBuilder;
import com.pelnenix.bearing.client.navigation.NavigationType;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.navigation.access.NullIntentException;
import com.pelnenix.bearing.client.view.ListTagHandler;
import com.pelnenix.util.StringUtility;
import com.pelnenix.util.analytics.TrackedParameterContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * This class contains functions to linkify TextView Strings
 */
public class NXLinkify {

  private static final String TAG = NXLinkify.class.getSimpleName();

  /**
   * Search input text for <a> tags and build out the item to have a proper href.
   *
   * @param input        - The original input text with links in HTML
   * @param onclick      - The onClickListener to wire in
   * @param allowNxLinks - Whether nx links are treated as valid links
   * @return The list of links available in input
   */
  protected static List<NXLink> buildLinks(final String input, final NXLink.OnClickListener onclick,
                                          boolean allowNxLinks) {
    // Every <a> tag produces an entry, including one with no href. Rejected links are added as
    // InvalidLink, so they still get a span and show a dialog when clicked.
    List<NXLink> links = new ArrayList<NXLink>();
    Document doc = Jsoup.parse(input);

    Elements linkTags = doc.select("a");

    for (Element link : linkTags) {
      String originalText = link.outerHtml();
      String href = link.attr("href");
      // The link text is wrapped in zero-width spaces
      String displayText = ("\u200B" + StringEscapeUtils.unescapeHtml4(link.html()) + "\u200B");

      if (NavigationType.isNXUrl(href)) {
        if (allowNxLinks) {
          links.add(new NXLink(originalText, href, displayText, onclick));
        } else {
          // we essentially allow it, but mark it "invalid"
          links.add(new InvalidLink(originalText, href, displayText, onclick));
        }
      }
      else if(IntentBuilder.isSupportedURL(href)){
        links.add(new NXLink(originalText, href, displayText, onclick));
      } else {
        // unsupported URLs are kept as links but marked invalid
        links.add(new InvalidLink(originalText, href, displayText, onclick));
      }
    }

    return links;
  }

  /**
   * Replace the original HTML url in input with the trimmed URL provided by the resulted clickable links
   *
   * @param clickableLinks - The already built links from the input
   * @param input          - The original input text with links in HTML
   * @return A replaced string with just the visible link
   */
  static Spannable getSpannable(List<NXLink> clickableLinks, final String input) {
    //first, replace all original text in the raw html with the return version of the text, but still as HTML
    String processedInput = input;
    // String.replace swaps every occurrence, so identical anchors all collapse to the same display
    // text.
    for (NXLink link : clickableLinks) {
      processedInput = processedInput.replace(link.getOriginalText(), link.getDisplayText());
    }

    //now, convert the new html string to a Spanned that has no html codes; ListTagHandler handles the list tags
    Spanned spanned = Html.fromHtml(processedInput, null, new ListTagHandler());

    Spannable spannable;
    String plainText; // The spanned passed in as plainText to the spannable
    if (spanned != null) {
      spannable = SpannableString.valueOf(spanned);
      plainText = spanned.toString();
    }
    else {
      spannable = new SpannableString(processedInput);
      plainText = processedInput;
    }

    //Find the numerical indices of the cleaned urls, and inject the appropriate clickable span layers into the resultant Spanned
    int plainTextOffset = 0;
    String remainingText = plainText;
    for (NXLink clickableLink : clickableLinks) {
      // The display text is decoded the same way as the whole input, so it can be found in the
      // plain text.
      String displayText = Html.fromHtml(clickableLink.getDisplayText()).toString();  // Normalize the link text as though used in the spanned
      int startIdx = remainingText.indexOf(displayText);
      int endIdx;

      // Matches are searched only after the previous link, so repeated link text maps to
      // successive occurrences. For example, in "ab X cd X" the two X links land at 3..4 and 8..9.
      // A link whose text isn't found gets no span and leaves the offset unchanged.
      if (startIdx > -1 && !TextUtils.isEmpty(displayText)) {
        startIdx += plainTextOffset;
        endIdx = startIdx + displayText.length();
        spannable.setSpan(clickableLink, startIdx, endIdx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        remainingText = plainText.substring(endIdx); // Get the remaining text of the plain text
        plainTextOffset = endIdx;
      }
    }

    return spannable;
  }

  /**
   * Sets the description on the text view after linking up all the links within the description using the supplied method to
   * handle click events on the links.
   *
   * @param description - The raw HTML containing links
   * @param textView    - The TextView widget to write the processed text to
   * @param context     - The context for this set
   */
  public static void setDescription(String description, TextView textView, Context context) {
    setDescription(description, textView, context, true);
  }

  /**
   * Sets the description on the text view after linking up all the links within the description using the supplied method to
   * handle click events on the links.
   *
   * @param description - The raw HTML containing links
   * @param textView    - The TextView widget to write the processed text to
   * @param context     - The context for this set
   * @param allowNXLinks - Whether nx links are treated as valid links
   */
  public static void setDescription(String description, TextView textView, final Context context, boolean allowNXLinks) {
    // Build the click listener that will open new activities when links are clicked.
    NXLink.OnClickListener onclick = new NXLink.OnClickListener() {
      @Override
      public void onClick(NXLink link) {

        // This check runs before any URL handling, so an InvalidLink never starts an activity.
        if(link instanceof InvalidLink){
          // invalid links only show a dialog
          SimpleAlertDialogBuilder.showInvalidURLDialog(context);
          return;
        }
        String urlString = link.getUrl();
        final IntentBuilder builder = new IntentBuilder();

        boolean isEmailUrl = false;
        if (NavigationType.typeForUrl(urlString) == NavigationType.EMAIL) {
          isEmailUrl = true;
        }

        // Check if it is an email. If it is, it will be handled by the email app instead of the browser
        if ((URLUtil.isHttpUrl(urlString) || URLUtil.isHttpsUrl(urlString)) || isEmailUrl) {
          if (!isEmailUrl) {
            AnalyticsEngine.logExternalWebPageMetrics(TrackedParameterContext.ACTION_CONTEXT_DETAIL, urlString);
          }
          try {
            context.startActivity(builder.buildIntentFromUrl(context, link.getUrl()));
          }
          catch (NullIntentException e) {
            // no intent for this URL; nothing is opened
          }
        }
        else {
          context.startActivity(builder.buildBaseActivityIntentFromNxUrl(context, link.getUrl()));
        }
      }
    };

    List<NXLink> urls = NXLinkify.buildLinks(description, onclick, allowNXLinks); //build links for the <a> tags in the text
    Spannable spannableString = NXLinkify.getSpannable(urls, description);
    // Trailing whitespace left by the HTML conversion is removed before display.
    textView.setText(StringUtility.trimTrailingWhitespace(spannableString));
  }
}
