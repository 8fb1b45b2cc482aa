/*
 * Holds the app's change log as one HTML-marked-up string constant.
 */
package com.app.sendspace.mobile.util;

/**
 * Constant holder only; nothing here is ever instantiated or computed.
 */
public class Changes {

	/**
	 * Built from string literals joined with +, so Java folds it into one compile-time constant.
	 * Classes that read it get the text inlined, so after editing it they must be recompiled too.
	 * The markup uses b for the title, u for each version heading and br to end every line.
	 * Entries run newest first, and each item starts with "* ". Literal double quotes are escaped
	 * as \". Some headings start with br or a double br and others do not, so the spacing between
	 * sections varies. The final item has no trailing br.
	 */
	public final static String changes = 			 "<b>SendSpace</b><br><br>" +

			"<u>Version 2.3.1:</u><br>" +
			"* Added privacy policy.<br>" +
			"* Fixed compatibility for Android 6+ storage APIs.<br>" +
			"* Error message improvements for easier troubleshooting.<br>" +
			"* Other minor improvements.<br>" +
			"* Several crashes and ANRs fixed.<br>" +

			"<u>Version 2.3.0:</u><br>" +
			"* Show proper icons for shared folders and business shared folders.<br>" +
			"* Remove unavailable options for files not owned by the logged in user (delete, move, rename).<br>" +
			"* Upgraded communication with sendspace servers to the latest API version.<br>" +
			"* Other minor improvements.<br>" +

			"<u>Version 2.2.7:</u><br>" +
			"* Improved compatibility with recent Android updates<br>" +
		    "* Registering a new account does not require an username anymore and will instead use your email.<br>"+
				
			"<u>Version 2.2.6:</u><br>" +
				"* Improved compatibility with recent Android updates<br>" +

			"<u>Version 2.2.5:</u><br>" +
			"* Improved support for external file browsers<br>" +

			"<u>Version 2.2.4:</u><br>" +
			"* Added support for sendspace:// links<br>" +
			
			
			"<u>Version 2.2.0 / 2.2.1 / 2.2.2 / 2.2.3:</u><br>" +
			"* The app now uses HTTPS to communicate with the SendSpace servers.<br>" +
			"* Uploads and downloads are now performed via HTTPS.<br>" +
			"* Touching a transfer progress/finished/error notification now takes you to the transfer page.<br>" +
			"* Uploads and downloads now resume automatically on network changes, and allow to retry manually on errors.<br>" +
			"* The Search option in the account files now searches all files in the account instead of just the open folder.<br>" +
		    "* After a successful download, the download dialog is now left open with the download stats.<br>" +
			"* Added a new interface for sharing your files using the SendSpace email service.<br>" +
			
			"* All file/dir browsers now use standard android UI.<br>" +
			"* Remote dir browser now shows the remote path being browsed.<br>" +
			"* Selecting contacts is now done with the standard contact picker if available.<br>" +
			"* Fixed a problem where a transfer would restart when the device was rotated on new Android versions.<br>" +
			"* Included 'Other' option when sharing a file link to share to any compatible app in the device.<br>" +
			"* The Download view now remembers the last folder used to download a file.<br>" +
			"* Added a log out option to the main page's menu.<br>" +
			"* Added confirmation dialog when deleting local cached data.<br>" +
			"* Zip files now have a default anme of Archive_ followed by the current date/time.<br>" +
			"* Fixed a problem sending SMS/MMS links on new Android releases.<br>" +
			"* Improved the loading and display of folders to reduce memory and CPU usage.<br>" +
			"* Fixed a force crash when listing files on an account with no remote files.<br>" +
			"* Fixed a possible force crash when trying to determine the default handler to preview a file.<br>" +
			"* Fixed a possible force crash when the default camera is in an invalid state.<br>" +
			"* Fixed a UI problem triggered by clearing the thumbnail cache.<br>" +
			"* Fixed a UI problem where the app display would blink on resume.<br>" +
			"* Many display fixes for newer Android versions.<br>" +
			"* Fixed other misc force close errors.<br>" +
			

			
				"<br><u>Version 2.1.1:</u><br>" +
				"* Fixed an upload problem caused by spaces on the description or password fields.<br>" +
				"* Fixed a possible force close error when moving a remote file to a different folder.<br>" +
				"* Fixed a possible force close error when clearing the cache before it was created.<br>" +
				"* Fixed other misc force close errors.<br>" +

				
			"<br><u>Version 2.1.0:</u><br>" +
			"* Added support for uploading files up to 4GB in size (depending on user plan).<br>" +
			"* Added option for using the native camera application (default for devices with Android 4.0+).<br>" +
			"* Added support for file delete links.<br>" +
			"* Improved download speed.<br>" +
			"* Improved memory usage.<br>" +
			"* Added file size to upload progress screen.<br>" +
			"* Searching files is now case insensitive.<br>" +
			"* Fixed layout problems in some devices.<br>" +
			"* File zip dialog can now be cancelled.<br>" +
			"* Addressed accessibility problems in some parts of the application.<br>" +
			"* Fixed a possible force close error when autofocus fails.<br>" +
			"* Fixed a possible force close error while uploading files.<br>" + 
			"* Fixed a possible force close error when starting a file upload from the Send With option.<br>" +
			"* Fixed other misc force close errors.<br>" +
			
