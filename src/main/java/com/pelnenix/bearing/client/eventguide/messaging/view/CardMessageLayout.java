/*
 * Lays out one message card by hand. The avatar sits at the left, centered vertically; the author
 * goes at the top to its right; the message body goes below the author; and the date is pinned to
 * the right edge with its bottom aligned to the body's bottom. The four children come from a
 * layout inflated in onFinishInflate and are stored in fields. The setters write through to those
 * fields and do nothing while a child is missing. onMeasure takes the width from the spec and
 * takes the height from the taller of the author-plus-body stack and the image. onLayout places
 * the image, then the author, the body and the date, because each position builds on the ones
 * before it.
 */
package com.pelnenix.bearing.client.eventguide.messaging.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.app0V0rELgfuM.R;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandler;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.view.RoundedLoadableImageView;

/**
 * Layout holds together the 4 views that hold the content of a Card Message:
 *      The Avatar
 *      The Date
 *      The Author
 *      The Message Body
 * The children are measured and positioned manually.
 *
 */
public class CardMessageLayout extends ViewGroup {
    private static final String TAG = CardMessageLayout.class.getSimpleName();
    /**
     * Public flag that gates the verbose logging in onMeasure and onLayout.
     */
    public static final boolean DEBUG = DebugConstants.DEBUG_MESSAGING;

    /**
     * These stay null until onFinishInflate finds them. The setters check for null, but onMeasure,
     * onLayout and setIsNew use the fields directly, so they rely on inflation having run first.
     */
    TextView authorView;
    TextView dateView;
    RoundedLoadableImageView imageView;
    TextView messageContentView;

    public CardMessageLayout(Context context) {
        super(context);
    }

    public CardMessageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CardMessageLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Passes the loadable to the avatar view, which does its own loading.
     */
    public void setImageView(ILoadable iLoadable) {
        if (imageView != null) {
            imageView.setLoadable(iLoadable);
        }
    }

    public void setMessageContent(String messageContent) {
        if (messageContentView != null) {
            messageContentView.setText(messageContent);
        }
    }

    public void setAuthor(String author) {
        if (authorView != null) {
            authorView.setText(author);
        }
    }

    public void setDate(String date) {
        if (dateView != null) {
            dateView.setText(date);
        }
    }

    public void setBitmapHandler(BitmapHandler bitmapHandler) {
        if (imageView != null) {
            imageView.setBitmapHandler(bitmapHandler);
        }
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        // Children are given MarginLayoutParams even when added without params, so the margin
        // casts in this class hold.
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Without a context this returns null instead of building params from the attributes.
        return (getContext() != null) ? new MarginLayoutParams(getContext(), attrs) : null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The superclass call's dimensions are replaced by setMeasuredDimension at the end.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Width is taken directly from the measure spec.
        int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);

        // Total padding for this layout
        int pw = getPaddingLeft() + getPaddingRight();
        // The vertical padding is added once to the final height; the horizontal padding is used
        // only when measuring the author.
        int ph = getPaddingTop() + getPaddingBottom();

        // Argument for determining measured height
        int measuredHeight;

