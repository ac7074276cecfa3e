/*
 * Client side of a bound messaging service. onServiceConnected wraps the binder in a Messenger.
 * After that, each public method sends an android.os.Message with a numeric code, setting replyTo
 * to directMessageHandler where an answer is wanted. Answers arrive in DirectMessageHandler, which
 * dispatches them by code to a weakly held MessagingListener. While messenger is null, before
 * connection or after disconnection, requests are dropped, some silently and some with a warning.
 * setDoAfterConnect stores one action to run on the next connection.
 */
package com.pelnenix.bearing.client.eventguide.messaging;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.lang.ref.WeakReference;

import org.json.JSONException;

public class MessagingServiceConnection implements ServiceConnection {
    static final String TAG = MessagingServiceConnection.class.getSimpleName();
	private static final Boolean DEBUG = DebugConstants.DEBUG_MESSAGING;

    public interface MessagingListener {
        public void handleReceiveMessage(MessagingServiceConnection connection, android.os.Message msg);
        public void handleRegisterSuccess(MessagingServiceConnection connection, android.os.Message msg);
        public void handlePubnubNotReady(MessagingServiceConnection connection);
        public void handlePubnubStarted(MessagingServiceConnection connection);
        public void handleFetchHistory(boolean success, MessagingServiceConnection messagingServiceConnection, android.os.Message msg);

    }

    /**
     * Held weakly, so this connection does not keep the listener reachable. Once the listener is
     * collected, replies are only logged.
     */
    private WeakReference<MessagingListener> listenerRef;
    private Messenger messenger;
    /**
     * Created with the connection. The Handler binds to the looper of the thread that builds this
     * object, so replies are handled on that thread.
     */
    private Messenger directMessageHandler = new Messenger(new DirectMessageHandler());
    private Runnable doAfterConnect;

    protected MessagingListener getListener() {
        return listenerRef != null ? listenerRef.get() : null;
    }

    public void setListener(MessagingListener listenerRef) {
        this.listenerRef = new WeakReference<MessagingListener>(listenerRef);
    }

    /**
     * The action runs once, on the next onServiceConnected, and is then cleared; it is replaced if
     * set again before connecting.
     */
    public void setDoAfterConnect(Runnable doAfterConnect) {
        this.doAfterConnect = doAfterConnect;
    }

    public boolean isConnected() {
        // True from onServiceConnected until onServiceDisconnected.
        return messenger != null;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
		if (DEBUG) CCLogger.log(TAG, "onServiceConnected", "Bound to service = " + iBinder);
        // The messenger is set before the stored action runs, so that action can already send
        // requests.
        messenger = new Messenger(iBinder);
        if (doAfterConnect != null) {
            doAfterConnect.run();
        }
        // Cleared so a later reconnect does not repeat the action.
        doAfterConnect = null;
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
		if (DEBUG) CCLogger.log(TAG, "onServiceDisconnected", "Service disconnected.");
        // Until the service is bound again, later requests are skipped.
        messenger = null;
    }

    public void startPubnub() {
		if (DEBUG) CCLogger.log(TAG, "startPubnub", "Starting pubnub.");
        try {
            android.os.Message startMessage = android.os.Message.obtain(null, 112);
            // replyTo lets the service answer this request through directMessageHandler.
            startMessage.replyTo =  directMessageHandler;
            if (messenger != null) {
                messenger.send(startMessage);
            }
        } catch (RemoteException e) {
            CCLogger.error(TAG, "startPubnub", "Unable to start pubnub.", e);
        }

    }

    /**
     * Besides suspending, it clears the pending notifications count and then sends a local
     * broadcast with action com.pelnenix.unreadMessages.
     */
    public void stopPubnub(){
        suspendPubnub();
        PendingNotificationsCount.getInstance().clear();
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(new Intent("com.pelnenix.unreadMessages"));
    }

    public void suspendPubnub() {
        try{
            // Code 121 is sent without replyTo, so no answer is routed back, and pending counts
            // stay as they are.
            android.os.Message stopMessage = android.os.Message.obtain(null, 121);
            if(messenger != null){
                messenger.send(stopMessage);
            }
        }catch (RemoteException e) {
            CCLogger.error(TAG, "suspendPubnub", "Unable to stop pubnub.", e);
        }
    }

    public void unregisterClient(String channel) {
        try {
            // Uses the same code 103 as unregisterClientAllChannels, but carries the channel as
            // obj.
            android.os.Message unregisterMsg = android.os.Message.obtain(null, 103, channel);
            unregisterMsg.replyTo = directMessageHandler;
            if (messenger != null) {
                messenger.send(unregisterMsg);
            }
        } catch (RemoteException e) {
        	CCLogger.error(TAG, "unregisterClient", "Unable to send request to unregister client with service for channel = " + channel, e);
        }
    }
    
