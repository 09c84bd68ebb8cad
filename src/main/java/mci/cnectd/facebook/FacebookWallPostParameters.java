/*
 * Holds the text and links for a Facebook wall post as seven public, mutable string fields. The
 * fields stay null until one of the two setters fills them with fixed promotional values. Both
 * setters assign identical values to every field, so choosing one over the other does not change
 * the result. Callers may overwrite any field afterwards.
 */
package mci.cnectd.facebook;

public class FacebookWallPostParameters{
	public String message;	
	public String linkUrl;
	public String linkName;
	public String linkCaption;
	public String linkDescription;
	public String pictureURL;
	public String sourceURL;
	
	/**
	 * Overwrites all seven fields, so any value set before this call is lost; call it first and
	 * then change single fields.
	 */
	public void setToInitialWallPost(){
		this.message = "I am using Cyvanix Messenger on my smart phone. Add my ID " ;
		this.linkUrl="http://dl.messenger.example";
		this.linkName="Get Cyvanix on your phone!";
		this.linkCaption="www.messenger.example";
		this.linkDescription="Cyvanix is a cross-platform mobile messaging application for smart phones. Cyvanix lets you chat accross iPhone, Android and Blackberry devices. Download Cyvanix Messenger now to your smartphone from http://dl.messenger.example";
		this.pictureURL="http://www.facebook.com/apps/application.php?id=YOUR_FACEBOOK_APP_ID";
		this.sourceURL="https://files.example/home/download-1/Cyvanix_App_Icon_04.png ";	
	}
	public void setToInviteWallPost(){
		this.message = "I am using Cyvanix Messenger on my smart phone. Add my ID " ;
		this.linkUrl="http://dl.messenger.example";
		this.linkName="Get Cyvanix on your phone!";
		this.linkCaption="www.messenger.example";
		this.linkDescription="Cyvanix is a cross-platform mobile messaging application for smart phones. Cyvanix lets you chat accross iPhone, Android and Blackberry devices. Download Cyvanix Messenger now to your smartphone from http://dl.messenger.example";
		this.pictureURL="http://www.facebook.com/apps/application.php?id=YOUR_FACEBOOK_APP_ID";
		this.sourceURL="https://files.example/home/download-1/Cyvanix_App_Icon_04.png ";
	}
	
}
