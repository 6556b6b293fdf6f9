package com.DalvoDor;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Service that handles push notifications received from Firebase messaging
 */
public class GcmBroadcastReceiver extends FirebaseMessagingService
{
    /** Name of broadcasted event for receiving notification */ 
    public static final String RECEIVE_NOTIFICATION = "com.progamma.notification.RECEIVE";   
    /** Name of the parameter for notification message */ 
    public static final String EXTRA_TEXT = "message"; 
    /** Name of the parameter for notification title */ 
    public static final String EXTRA_TITLE = "title"; 
    /** Name of the parameter for notification payload */ 
    public static final String EXTRA_PAYLOAD = "payload"; 
    /** Name of the parameter for notification guid */ 
    public static final String EXTRA_GUID = "guid"; 

    /** Check the received message and call the handle function of the service 	*/
    @Override
    public void onMessageReceived(RemoteMessage message) {

    	RemoteMessage.Notification notification = message.getNotification();
        // Data-only messages carry no notification block and are ignored.
        if (notification==null) return;
        
        // Only notifications whose click action names this event are passed on; all others are
        // dropped.
        if (RECEIVE_NOTIFICATION.equals(notification.getClickAction()))
        {
        	Glb.DLog("[GcmBroadcastReceiver::onReceive] Received a remote notification");
            Map<String,String> intentExtras = message.getData();

        	// Any extra missing from the data map arrives as null and is passed on unchanged.
        	final String svcGUID = intentExtras.get(EXTRA_GUID);
        	final String title = intentExtras.get(EXTRA_TITLE);
        	final String text = intentExtras.get(EXTRA_TEXT);
        	final String payload = intentExtras.get(EXTRA_PAYLOAD);
        	
        	((AppActivity)Glb.theApp).runOnUiThread(new Runnable() {
        		@Override
        		public void run() 
        		{
    				((AppActivity)Glb.theApp).handleNotification(svcGUID, title, text, payload);
            	}});       	         	
        }
    }

	@Override
	public void onNewToken(String token) {
		char[] chars = token.toCharArray();  // convert to char array

		StringBuffer buffer = new StringBuffer();  //  Create a string buffer

		// Each char becomes its hex code with no padding, so "A1" becomes "4131"; codes below 0x10
		// give a single digit, so the result cannot always be split back into chars.
		for(int i = 0; i < chars.length; i++) { // for each char
			buffer.append(Integer.toHexString(chars[i]) ); // add the hex value of the char to the string buffer
		}
		// The encoded token is stored before registration is handled on the UI thread.
		Glb.storeDevNotifID(buffer.toString());
		((AppActivity)Glb.theApp).runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				((AppActivity)Glb.theApp).handleNotificationRegistration();
			}});
	}
	
	
}
