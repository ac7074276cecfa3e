/*
 * Shows the signed-in user's message inbox as a list, filled either from histories saved on the
 * device or from the messaging service. Each onStart builds a fresh adapter and InboxModel,
 * registers a local broadcast receiver, and then starts a load. Signed-out users get the empty
 * list, offline users get a background read of saved channels and histories, and online users ask
 * the bound service connection for the last history of every channel. InboxListener passes each
 * fetched history to addHistory, which counts replies in retrievedCount and hands the model to the
 * adapter once the count reaches the channel total. The service is bound in onAttach and unbound
 * in onDetach, so conn lasts across start/stop cycles.
 */
package com.pelnenix.bearing.client.eventguide.messaging.controller;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.CustomAsyncTask;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.messaging.InboxModel;
import com.pelnenix.bearing.client.eventguide.messaging.Message;
import com.pelnenix.bearing.client.eventguide.messaging.MessageHistory;
import com.pelnenix.bearing.client.eventguide.messaging.MessagingService;
import com.pelnenix.bearing.client.eventguide.messaging.MessagingServiceConnection;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingChannel;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingSubscriptions;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingUser;
import com.pelnenix.bearing.client.global.controller.ABaseListViewFragment;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigation.NavigationAccessController;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.view.EmptyListViewHolder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.json.JSONException;

/**
 * Displays information about the logged-in user's messages.
 *
 */
public class InboxFragment extends ABaseListViewFragment {

	private static final String TAG = InboxFragment.class.getSimpleName();
	private static final boolean DEBUG = DebugConstants.DEBUG_MESSAGING;
		
