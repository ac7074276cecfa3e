package com.pelnenix.bearing.client.eventguide.messaging.controller;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.messaging.InboxModel;
import com.pelnenix.bearing.client.eventguide.messaging.Message;
import com.pelnenix.bearing.client.eventguide.messaging.util.InboxTimestampFormatter;
import com.pelnenix.bearing.client.eventguide.messaging.view.CardMessageLayout;
import com.pelnenix.bearing.client.global.controller.list.ADataSourceAdapter;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandlerFactory;
import com.pelnenix.util.CCLogger;

import org.json.JSONException;

/**
 * InboxModel adapter.
 */
public class InboxAdapter extends ADataSourceAdapter {

	/**
	 * Tag for logging.
	 */
	private static final String TAG = InboxAdapter.class.getSimpleName();
	
	private InboxTimestampFormatter formatter;
	private BitmapHandlerFactory factory;

	
	/**
	 * Constructor.
	 */
	InboxAdapter(Context context) {
		super();
		this.formatter = new InboxTimestampFormatter(context);
		this.factory = new BitmapHandlerFactory(context);
		// Shown in place of an avatar that is missing or still loading.
		this.factory.setDefaultLoadable(R.drawable.default_avatar_round);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if (convertView == null) {
			// Inflate the view.
			Context c = parent.getContext();
			// With no context nothing can be inflated, so null is returned to the list.
			if (c == null) {
				return null;
			}
			LayoutInflater inflater = LayoutInflater.from(c);
			// The layout resource comes from a different R class than the drawables and strings
			// used here.
			convertView = inflater.inflate(com.pelnenix.app0V0rELgfuM.R.layout.list_item_inbox_card, parent, false);
		}
		
		// A recycled view of any other type is returned unchanged, without data.
		if (convertView instanceof CardMessageLayout) {
			CardMessageLayout view = (CardMessageLayout) convertView;
			
			// Set the bitmap handler on the view, every time it is used, since there is only one view to be inflated
			// & recycled, but many possible different view holders held
			view.setBitmapHandler(this.factory.getListBitmapHandler());
			
			// Get the item corresponding to this position.
			Message message = (Message) getItem(position);
			
			// Load the view with information from the item.
			loadView(view, message);
			
			// Unread messages are marked as new. The flag is set in both branches because recycled
			// views keep their previous state.
			if (message.isRead()) {
				view.setIsNew(false);
			} else {
				view.setIsNew(true);
			}
		}
		
		return convertView;
	}
	
	private void loadView(CardMessageLayout view, Message message) {
		
		try {
			// Obtain the oid for the intended recipient of this message.
			String otherOid = message.getOtherOid(User.getInstance().getOid());
			if (otherOid == null) {
				CCLogger.warn(TAG, "loadView", "Unable to load view - message does not have an intended recipient.");
				return;
			}
			
			InboxModel model = (InboxModel) getModel();
			Attendee attendee = model.getAttendeeForOid(otherOid);
			// Build the full name ahead of time, so it can be checked for emptiness, since an attendee
			// may have missing name components.
			String name = null;
			if (attendee != null) {
				name = attendee.fullNameWithSuffix();
			}
			// A non-empty name implies attendee is non-null, so getIcon() below cannot be called
			// on null.
			if (!TextUtils.isEmpty(name)) {
				view.setAuthor(name);
				view.setImageView(attendee.getIcon());
			} else {
				// Name is unavailable.
				view.setImageView(null);
				view.setAuthor(ApplicationDelegate.getContext().getString(R.string.messaging_errors_name_unavailable));
			}
			
			// Set the date.
			long date = message.getSendDate();
			view.setDate(formatter.timestampForTime(date));
			
			// Set the text value.
			String text = message.getText();
			view.setMessageContent(text);
			
		} catch (JSONException e) {
			// A failure after some setters have run leaves the view partly updated, possibly with
			// values from the row it was recycled from.
			CCLogger.error(TAG, "loadView", "Unable to load view.", e);
		}	
	}
}
