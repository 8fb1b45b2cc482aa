/*
 * Posts and replaces status-bar notifications for single uploads, multi-file uploads and
 * downloads, through one NotificationManager bound to the given context. Each transfer kind has a
 * progress id that repeated notify calls update in place, plus separate finish and failure ids.
 * The done and error methods cancel the progress notification before posting their own. The
 * expected order for a transfer is start, any number of updates, then done, error or cancel.
 * generateNotification picks the notification style by API level, and generateRemoteView draws the
 * label and percentage bar shared by every progress notification.
 */
package com.app.sendspace.mobile.status;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.app.sendspace.mobile.DownloadFile;
import com.app.sendspace.mobile.DummyActivity;
import com.app.sendspace.mobile.R;
import com.app.sendspace.mobile.UploadResults;
import com.app.sendspace.mobile.uploading.UploadView;

public class Status {
	private static final int ic_icon = R.drawable.ic_stat_logo;
	private static final int old_icon = R.drawable.icon;
	/**
	 * Notification ids. Calling notify with an id that is already showing replaces that
	 * notification, so progress, finish and failure each keep one slot per transfer kind.
	 */
	public static final int UPLOAD_ID = 1;
	public static final int UPLOAD_FINISH = 2;
	public static final int DOWNLOAD_ID = 3;
	private static final int DOWNLOAD_FINISH = 4;
	private static final int MULTI_UPLOAD_ID = 5;
	private static final int MULTI_UPLOAD_FINISH = 6;
	public static final int UPLOAD_FAILED = 7;
	public static final int DOWNLOAD_FAILED = 8;
	private static final int MULTI_UPLOAD_FAILED = 9;
	private Context context;
	/**
	 * Fetched once in the constructor and used for every notify and cancel below.
	 */
	private NotificationManager nm;
	
	public Status(Context c)
	{
		context = c;
		String ns = Context.NOTIFICATION_SERVICE;
		nm = (NotificationManager) context.getSystemService(ns);
	}
	
	/**
	 * Static, so callers without a Status instance can clear any of the ids above. A null context
	 * or a missing manager makes it do nothing.
	 */
	public static void cancelrunningNotificationWithId(final Context context, final int notificationId) {
		if (context != null) {
			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (mNotificationManager != null) {
				mNotificationManager.cancel(notificationId);
			}
		}
	}
	
	/**
	 * Below API 11 the legacy constructor is used with the full-colour icon; newer levels build
	 * through NotificationCompat with the status-bar logo. Neither path sets a content view or
	 * text, which the callers add afterwards.
	 */
	private Notification generateNotification(CharSequence tickerText, PendingIntent contentIntent)
	{
		Notification notification = null;
		if(Build.VERSION.SDK_INT < 11)
		{
			int icon = R.drawable.icon;
			long when = System.currentTimeMillis();
			notification = new Notification(icon, tickerText, when);
			notification.contentIntent = contentIntent;
		}
		else
		{
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
			builder.setContentIntent(contentIntent)
		            .setSmallIcon(R.drawable.ic_stat_logo)
		            .setTicker(tickerText)
		            .setWhen(System.currentTimeMillis());
			notification = builder.build();
		}
		return notification;
	}
	