        // First measure all our children
        measureChildWithMargins(dateView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        // The date and the image are measured with no width used, so each may take up to the full
        // spec width.
        measureChildWithMargins(imageView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        // The author gets the width minus the horizontal padding and the image width; the image's
        // margins are not subtracted.
        measureChildWithMargins(authorView, widthMeasureSpec, pw + imageView.getMeasuredWidth(), heightMeasureSpec, 0);

        // full image and date measurement
        int viewMargins = getMarginsHForView(imageView);
        viewMargins += getMarginsHForView(dateView);
        // The body leaves room for the image and date columns. For example, with width 400, an
        // image 48 wide with margins 8+8 and a date 60 wide with margins 0+8, the used width is
        // 48+60+24=132, so the body gets at most 268 less its own margins.
        measureChildWithMargins(messageContentView, widthMeasureSpec, imageView.getMeasuredWidth()+ dateView.getMeasuredWidth() + viewMargins, heightMeasureSpec, 0);

        // content + author
        measuredHeight = messageContentView.getMeasuredHeight();
        measuredHeight += authorView.getMeasuredHeight();
        measuredHeight += getMarginsVForView(messageContentView);
        // The date is not counted in the height because it sits against the body's bottom edge.
        // Example: body 40, author 20 and 16 of vertical margins give 76; an image of 48 with 8 of
        // margins gives 56, so 76 is kept and the padding is then added.
        measuredHeight += getMarginsVForView(authorView);

        // image
        measuredHeight = Math.max(imageView.getMeasuredHeight() + getMarginsVForView(imageView), measuredHeight);

        // set gotten values
        setMeasuredDimension(sizeWidth, measuredHeight+ph);

        if (DEBUG) {
            CCLogger.verbose(TAG, "onMeasure: ", String.format("layout set to %s x %s", sizeWidth, measuredHeight+ph));
        }
    }

    private int getMarginsVForView(View view) {
        // The cast relies on the generateLayoutParams overrides; a null params object counts as
        // zero margin.
        MarginLayoutParams lp = (MarginLayoutParams) view.getLayoutParams();
        return (lp == null) ? 0 : lp.topMargin + lp.bottomMargin;
    }

    private int getMarginsHForView(View view) {
        MarginLayoutParams lp = (MarginLayoutParams) view.getLayoutParams();
        return (lp == null) ? 0 : lp.leftMargin + lp.rightMargin;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Children are placed on every layout pass, so a child that remeasures alone is also
        // repositioned.
        {
            // First compute padding
            int pl = getPaddingLeft();
            int pt = getPaddingTop();

            if (DEBUG && !this.isInEditMode()) {
                CCLogger.verbose(TAG, "onLayout: ", String.format("%s %S %s %s", left, top, right, bottom));
            }

            // Some values used in layout that will get set as we go.
            int positionLeft = pl;
            int positionTop;

            // Image
            MarginLayoutParams imageLp = (MarginLayoutParams) imageView.getLayoutParams();
            positionLeft += imageLp.leftMargin ;
            // The image is centered in the full measured height without using the top padding: a
            // height of 76 and an image of 48 put its top at 14.
            positionTop = (getMeasuredHeight() - imageView.getMeasuredHeight()) / 2;
            imageView.layout(positionLeft, positionTop,positionLeft + imageView.getMeasuredWidth(), positionTop + imageView.getMeasuredHeight());
            // positionLeft is now the left edge of the column to the right of the image.
            positionLeft += imageView.getMeasuredWidth() + imageLp.rightMargin;

            // Author
            MarginLayoutParams authorLp = (MarginLayoutParams) authorView.getLayoutParams();
            positionTop = pt + authorLp.topMargin;
            positionLeft += authorLp.leftMargin ;
            authorView.layout(positionLeft, positionTop,positionLeft + authorView.getMeasuredWidth(), positionTop + authorView.getMeasuredHeight());

            // Content
            MarginLayoutParams contentLp = (MarginLayoutParams) messageContentView.getLayoutParams();
            // The body starts at the author's bottom plus the body's own top margin; the author's
            // bottom margin is not added.
            positionTop += authorView.getMeasuredHeight() + contentLp.topMargin;
            // The left edge is recomputed from the image column, so the author's left margin does
            // not shift the body.
            positionLeft = getPaddingLeft() + imageLp.leftMargin + imageView.getMeasuredWidth() +imageLp.rightMargin + contentLp.leftMargin;
            // contentBottom is shared with the date so that both bottom edges line up.
            int contentBottom = positionTop + messageContentView.getMeasuredHeight();
            messageContentView.layout(positionLeft, positionTop,positionLeft + messageContentView.getMeasuredWidth(), contentBottom);

            // Date
            MarginLayoutParams dateLp = (MarginLayoutParams) dateView.getLayoutParams();
            // The right edge is measured from the full width minus the date's right margin; right
            // padding is not applied.
            int dateRight = getMeasuredWidth() - dateLp.rightMargin;
            dateView.layout(dateRight - dateView.getMeasuredWidth(), contentBottom - dateView.getMeasuredHeight(), dateRight, contentBottom);
        }
    }

    public void setIsNew(boolean isNew) {
        // A true value makes the date and author bold and applies the "new" text color to the
        // body; false restores normal weight and the "old" color. With no resources available,
        // nothing changes.
        if (getResources() != null) {
            if (isNew) {
                dateView.setTypeface(null, Typeface.BOLD);
                authorView.setTypeface(null, Typeface.BOLD);
                messageContentView.setTextColor(getResources().getColor(R.color.cc_inbox_message_text_new));
            }
            else {
                dateView.setTypeface(null, Typeface.NORMAL);
                authorView.setTypeface(null, Typeface.NORMAL);
                messageContentView.setTextColor(getResources().getColor(R.color.cc_inbox_message_text_old));
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (getContext() != null) {
            // attachToRoot is true, so the inflated views become direct children of this layout,
            // which lets findViewById and measureChildWithMargins reach them.
            LayoutInflater.from(getContext()).inflate(R.layout.element_card_message_contents, this, true);
            authorView = (TextView) findViewById(R.id.messaging_author);
            messageContentView = (TextView) findViewById(R.id.message_content);
            imageView = (RoundedLoadableImageView) findViewById(R.id.list_item_async_image);
            dateView = (TextView) findViewById(R.id.message_date);
            // In the layout editor, sample text and the default round avatar fill the card so the
            // preview has content to measure.
            if (isInEditMode()) {
                dateView.setText("5:24pm");
                authorView.setText("Jordan Rivers");
                messageContentView.setText("This is a cool thing that takes up a lot of room and demonstrates multiple lines of text.");
                imageView.setBackgroundResource(com.pelnenix.bearing.R.drawable.default_avatar_round);
            }
        }
    }

}
