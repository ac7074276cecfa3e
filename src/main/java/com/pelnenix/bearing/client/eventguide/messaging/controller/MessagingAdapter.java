/*
 * Binds the messages of a MessagingModel to list rows using two layouts: a grey bubble with the
 * sender's avatar for messages whose type value equals SENDER, and a blue bubble for all others.
 * getItemViewType drives both view recycling in getView and the choice of holder class. Each
 * holder is stored as its row's tag and reused only when its recorded view type matches. Padding
 * sizes come from dimension resources through a weakly held context.
 */
package com.pelnenix.bearing.client.eventguide.messaging.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.app0V0rELgfuM.R;
import com.pelnenix.bearing.client.eventguide.messaging.Message;
import com.pelnenix.bearing.client.eventguide.messaging.MessagingModel;
import com.pelnenix.bearing.client.global.controller.list.ADataSourceAdapter;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.date.DateUtility;
import com.pelnenix.view.RoundedLoadableImageView;
import com.pelnenix.view.StyledTextView;

import java.lang.ref.WeakReference;
import java.util.Date;

import org.json.JSONException;

/**
 * An adapter which can be used with a ListView for displaying messages.
 *
 */
public class MessagingAdapter extends ADataSourceAdapter {

	private static String TAG = MessagingAdapter.class.getSimpleName();
	
	/**
	 * RECEIVER takes the SENT value and SENDER the RECEIVED value, so a received message is drawn
	 * with the sender layout and avatar.
	 */
	private static final int RECEIVER = Message.Type.SENT.getVal();
	private static final int SENDER = Message.Type.RECEIVED.getVal();
	
	private ILoadable senderLoadable;
	private MessagingModel model;
	private LayoutInflater inflater;
	/**
	 * Held weakly, so the adapter does not keep the context alive; once it is gone,
	 * convertDpToPixels returns -1.
	 */
	private WeakReference<Context> contextRef;
	
	
	public MessagingAdapter(Context context, ILoadable senderLoadable) {
		super();
		inflater = LayoutInflater.from(context);
		contextRef = new WeakReference<Context>(context);
		this.senderLoadable = senderLoadable;
	}

	
	/**
	 * Replacing the model notifies the list at once, so the count and rows are re-read.
	 */
	public void setModel(MessagingModel model) {
		this.model = model;
		this.notifyDataSetChanged();
	}
	
	
	@Override
	public int getCount() {
		return (model == null) ? 0 : model.getCount();
	}

	
	@Override
	public Object getItem(int position) {
		return (model == null) ? null : model.getItem(position);
	}

	
	@Override
	public long getItemId(int position) {
		return 0;
	}

	
	@Override
	public int getItemViewType(int position) {
		Message message = (Message) getItem(position);
		// A missing message falls back to the sender layout.
		return (message != null) ? message.getType().getVal() : SENDER;
	}

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		MessageViewHolder holder;
		View view = null;
		int requiredViewType = getItemViewType(position);
		
		// A recycled row is reused only when its tag holder has the required type; otherwise a new
		// row is inflated. Every row built here carries such a tag.
		if (convertView != null && ((MessageViewHolder)convertView.getTag()).getViewType() == requiredViewType) {
			view = convertView;
			holder = (MessageViewHolder)convertView.getTag();
		} else {
			if (requiredViewType == SENDER) {
				view = inflater.inflate(R.layout.list_item_message_sender, parent, false);
				holder = new SenderViewHolder();
			} else {
				view = inflater.inflate(R.layout.list_item_message_receiver, parent, false);
				holder = new ReceiverViewHolder();
			}
			holder.bind(view);
			view.setTag(holder);
		}
		
		Object item = getItem(position);
		if (item instanceof Message) {
			// Items that are not a Message keep whatever content the recycled row had.
			loadView(holder, (Message) item, position);
		}
		return view;
	}

	
	/**
	 * Fills in the text, made selectable, and the send time, formatted from the millisecond
	 * timestamp. If the message JSON cannot be read, both fields are blanked.
	 */
	private void loadView(MessageViewHolder holder, Message message, int position) {
		if (holder != null && message != null) {
			try {
				holder.messageText.setText(message.getText());
				holder.messageText.setTextIsSelectable(true);
				long sendDate = message.getSendDate();
				Date date = new Date(sendDate);
				String messageDate = DateUtility.MESSAGE_DATE_FORMATTER.format(date);
				holder.extraMessageText.setText(messageDate);
			} catch (JSONException e) {
				CCLogger.error(TAG, "loadView", "", e);
				holder.messageText.setText("");
				holder.extraMessageText.setText("");
			}
		} else {
			CCLogger.log(TAG, "loadView", "Unable to load view, holder = " + holder + ", message = " + message);
		}
	}

	
	@Override
	public int getViewTypeCount() {
		// Reports one view type more than the base adapter does.
		return super.getViewTypeCount() + 1;
	}
	
	
	@Override
	public boolean isEmpty() {
		return (model == null || model.getCount() == 0);
	}
	
	
	abstract class MessageViewHolder {
		StyledTextView messageText;
		StyledTextView extraMessageText;
		
		/**
		 * Stays -1 only until the constructor stores the real type.
		 */
		int viewType = -1;
		
		/**
		 * These defaults are replaced in the constructor by resource pixel sizes, or by -1 when
		 * the context is gone.
		 */
		int small = 5;
		int large = 10;

		MessageViewHolder(int viewType) {
			this.viewType = viewType;
			large = convertDpToPixels(R.dimen.padding_message_large);
			small = convertDpToPixels(R.dimen.padding_message_small);
		}
		
		void bind(View convertView) {
			messageText = (StyledTextView) convertView.findViewById(R.id.message);
			extraMessageText = (StyledTextView) convertView.findViewById(R.id.extra_message);
		}
				
		int getViewType() {
			return viewType;
		}
		
		/**
		 * Reads a dimension resource and returns its size in whole pixels.
		 */
		protected int convertDpToPixels(int dimen) {
			Context context = contextRef.get(); 
	        return (context != null) ? (int) context.getResources().getDimensionPixelSize(dimen) : -1;
		}
	}

	
	class SenderViewHolder extends MessageViewHolder {
		RoundedLoadableImageView avatar;

		SenderViewHolder() {
			super(MessagingAdapter.SENDER);
		}
		
		@Override
		void bind(View convertView) {
			super.bind(convertView);
			messageText.setBackgroundResource(com.pelnenix.bearing.R.drawable.grey);
			// Sender bubbles get the large padding on the left; receiver bubbles get it on the
			// right.
			messageText.setPadding(large, small, small, small);
			avatar = (RoundedLoadableImageView) convertView.findViewById(R.id.sender_thumbnail);
	    	// Every sender row shows the same senderLoadable, loaded each time a row is inflated.
	    	avatar.load(senderLoadable);
		}
	}

	
	class ReceiverViewHolder extends MessageViewHolder {

		ReceiverViewHolder() {
			super(MessagingAdapter.RECEIVER);
		}
		
		@Override
		void bind(View convertView) {
			super.bind(convertView);
			messageText.setBackgroundResource(com.pelnenix.bearing.R.drawable.blue);
			messageText.setPadding(small, small, large, small);
		}
	}
}