	/**
	 * The bar's maximum is fixed at 100, so prog is a percentage: prog 42 gives the text "42%" and
	 * a determinate bar 42/100 full.
	 */
	private RemoteViews generateRemoteView(String label, int prog)
	{
		RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.prog_notify);
		contentView.setTextViewText(R.id.notification_label, label);
		contentView.setTextViewText(R.id.notification_percent, prog+"%");
		contentView.setProgressBar(R.id.notification_progressbar, 100, prog, false);
		return contentView;
	}
	
	/**
	 * Starts at 0% with the ongoing flag, so the user cannot swipe it away until cancelMultiFile,
	 * multiUploadDone or multiUploadErrorMessage removes it.
	 */
	public void startMutiFileUploadNotification(String label)
    {
        // The PendingIntent to launch our activity if the user selects this notification
        Intent notificationIntent = new Intent(context, DummyActivity.class);
        // A live PendingIntent for the same screen is reused with this intent's extras.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        Notification notification = generateNotification("SendSpace Multi File Upload", contentIntent);
        notification.contentView = generateRemoteView(label, 0);
        
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        
        nm.notify(MULTI_UPLOAD_ID, notification);	
    }
	
	public void cancelMultiFile()
    {
    	nm.cancel(MULTI_UPLOAD_ID);
    }
    
    /**
     * A prog of exactly 100 posts nothing, leaving the last update in place until multiUploadDone
     * replaces it. For example, num 2 and total 5 read "Uploading 2 of 5 files.".
     */
    public void updateMulti(int prog, int num, int total)
    {
    	if(prog != 100)
    	{
	        // The PendingIntent to launch our activity if the user selects this notification
	        Intent notificationIntent = new Intent(context, DummyActivity.class);
	        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	        
	        Notification notification = generateNotification("SendSpace Multi File Upload", contentIntent);
	        
	        notification.contentView = generateRemoteView("Uploading "+num+" of "+total+" files.", prog);
	        
	        notification.flags |= Notification.FLAG_ONGOING_EVENT;
	        
	        nm.notify(MULTI_UPLOAD_ID, notification);	
    	}
    }
    
    /**
     * Clears the sticky progress entry first, so it does not linger beside the finish notice,
     * which has its own id.
     */
    public void multiUploadDone(int num) {  
    	nm.cancel(MULTI_UPLOAD_ID);
    	String tickerText = "Multi File Upload Complete!";
        String contentTitle = "Upload Complete!";
        String contentText = "Upload of "+num+" files complete!";
        // Unlike the other finish notices, this intent names no screen to open.
        Intent notificationIntent = new Intent();
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        Notification notification = generateNotification(tickerText, contentIntent);
        
        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
        
        // Auto-cancel removes the notice when it is tapped, insistent repeats its sound until it
        // is cancelled or the shade is opened, and lights are requested as well.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.flags |= Notification.FLAG_INSISTENT;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        
        nm.notify(MULTI_UPLOAD_FINISH, notification);
    }
    
    public void multiUploadErrorMessage(Bundle messageBundle)
    {
    	nm.cancel(MULTI_UPLOAD_ID);
    	String tickerText = "Upload Failed!";
        String contentTitle = "Upload Failed!";
        // The error text is read from the bundle's "messageText" key; the whole bundle is also
        // forwarded as extras, so the opened screen gets the same details.
        String contentText = "Upload failed with error \"" + messageBundle.getString("messageText") + "\"";
        // Leads back to the running transfer, which shows the error itself.
        Intent notificationIntent = new Intent(context, DummyActivity.class);
        notificationIntent.putExtras(messageBundle);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        Notification notification = generateNotification(tickerText, contentIntent);
        
        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
        
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.flags |= Notification.FLAG_INSISTENT;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        
        nm.notify(MULTI_UPLOAD_FAILED, notification);
    }
    
    /**
     * Tapping reopens DownloadFile with the bundle. CLEAR_TOP with SINGLE_TOP delivers the intent
     * to an existing instance instead of stacking a new copy.
     */
    public void startDownloadNotification(String label, Bundle messageBundle)
    {
        // The PendingIntent to launch our activity if the user selects this notification
        CharSequence tickerText = "SendSpace File Download";
        Intent notificationIntent = new Intent(context, DownloadFile.class);
        notificationIntent.putExtras(messageBundle);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Every download method uses this same target and request code, so progress, finish and
        // failure taps all open DownloadFile with whichever bundle was posted last.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        Notification notification = generateNotification(tickerText, contentIntent);
        
        notification.contentView = generateRemoteView("Downloading: "+label, 0);
        
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        
        nm.notify(DOWNLOAD_ID, notification);	
    }
    
    /**
     * Same as startDownloadNotification apart from the percentage. prog 100 is skipped, so
     * downloadDone, not a full bar, marks completion.
     */
    public void updateDownloadNotification(String label, int prog, Bundle messageBundle)
    {
    	if(prog != 100)
    	{
	        // The PendingIntent to launch our activity if the user selects this notification
	        CharSequence tickerText = "SendSpace File Download";
	        Intent notificationIntent = new Intent(context, DownloadFile.class);
	        notificationIntent.putExtras(messageBundle);
	        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	        
	        Notification notification = generateNotification(tickerText, contentIntent);
	        
	        notification.contentView = generateRemoteView("Downloading: "+label, prog);
	        
	        notification.flags |= Notification.FLAG_ONGOING_EVENT;
	        
	        nm.notify(DOWNLOAD_ID, notification);	
    	}
    }
    
    /**
     * Clears only the progress entry; any finish or failure notice stays.
     */
    public void cancelDownload()
    {
    	nm.cancel(DOWNLOAD_ID);
    }
    
    public void downloadDone(String label, Bundle messageBundle) {  
    	nm.cancel(DOWNLOAD_ID);
    	String tickerText = "Download Complete!";
        String contentTitle = "Download Complete!";
        // The label goes into the text: label "a.zip" gives "Download of a.zip complete!".
        String contentText = "Download of "+label+" complete!";
        Intent notificationIntent = new Intent(context, DownloadFile.class);
        notificationIntent.putExtras(messageBundle);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        Notification notification = generateNotification(tickerText, contentIntent);
        
        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
        
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.flags |= Notification.FLAG_INSISTENT;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        
        nm.notify(DOWNLOAD_FINISH, notification);
    }
    
    public void downloadErrorMessage(String label, Bundle messageBundle) {  
    	nm.cancel(DOWNLOAD_ID);
    	String tickerText = "Download Failed!";
        String contentTitle = "Download Failed!";
        // A bundle without a "messageText" key shows the word null between the quotes, because
        // string concatenation renders a null that way.
        String contentText = "Download of "+label+" failed with error \"" + messageBundle.getString("messageText") + "\"";
        Intent notificationIntent = new Intent(context, DownloadFile.class);
        notificationIntent.putExtras(messageBundle);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        Notification notification = generateNotification(tickerText, contentIntent);
        
        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
        
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.flags |= Notification.FLAG_INSISTENT;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        
        nm.notify(DOWNLOAD_FAILED, notification);
    }
    
    public void startUploadNotification(String label, Bundle messageBundle)
    {
        // The PendingIntent to launch our activity if the user selects this notification
        CharSequence tickerText = "SendSpace File Upload";
        // Upload progress opens UploadView, while the finish notice opens UploadResults, so the
        // same kind of bundle reaches two different screens.
        Intent notificationIntent = new Intent(context, UploadView.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.putExtras(messageBundle);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        Notification notification = generateNotification(tickerText, contentIntent);
        
        notification.contentView = generateRemoteView("Uploading: "+label, 0);
        
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        
        nm.notify(UPLOAD_ID, notification);	
    }
    
    /**
     * Rebuilds the whole notification on every call; only the label and prog change, and 100 is
     * left to uploadDone.
     */
    public void updateUploadNotification(String label, int prog, Bundle messageBundle)
    {
    	if(prog != 100)
    	{
	        // The PendingIntent to launch our activity if the user selects this notification
	        CharSequence tickerText = "SendSpace File Upload";
	        Intent notificationIntent = new Intent(context, UploadView.class);
	        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        notificationIntent.putExtras(messageBundle);
	        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	        
	        Notification notification = generateNotification(tickerText, contentIntent);
	        
	        notification.contentView = generateRemoteView("Uploading: "+label, prog);
	        
	        notification.flags |= Notification.FLAG_ONGOING_EVENT;
	        
	        nm.notify(UPLOAD_ID, notification);	
    	}
    }
    
    /**
     * Leaves any UPLOAD_FINISH or UPLOAD_FAILED notice in place.
     */
    public void cancelUpload()
    {
    	nm.cancel(UPLOAD_ID);
    }
    
    /**
     * Cancels UPLOAD_ID before posting under UPLOAD_FINISH. Both ids are public, so other code can
     * clear either of them.
     */
    public void uploadDone(String label, Bundle messageBundle) {  
    	nm.cancel(UPLOAD_ID);
    	String tickerText = "Upload Complete!";
        String contentTitle = "Upload Complete!";
        String contentText = "Upload of "+label+" complete!";
        Intent notificationIntent = new Intent(context, UploadResults.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.putExtras(messageBundle);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        Notification notification = generateNotification(tickerText, contentIntent);
        
        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
        
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.flags |= Notification.FLAG_INSISTENT;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        
        nm.notify(UPLOAD_FINISH, notification);
    }
    
    public void uploadErrorMessage(String label, Bundle messageBundle) {  
    	nm.cancel(UPLOAD_ID);
    	String tickerText = "Upload Failed!";
        String contentTitle = "Upload Failed!";
        String contentText = "Upload of "+label+" failed with error \"" + messageBundle.getString("messageText") + "\"";
        // Opens UploadView, the same screen as the progress notice, with the failure bundle as
        // extras.
        Intent notificationIntent = new Intent(context, UploadView.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.putExtras(messageBundle);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        Notification notification = generateNotification(tickerText, contentIntent);
        
        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
        
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.flags |= Notification.FLAG_INSISTENT;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        
        nm.notify(UPLOAD_FAILED, notification);
    }
}