	/**
	 * Created once in onCreate, but only attached to conn inside setupPubnub, just before
	 * registration and fetching start.
	 */
	private InboxListener listener;
	private MessagingServiceConnection conn;
	private InboxModel model;
	/**
	 * Set when the service reports it is not ready; handlePubnubStarted reads it to decide whether
	 * to run setupPubnub again.
	 */
	private boolean waitingForPubnub;
	/**
	 * Counts channel history replies since the last clearModel. Both successful and failed fetches
	 * increase it, and the model is finished with loadWithMore(false) when it equals the channel
	 * total reported by the service.
	 */
	private int retrievedCount;
	/**
	 * Channels keyed by the identifier each source supplies: the stored subscription keys offline,
	 * or history.getChannel() online. onListItemClick looks names up here to title the
	 * conversation.
	 */
	final Map<String,MessagingChannel> channels = new HashMap<String,MessagingChannel>();
	BroadcastReceiver receiver;

		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		listener = new InboxListener();
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		// Keeps focus on whole rows rather than their child views, so taps arrive at
		// onListItemClick.
		ListView listview = (ListView) view.findViewById(android.R.id.list);
		if (listview != null) {
			listview.setItemsCanFocus(false);
		}	
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The list stays hidden behind its loading state until one of the load paths calls
		// setListShown(true).
		setListShown(false);
		EmptyListViewHolder elvh = new EmptyListViewHolder(view);
		elvh.setIconDrawableRes(R.drawable.icon_messages);
		elvh.setTitleText(getString(R.string.my_messages_empty_set_title));
		elvh.setDescriptionText(getString(R.string.my_messages_empty_set_body));
		elvh.actionButton.setVisibility(View.GONE);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		setTitle(getString(R.string.my_messages_title));
		if (getActivity() != null)
		{
			// Hide the message notification from the status bar
			NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
			// Removes the posted message notification with this id, because the messages are now
			// on screen.
			notificationManager.cancel(9999);
		}
		// Order matters here. setupDataSource creates the adapter and a new model, and clearModel
		// inside setupPubnub uses both.
		setupDataSource(null);
		registerBroadcastReceiver();	
		setupPubnub();	
		logMetricPageView();
	}
		
	/**
	 * Clears the model and then picks a source. Signed-out users see the empty list at once, and
	 * no network means a local read. Otherwise the fetch runs now if conn is connected, or is
	 * handed to conn to run after it connects.
	 */
	private void setupPubnub() {
		clearModel();
		if (!AuthenticationHelper.isAuthenticated()) {
			setListShown(true);
		} else if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
			loadLocalHistory();
		} else {
			// The listener is set before registering and fetching, so history replies from the
			// service have a receiver.
			Runnable doAfter = new Runnable() {
				@Override
				public void run() {
					conn.setListener(listener);
					conn.registerClientAllChannels();
					conn.fetchLastMessageHistories();
				}
			};
			if (!conn.isConnected()) {
				conn.setDoAfterConnect(doAfter);
			} else {
				doAfter.run();
			}
		}
	}
	
	/**
	 * Resets the channel map, the model's histories and the reply counter together, so the next
	 * round of replies counts from zero. It needs the adapter set by setupDataSource, because
	 * updateAdapter casts and uses it.
	 */
	private void clearModel() {
		channels.clear();
		model.clearHistory();
		updateAdapter();
		retrievedCount = 0;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// Connect to Messaging Service
		conn = new MessagingServiceConnection();
		Intent messagingIntent = new Intent(activity, MessagingService.class);
		// If binding fails, only a warning is logged; conn exists but never connects, so
		// setupPubnub's deferred work waits on it.
		if (!activity.bindService(messagingIntent, conn, Context.BIND_AUTO_CREATE)) {
			CCLogger.warn(TAG, "onStart", "Unable to bind to messaging service.");
		}
	}
	
	@Override
	public void onDetach(){
		super.onDetach();
		// Channels are unregistered through the connection before it is unbound.
		conn.unregisterClientAllChannels();
		getActivity().unbindService(conn);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Pairs with registerBroadcastReceiver in onStart, so broadcasts are only handled while
		// the fragment is started.
		unregisterBroadcastReceiver();
	}
	
	@Override
	protected int specifyContentViewId() {
		return com.pelnenix.app0V0rELgfuM.R.layout.view_inbox_layout;
	}
	
	@Override
	protected void setupDataSource(Bundle intentExtras) {		
		if (DEBUG) {
			CCLogger.log(TAG, "setupDataSource", "Setting up data source - listPosition = " + listPosition);
		}
		Activity activity = getActivity();
		if (activity == null) {
			CCLogger.warn(TAG, "setupDataSource", "Skipping setup - activity is destroyed.");
		} else {
			InboxAdapter adapter = new InboxAdapter(activity);
			model = new InboxModel();
			setListAdapter(adapter);
			setListShown(false);
		}
	}

    
	/**
	 * Offline path. In the background it reads the saved channel subscriptions, then, for each
	 * user of each channel, that user's stored history, and adds the truncated histories to the
	 * model. On the main thread it then binds the model, refreshes and shows the list, and
	 * restores the scroll position.
	 */
	private void loadLocalHistory() {
		@SuppressWarnings("unchecked")
		AsyncTask<Void,Void,Void> loadModelTask = new CustomAsyncTask<Void,Void,Void>(getActivity()) {

			@Override
            protected void onPreExecute() {
	            super.onPreExecute();
	            setListShown(false);
            }
			
	        @Override
	        protected Void doInBackground(Void... params) {
	        	MessagingSubscriptions subscriptions = new MessagingSubscriptions();
	        	channels.putAll(subscriptions.readChannels());
	        	for (String key : channels.keySet()) {
	        		MessagingChannel channel = channels.get(key);
	        		List<MessagingUser> users = channel.getUsers();
	        		// A channel with no users contributes nothing and is only logged.
	        		if (!users.isEmpty()) {
		        		for (MessagingUser user : users) {
		        			// A failure for one user is logged, and the remaining users and
		        			// channels are still read.
		        			try {
		        				MessageHistory history = new MessageHistory(channel.getName());
		        				// Only histories that read() reports as found are added.
		        				if (history.read(user.getOid())) {
		        					model.addHistory(history.getTruncatedHistory());
		        				}
		        			} catch (Exception e) {
		        				CCLogger.error(TAG, "loadLocalHistory", "Unable to read history for channel " + channel + ", user = " + user, e);
		        			}
		        		}
	        		} else {
	        			CCLogger.warn(TAG, "loadLocalHistory", "Skipping channel = " + channel + " - user is not defined.");
	        		}
	        	}
	        	// Called once, after all channels have been read.
	        	model.loadWithMore(false);
	        	return null;
	        }

	        
	        @Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				InboxAdapter adapter = (InboxAdapter) getListAdapter();
				adapter.setModel(model);
				updateAdapter();
				setListShown(true);
				restoreListPositionAfterLoad();
			}
		};
		loadModelTask.execute();
	}
	
	
	/**
	 * Does nothing; the saved position is applied through restoreListPositionAfterLoad once data
	 * has loaded.
	 */
	@Override
	public void restoreListPosition() {
	}

	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Only Message rows act. The other participant's oid is taken relative to the current
		// user, the channel is read off the main thread to set the title, and the recipient screen
		// is then opened with the channel and user oids.
		final Object item = l.getItemAtPosition(position);
		if (item instanceof Message) {
			Message message = (Message)item;
			try {
				final String channelOid = message.getChannel();
				String oid = message.getOtherOid(User.getInstance().getOid());
				// A message without another participant is logged and not opened.
				if (oid != null) {
    				final Bundle data = new Bundle();
    				data.putString("messaging_channel", channelOid);
    				data.putString("messaging_user", oid);

    				AsyncTask<Void,Void,MessagingChannel> showMessagesTask = new AsyncTask<Void,Void,MessagingChannel>() {
    					
    					@Override
    					protected MessagingChannel doInBackground(Void... params) {    								
    						return ModelBasedMessagingChannelStorageAdapter.getInstance().readMessagingChannel(channelOid, false);
    					}
    					
    					@Override
    					protected void onPostExecute(MessagingChannel result) {
    						super.onPostExecute(result);
    						if (result != null) {
    							String title = result.getName();
    							
    							// Get the actual channel name if it is known.
    							MessagingChannel channel = channels.get(result.getOid());
    							if (channel != null) {
    								title = channel.getName();
    							}
    							setTitle(title, true);
    						}
    						// Navigation happens even when the channel could not be read, in which
    						// case the title is left unchanged.
    						NavigationHelper.getInstance().startActivityFromData(getActivity(), NavigationDataEntry.DST_MESSAGE_RECEPIENT, data);
    					};
    				};
    				// Runs on the shared thread pool, so this read does not queue behind other
    				// AsyncTasks on the default serial executor.
    				Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
    				showMessagesTask.executeOnExecutor(executor);
				} else {
					CCLogger.warn(TAG, "onListItemClick", "Unable to click on item = " + item + " for undefined attendee oid");
				}
			} catch (JSONException e) {
				CCLogger.error(TAG, "onListItemClick", "Unable to click on item = " + item, e);
			}
		} else {
			CCLogger.warn(TAG, "onListItemClick", "Ignoring click - item = " + item + " is not of type Message.");
		}
	}

	
	private void restoreListPositionAfterLoad() {
		if (listPosition != null) {
			if (DEBUG) {
				CCLogger.log(TAG, "restoreListPositionAfterLoad", "Restoring list position - scrollPosition = " + listPosition.getScrollPosition() + ", top = " + listPosition.getTop());
			}
			listPosition.restoreListPosition(this);
		}
	}

	
	/**
	 * Assumes an InboxAdapter is already set as the list adapter.
	 */
	private void updateAdapter() {
		InboxAdapter adapter = (InboxAdapter) getListAdapter();
		if (DEBUG) {
			CCLogger.log(TAG, "updateAdapter: ", String.format("adapter count=%s", adapter.getCount()));
		}		
		adapter.notifyDataSetChanged();
	}

	
	private void registerBroadcastReceiver()
	{
		// On a messaging change broadcast, the model, channels and counter are cleared and the
		// list is refreshed empty.
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (DEBUG)
				{
					CCLogger.log(TAG, "registerBroadcastReceiver", String.format("BroadcastReceiver.onReceive: context = %s, intent = %s", context, intent));
				}

				String action = intent.getAction();
				if ("com.pelnenix.messagingChange".equals(action)) {
					clearModel();
                }
			}
		};
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.pelnenix.messagingChange");
		
		// Registered with LocalBroadcastManager on the application context, so only broadcasts
		// sent inside this app process arrive.
		LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).registerReceiver(receiver, filter);
	}
	
	
	private void unregisterBroadcastReceiver()
	{
		// Guards the case where onStop runs without a receiver having been created.
		if (receiver != null)
		{
			LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).unregisterReceiver(receiver);
		}
	}
	
	
	
	class InboxListener implements MessagingServiceConnection.MessagingListener {
    	
		@Override
		public void handleReceiveMessage(MessagingServiceConnection conn, android.os.Message msg) {
			// Not applicable here
		}

		@Override
		public void handleRegisterSuccess(MessagingServiceConnection conn, android.os.Message msg) {
			// Not applicable here				
		}
    	
		/**
		 * Marks the fetch as pending. The empty list is only revealed for users not on the
		 * attendee list; for others the loading state stays.
		 */
		@Override
		public void handlePubnubNotReady(MessagingServiceConnection connection) {
			waitingForPubnub = true;
			if(!NavigationAccessController.isUserOnAttendeeList()) {
				setListShown(true);
			}
		}

		/**
		 * Reruns the whole setup only if a not-ready report came earlier.
		 */
		@Override
		public void handlePubnubStarted(MessagingServiceConnection connection) {
			if (waitingForPubnub) {
				setupPubnub();
			}
		}
		
		/**
		 * Ignored once the view is gone. On success, a HistoryMessage records its channel and goes
		 * to addHistory, and any other payload just reveals the list. On failure, the reply is
		 * counted in the background so the round can still finish.
		 */
		@Override
		public void handleFetchHistory(boolean success, MessagingServiceConnection conn, final android.os.Message msg) {
			if (getView() != null) {
				if (success) {
					if (msg.obj instanceof MessagingService.HistoryMessage) {
						// Replies with any other filterType are dropped without counting toward
						// retrievedCount.
						if (2 == ((MessagingService.HistoryMessage)msg.obj).filterType) {
							MessagingService.HistoryMessage wrapped = (MessagingService.HistoryMessage)msg.obj;
							MessageHistory history = wrapped.history;
							channels.put(history.getChannel(), wrapped.messageChannel);
							addHistory(wrapped.totalChannels, history);
						}
					} else {
						setListShown(true);
					}
				} else {
					@SuppressWarnings("unchecked")
					AsyncTask<Void,Void,Boolean> updateTask = new CustomAsyncTask<Void,Void,Boolean>(getActivity()) {
										
						@Override
				        protected void onPreExecute() {
				            setListShown(false);
				        }
				        
						@Override
		        		protected Boolean doInBackground(Void... params) {
							if (msg.obj instanceof MessagingService.HistoryMessage) {
								MessagingService.HistoryMessage wrapped = (MessagingService.HistoryMessage)msg.obj;
								
								// A failed reply still counts. With 3 channels, two successes and
								// one failure bring the count to 3, and the model is finished.
								retrievedCount++;
								if (retrievedCount == wrapped.totalChannels) {
									model.loadWithMore(false);
									return true;
								}
							}
							return false;
		        		}
				        			
						@Override
						protected void onPostExecute(Boolean loaded) {
							super.onPostExecute(loaded);
							if (getView() != null) {
								if (loaded) {
									InboxAdapter adapter = (InboxAdapter) getListAdapter();
									adapter.setModel(model);
								}
								// The adapter is refreshed only when this reply completed the
								// round, but the list is shown either way.
								reloadListContent(loaded);
								setListShown(true);
							}
						}					
					};
					updateTask.execute();
				}
			}
		}
	}
	
	
	/**
	 * Handles one history per call. It adds the history only when it has messages, increases
	 * retrievedCount, and returns true only when the count reaches totalCount. With totalCount 4,
	 * the first three calls return false and the fourth calls loadWithMore(false) and returns
	 * true.
	 */
	private void addHistory(final int totalCount, MessageHistory ... history) {
		if (this.getView() != null) {
			AsyncTask<MessageHistory, Void, Boolean> updateTask = new CustomAsyncTask<MessageHistory, Void, Boolean>(getActivity()) {
					
				@Override
		        protected void onPreExecute() {
					setListShown(false);
		        }
		        			
				@Override
				protected Boolean doInBackground(MessageHistory... history) {
					Boolean loaded = true;

					for (MessageHistory h : history) {
						if (DEBUG) {
							CCLogger.log(TAG, "handleHistorySuccess", "Updating inbox with history = " + h.getHistory());
						}
	
						// Only a single returned history is added to the model.
						if (history.length == 1) {
		    				if (!h.getMessages().isEmpty()) {
								// Only add an entry for a history that has messages
								model.addHistory(h);
							}
		    				retrievedCount++;
		    				if (retrievedCount == totalCount) {
		    					model.loadWithMore(false);
							} else {
								loaded = false;
							}
		    				break;
						}
					}
					return loaded;
				}
		        			
				@Override
				protected void onPostExecute(Boolean loaded) {
					super.onPostExecute(loaded);
					if (getView() != null) {
						// Checks the counter again, so only the task that finished the round binds
						// the model and shows the list; earlier tasks leave it hidden after
						// onPreExecute.
						if (retrievedCount == totalCount) {
		    				InboxAdapter adapter = (InboxAdapter) getListAdapter();
		    				adapter.setModel(model);
							reloadListContent(loaded);
							setListShown(true);
						}
					}
				}					
			};
			updateTask.execute(history);
		}
	}
	
	/**
	 * Refreshes the adapter and restores the scroll position only when a load has completed.
	 */
	private synchronized void reloadListContent(boolean loaded) {
		if (loaded) {
			updateAdapter();
			restoreListPositionAfterLoad();
		}
	}
	
    /**
     * Adds the activity title as the view title when it is available, then reports a list page
     * view with the fragment arguments and metric values.
     */
    public void logMetricPageView()
    {
        if ((null != getActivity()) && (null != getActivity().getTitle()))
        {
            getMetricsStringValues().put(TrackedParameterType.VIEW_TITLE, getActivity().getTitle().toString());
        }

        AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED, TrackedParameterType.VIEW_TYPE_LIST, null, getArguments(), getMetricsStringValues());
    }

}