    public void registerClientAllChannels() {
        if (DEBUG) CCLogger.verbose(TAG, "registerClientAllChannels: ", null);
        // Uses the same code 102 as registerClient, but with no channel object. A reply with code
        // 115 reaches handleRegisterSuccess.
        android.os.Message registerMsg = android.os.Message.obtain(null, 102);
        registerMsg.replyTo =  directMessageHandler;
        try {
            if(messenger != null){
                messenger.send(registerMsg);
            }
        } catch (RemoteException e) {
        	CCLogger.error(TAG, "registerClientAllChannels", "Unable to send request to register client with service.", e);
        }        
    }

    public void registerClient(String channel) {
    	if (DEBUG) CCLogger.log(TAG, "registerClient", "Registering client for channel = " + channel);
        android.os.Message registerMsg = android.os.Message.obtain(null, 102, channel);
        registerMsg.replyTo =  directMessageHandler;
        try {
            if(messenger != null){
                messenger.send(registerMsg);
            }
        } catch (RemoteException e) {
        	CCLogger.error(TAG, "registerClient", "Unable to send request to register client with service.", e);
        }        
    }

    public void stopReceivingMessages(String channel) {
        if(messenger == null){
            CCLogger.warn(TAG, "stopReceivingMessages","Skipping start receiving messages - messaging service is not initialized.");
            return;
        }
        // Codes 117 and 110 go out without replyTo, so the service has no reply address for these
        // requests.
        android.os.Message receiveMsg = android.os.Message.obtain(null, 117, channel);
        try {
            messenger.send(receiveMsg);
        } catch (RemoteException e) {
        	CCLogger.error(TAG, "stopReceivingMessages", "Unable to send request to start receiving messages from service for channel = " + channel);
        }
    }
    
    public void startReceivingMessages(String channel) {
        if(messenger == null){
            CCLogger.warn(TAG, "startReceivingMessages","Skipping start receiving messages - messaging service is not initialized.");
            return;
        }
        android.os.Message receiveMsg = android.os.Message.obtain(null, 110, channel);
        try {
            messenger.send(receiveMsg);
        } catch (RemoteException e) {
        	CCLogger.error(TAG, "startReceivingMessages", "Unable to send request to start receiving messages from service for channel = " + channel);
        }
    }

    /**
     * Sends a message through the messaging service. When compliance messaging is enabled,
     * a carbon copy is sent as well.
     * @return false if the message could not be sent
     */
    public boolean sendMessage(String channel, String message, String userOid, String attendeeOid, String eventOid){  
    	// Stays false if no service is bound, or if building or sending the message throws.
    	boolean successfullySentMessage = false;
    	try {
            // The timestamp is taken on this device when the message is built. A JSONException
            // from this step means nothing is sent.
            Message messageToSend = new Message(channel, message, userOid, attendeeOid, System.currentTimeMillis(), eventOid);


            android.os.Message sendMsg = android.os.Message.obtain(null, 100, messageToSend);
            // With no service bound nothing is sent and false is returned.
            if (messenger != null) {
                messenger.send(sendMsg);
                // The carbon copy follows only after the send call succeeded, and only if both the
                // app feature flag and the selected event's messaging compliance are on. Its
                // outcome does not change the return value.
                if (ApplicationSettings.isFeatureEnabled("compliance_one_to_one") &&
                        Event.getSelectedEvent().isComplianceFeatureEnabled(Event.ComplianceFeature.MESSAGING)) {
                    sendCarbonCopy(messageToSend);
                }
                successfullySentMessage = true;
            }
        } catch (RemoteException e) {
        	CCLogger.error(TAG, "sendMessage", "Unable to send message = " + message, e);
        } catch (JSONException e) {
        	CCLogger.error(TAG, "sendMessage", "Unable to send message = " + message, e);			
		}
    	return successfullySentMessage;
    }