			"<br><u>Version 2.0.7:</u><br>" +
			"* Fixed screen not resizing and allowing to scroll correctly on devices with small screens.<br>" +
			"* Fixed a possible force close error during the login process.<br>" +
			"* Fixed a possible force close error while previewing camera images before upload in some devices.<br>" +
			
			"<br><u>Version 2.0.6:</u><br>" +
			"* Fixed login for some user/password combinations.<br>" +
			"* Fixed a rare force close error when login fails.<br>" +
			
			"<br><u>Version 2.0.5:</u><br>" +
			"* Fixed a force close error when a transfer fails.<br>" +
			"* Fixed a force close error when browsing local files.<br>" +
			"* Fixed a 'null' error when the user is not logged in but tries to download a file from an external application.<br>" +
			"* Fixed other misc force close errors.<br>" +
			
			"<br><u>Version 2.0.4:</u><br>" +
			"* Fixed a problem where the app could fail to determine free storage space correctly in some devices.<br>" +
			"* Fixed a force close error when pressing the 'back' button while the application is contacting the sendspace server.<br>" +
			"* Fixed a force close error when stopping the application and resuming it while it's accessing the database.<br>" +
			"* Fixed other misc force close errors.<br>" +
			
			"<br><u>Version 2.0.3:</u><br>" +
			"* Fixed a problem where a file download could be reported as too large if application couldn't determine the free space at the destination.<br>" +
			
			"<br><u>Version 2.0.2:</u><br>" +
			"* Added a message about file size limits when trying to upload files that are too big for the users' account type.<br>" +
			"* Fixed some errors that could cause uploaded zip files to be corrupted.<br>" +
			"* The application now remembers the last folder used for downloads and for uploads.<br>" +
			"* Adjusted progressbar look to avoid overlapping.<br>" +
			"* Added the number of times a file has been downloaded to the file info display.<br>" +
			"* Removed \"Not logged in!\" text display for users without an account.<br>" +
			"* Fixed some layout problems on tablets and other devices.<br>" +
			"* Fixed force close when trying to record audio on devices lacking a microphone.<br>" +
			"* Fixed force close when trying send sms messages on devices without phone capabilities.<br>" +
			"* Fixed force close when previewing camera input while taking a picture.<br>" +
			"* Fixed force close when a transfer fails and the application is not showing.<br>" +
			"* Fixed force close when browsing local and remote folders.<br>" +
			"* Fixed other misc force close errors.<br>" +
			
			"<br><u>Version 2.0.1:</u><br>" +
			"* New users are now directly logged in after registration.<br>" +
			"* Improved compatibility with devices that don't have a camera.<br>" +
			"* Added new progressbar look.<br>" +
			"* Fixed main screen layout when started in landscape mode.<br>" +
			"* Fixed rare force close bug on login.<br>" +
			
			"<br><u>Version 2.0.0:</u><br>" +
			"* New fast and friendly user interface.<br>" +
			"* Improved speed, reliability and responsiveness of uploads.<br>" +
			"* Improved average speed calculation for both downloads and uploads.<br>" +
			"* Greatly improved responsiveness of the user interface by reducing the number of requests to the sendspace servers.<br>" +
			"* Added error messages when a file is too large for the user's account type limits.<br>" +
			"* Improved session verification system for a faster startup.<br>" +
			"* Improved support for landscape orientation.<br>" +
			"* Improved speed while loading contacts.<br>" +
			"* Reduced battery and memory usage.<br>" +
			"* Reduced application size.<br>" +
			"* Fixed several force close bugs.<br>" + 
			
			"<br><u>Version 1.5.6:</u><br>" + 
			"* Fixed bug that when cancel was pressed in Files another file chooser activity was started.<br>" +
			"* Fixed a bug that prevent users from renewing session.<br>" +
			
			"<br><br><u>Version 1.5.5:</u><br>" +
			"* Added the option to use external file chooser under Upload.<br>" +
			"* Added quick scroll to Files on Account.<br>" +
			"* Added option to allow users to now upload multiple file simultaneously. " +
			"User must be logged in to use it!<br>" +
			"* Added Sendspace email option to share on file info.<br>" +
			"* Fixed UI bug in Files on Account.<br>" +
			"* Fixed bug in Download File that would show 0b/s for download speed when file was actually being downloaded.<br>" +
			"* When a session error occurs in Files on Account the app will try to re-login before displaying error!<br>" +
			
			"<br><br><u>Version 1.5.4:</u><br>" +
			"* Various bug Fixes.<br>" +
				
			"<br><br><u>Version 1.5.3:</u><br>" +
			"* Various bug Fixes.<br>" +
				
			"<br><br><u>Version 1.5.2:</u><br>" +
			"* Added more icons for more file types.<br>" +
			"* Fixed various bugs.<br>" +
			"* Clicking My Files button on main screen now shows popup " +
			"screen to choose action instead of going to a separate screen.<br>" +
				
			"<br><br><u>Version 1.5.1:</u><br>" +
			"* Fixed force close error in searching for files on account.<br>" +
			"* Added feature that now allows files to be uploaded through 'Share Via' from Gallery. " +
			"Many other apps can also share files using SendSpace app too.<br>" +
				
			"<br><br><u>Version 1.5.0:</u><br>" +
			"* Added search tab to Files On Account.<br>" +
			"* SendSpace download links can now be downloaded through " +
			"the app when click on from Email, SMS, and default system browser.<br>" +
				
			"<br><br><u>Version 1.4.8:</u><br>" +
			"* Fixed various bugs.<br>" +
				
			"<br><br><u>Version 1.4.7:</u><br>" +
			"* Fixed various bugs.<br>" +
				
			"<br><br><u>Version 1.4.6:</u><br>" +
			"* Fixed force close bug in download from url.<br>" +
				
			"<br><br><u>Version 1.4.5:</u><br>" +
			"* Fixed bug in camera app.<br>" +
			"* Files On Account now shows number of downloads for each file.<br>" +
				
			"<br><br><u>Version 1.4.4:</u><br>" +
			"* Various bug fixes.<br>" +
			"* Code improvements.<br>" +
				
			"<br><br><u>Version 1.4.3:</u><br>" +
			"* Fix various bugs.<br>" +
			"* Reverting back to camera activity due to incompatibility with stock camera app.<br>" +
			"* Log out button now moved to preferences.<br>" +
				
			"<br><br><u>Version 1.4.2:</u><br>" +
			"* Fixed bug that prevent users from registering.<br>" +
				
			"<br><br><u>Version 1.4.1:</u><br>" +
			"* Fixed bug that prevented users from logging into their accounts.<br>" +
			"* Files on account can now be renamed.<br>" +
			"* Added search tab to file chooser.<br>" +
			"* Added audio capture and upload.<br>" +
			"* Now using stock camera app to capture images.<br>" +
			"* Captured images can now be named before they are uploaded.<br>" +
				
			"<br><br><u>Version 1.4:</u><br>" +
			"* App now shows change log on first run or update.<br>" +
			"* Title bar removed in some views.<br>" +
			"* Files can now be deleted from sdcard.<br>" +
			"* Files on sdcard can now be renamed.<br>" +
			"* Files in cache folder are now removed after upload is done.<br>" +
			"* Multi Zip zip file can now be named.<br>" +
			"* Videos can now be captured and uploaded.<br>" +
			"* User can now set name of video.<br>" +
			"* Image thumbnails now load faster.<br>" +
			"* Fixed various bugs that caused force close.<br>" +
				
			"<br><br><u>Version: 1.3.1:</u><br>" +
			"* Added Multi File Zip<br>" +
				
			"<br><br><u>Version 1.3:</u><br>" +
			"* Fixed various spelling mistakes.<br>" +
			"* Fixed zip problem where zipping file would include path directories in the zip file.<br>" +
			"* If file is zipped and user selects \"zip and upload\" zipping is " +
			"skipped and user is prompted with a Toast message saying file already zipped.<br>" +
			"* Pressing home now in uploads / downloads now pushes the operation to the background.<br>" +
			"* Some views now support landscape mode.<br>" +
			"* App now check if session is valid before downloading and uploading files.<br>" +
			"* Added menu to main view.<br>" +
			"* Added Change Log.<br>" +
				
			"<br><br><u>Version 1.2:</u><br>" +
			"* The app is now compatible with android 1.6 - 2.2.<br>" +
				
			"<br><br><u>Version 1.1:</u><br>" +
			"* App now supports move to sd card.<br>" +
			"* Preferences menu has now been changed to a list view.<br>" +
			"* Links can now be shared via sms.<br>" +
			"* Files can now be compressed (zip) and uploaded.<br>" +
			"* Added a \"share\" button to file upload results and file info.<br>" +
				
			"<br><br><u>Version 1.0:</u><br>" +
			"* Inital Release." ;
	
}