    public void sendCarbonCopy(final Message message) {
        // Runs on the shared thread pool so the backend post stays off the calling thread. Any
        // exception is only logged.
        new AsyncTask<Message, Void, Void>() {
            @Override
            protected Void doInBackground(Message... messages) {
                CCLogger.log(TAG, "sendCarbonCopy", "Sending carbon copy to backend");
                try {
                    Messaging.postDirectMessageCarbonCopy(messages[0].getSender(), messages[0]);
                } catch (Exception e) {
                    CCLogger.error(TAG, "sendCarbonCopy", "Error when trying to send carbon copy to backend", e);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, message);
    }
    
    /**
     * Requests the last message of each channel; the replies go to the listener.
     */
	public void fetchLastMessageHistories(){
        if (DEBUG) CCLogger.verbose(TAG, "fetchLastMessageHistories: ", null);
        if(messenger == null){
            CCLogger.warn(TAG, "fetchLastMessageHistories","Skipping start receiving messages - messaging service is not initialized.");
            return;
        }
        // Code 124 carries no payload; the answers arrive on directMessageHandler.
        android.os.Message receiveMsg = android.os.Message.obtain(null, 124);
        receiveMsg.replyTo = directMessageHandler;
        try {  
            messenger.send(receiveMsg); 
        } catch (RemoteException e) {
        	CCLogger.error(TAG, "fetchLastMessageHistories", e.getMessage());
        }
    }

	/**
     * Requests the message history selected by the given filter; the result goes to the listener.
	 */
    public void requestHistory(MessagingService.FilterMessage filterMessage){
        if(messenger == null){
            CCLogger.warn(TAG, "requestHistory","Skipping request history - messaging service is not initialized.");
            return;
        }
        // The filter travels as obj. Answers come back as 105 on success or 107 on failure, and
        // both reach handleFetchHistory with the matching flag.
        android.os.Message receiveMsg = android.os.Message.obtain(null, 101, filterMessage);
        receiveMsg.replyTo = directMessageHandler;
        try {  
            messenger.send(receiveMsg); 
        } catch (RemoteException e) {
        	CCLogger.error(TAG, "requestHistory", e.getMessage());
        }
    }

    public void directMessageOpen(String channel){
        if(messenger == null){
            CCLogger.warn(TAG, "directMessageOpen","Skipping direct message open - messaging service is not initialized.");
            return;
        }
        // Carries the channel as obj, with replyTo set for any answer.
        android.os.Message receiveMsg = android.os.Message.obtain(null, 122, channel);
        receiveMsg.replyTo = directMessageHandler;
        try {
            messenger.send(receiveMsg);
        } catch (RemoteException e) {
            CCLogger.error(TAG, "directMessageOpen", e.getMessage());
        }
    }

    public void closeDirectMessage(){
        if(messenger == null){
            CCLogger.warn(TAG, "closeDirectMessage","Skipping close direct message - messaging service is not initialized.");
            return;
        }
        android.os.Message receiveMsg = android.os.Message.obtain(null, 123);
        receiveMsg.replyTo = directMessageHandler;
        try {
            messenger.send(receiveMsg);
        } catch (RemoteException e) {
            CCLogger.error(TAG, "closeDirectMessage", e.getMessage());
        }
    }

    /**
     * Maps each reply code to one listener callback. With no listener, every reply, known or not,
     * is logged and dropped.
     */
    class DirectMessageHandler extends Handler {
        @Override
        public void handleMessage(final android.os.Message msg) {
            if (DEBUG)
                CCLogger.log(TAG, "DirectMessageHandler.handleMessage", "msg = " + msg);
            MessagingListener listener = getListener();
            if (listener != null) {
                switch(msg.what) {
                    case 109: // message received
                        listener.handleReceiveMessage(MessagingServiceConnection.this,msg);
                        break;
                    case 115: // client registered
                        listener.handleRegisterSuccess(MessagingServiceConnection.this, msg);
                        break;
                    case 107: // history request failed
                    	CCLogger.error(TAG, "DirectMessageHandler.handleMessage", "Failed to retrieve history. msg = " + msg.obj);
                    	listener.handleFetchHistory(false, MessagingServiceConnection.this, msg);
                    	break;
                    case 105: // history received
                        listener.handleFetchHistory(true, MessagingServiceConnection.this, msg);
                        break;
                    case 116: // pubnub started
                        listener.handlePubnubStarted(MessagingServiceConnection.this);
                        break;
                    case 125: // pubnub not ready
                        listener.handlePubnubNotReady(MessagingServiceConnection.this);
                        break;
                    default:
                        // Codes outside the six handled ones fall through to Handler's default,
                        // which does nothing.
                        super.handleMessage(msg);
                }
            }else {
            	CCLogger.warn(TAG, "DirectMessageHandler.handleMessage", "received message but listener was null! msg=" + msg.what);
            }
        }       
    }

    public void unregisterClientAllChannels(){
        // Code 103 with no channel object, paired with registerClientAllChannels.
        android.os.Message registerMsg = android.os.Message.obtain(null, 103);
        registerMsg.replyTo =  directMessageHandler;
        try {
            if(messenger != null){
                messenger.send(registerMsg);
            }
        } catch (RemoteException e) {
            CCLogger.error(TAG, "unregisterClientAllChannels", "Unable to send request to register client with service.", e);
        }
    }

    public void resetPendingCountForChannel(String channelOid) {
        // Code 126 carries the channel oid as obj and has no replyTo, so no answer comes back.
        android.os.Message registerMsg = android.os.Message.obtain(null, 126);
        registerMsg.obj = channelOid;
        try {
            if(messenger != null){
                messenger.send(registerMsg);
            }
        } catch (RemoteException e) {
            CCLogger.error(TAG, "resetPendingCountForChannel", "Unable to send request to register client with service.", e);
        }
    }
}
