/*
 * Holds fixed values shared across the app: build switches, push and HTTP endpoints, image size
 * limits, numeric codes for message, notification, report, permission and broadcast kinds, string
 * prefixes and format patterns for control messages, Facebook permission lists and emoticon
 * tables. Nothing is computed at run time; callers read the static fields directly. The three
 * emoticon arrays are parallel, so one index picks the matching drawable, label and typed
 * shortcut, and they must be edited together.
 */
package mci.cnectd.constants;

import mci.cnectd.R;

public class Constants {
	
	//=================================================================================
	//Features enablers
	//=================================================================================

	private static final boolean isDev = false;

	public static final boolean debug = false;

	public static final boolean enableGPUSH = true;
	
	/**
	 * Host name that goes with PUSH_SERVER_PORT; the two are kept as separate values.
	 */
	public static final String PUSH_SERVER = "live.chat.example";
	
	public static final int PUSH_SERVER_PORT = 5123;
	
	/**
	 * Ends with a slash, so a relative path such as _LICENCEURL_SUFFIX can be appended without
	 * adding a separator.
	 */
	public static final String SERVER = "http://live.chat.example/app-war/";

	/**
	 * Message image caps: 960 by 960 pixels, and 1024 * 1024 = 1,048,576 bytes.
	 */
	public static final int _MESSAGE_IMAGE_BIG_MAX_WIDTH = 960;
	public static final int _MESSAGE_IMAGE_BIG_MAX_HEIGHT = 960;
	public static final int _MESSAGE_IMAGE_BIG_MAX_BYTES = 1024 * 1024;
	
	/**
	 * Format patterns: %s takes a string and %d an integer, so formatting the second one with 3
	 * gives "AUTOADDEDFB:3".
	 */
	public static final String _AUTO_ADDED_TO_USER_VIA_FACEBOOK = "AUTOADDFB:%s";
	public static final String _USERS_AUTO_ADDED_TO_USER_VIA_FACEBOOK = "AUTOADDEDFB:%d";
	
	public static final int _CONTACT_IMAGE_BIG_MAX_WIDTH = 960;
	public static final int _CONTACT_IMAGE_BIG_MAX_HEIGHT = 960;
	/**
	 * 1 * 1024 * 1024 = 1,048,576 bytes, the same byte cap as message images.
	 */
	public static final int _CONTACT_IMAGE_BIG_MAX_BYTES =1 * 1024 * 1024;

	public static final int _CONTACT_IMAGE_THUMB_MAX_WIDTH = 100;
	public static final int _CONTACT_IMAGE_THUMB_MAX_HEIGHT = 100;
	/**
	 * 500 * 1024 = 512,000 bytes for a 100 by 100 thumbnail.
	 */
	public static final int _CONTACT_IMAGE_THUMB_MAX_BYTES = 500 * 1024;
	
	
	public static final int _IMAGE_MAX_DIMENSION = 960;
	public static final int _MAX_INITIAL_CONVERSATION_MESSAGES_TO_LOAD = 30;
	
	public static final String _VERSION = "3.5.1";

	/**
	 * Redeem names share one Request, Success, Error pattern; the purchase set below adds Fail and
	 * StateChange.
	 */
	public static final String _RedeemLicenseRequest = "AndroidRedeemLicenseRequest";
	public static final String _RedeemLicenseSuccess = "AndroidRedeemLicenseSuccess";
	public static final String _RedeemLicenseError = "AndroidRedeemLicenseError";
	
	
	public static final String _PurchaseLicenseRequest = "AndroidPurchaseLicenseRequest";
	public static final String _PurchaseLicenseSuccess = "AndroidPurchaseLicenseSuccess";
	public static final String _PurchaseLicenseError = "AndroidPurchaseLicenseError";
	public static final String _PurchaseLicenseFail = "AndroidPurchaseLicenseFail";
	
	public static final String _PurchaseLicenseStateChange = "AndroidPurchaseLicenseStateChange";
	
	//MESSAGE TYPES
	public static final int _TEXT_MESSAGE_TYPE = 1;
	/**
	 * Plain message codes run 1 to 6 without gaps.
	 */
	public static final int _IMAGE_MESSAGE_TYPE = 2;
	public static final int _LOCATION_MESSAGE_TYPE = 3;
	public static final int _MARK_AS_DELIVERED_MESSAGE_TYPE = 4;
	public static final int _MARK_AS_READ_MESSAGE_TYPE = 5;
	public static final int _TEST_PUSH_MESSAGE_TYPE = 6;
	
	/**
	 * Contact and group codes run from 103 to 121, with no constants here for 105, 118 or 119.
	 * Every message type in this class has its own value, so a new code must not reuse one.
	 */
	public static final int _DENIED_MESSAGE_TYPE = 103;
	public static final int _ADDCONTACT_REQUEST_MESSAGETYPE = 104;
	public static final int _ADDCONTACT_REQUEST_CONFIRMED_MESSAGETYPE = 106;
	public static final int _SYNC_REQUEST_MESSAGETYPE = 107;
	public static final int _DELETE_CONTACT_MESSAGETYPE = 108;
	public static final int _CONTACT_REQUEST_CANCELLED_MESSAGETYPE = 109;
	public static final int _CONTACT_REQUEST_DENIED_MESSAGETYPE = 110;
	
	public static final int _JOIN_GROUP_MESSAGETYPE = 111;
	/**
	 * Each pattern is declared next to its numeric code; for example, formatting this one with
	 * "Team" gives "DELETED BY ADMIN:Team".
	 */
	public static final String _DELETED_BY_GROUP_ADMIN_MESSAGE = "DELETED BY ADMIN:%s";
	public static final int _DELETED_BY_GROUP_ADMIN_MESSAGETYPE = 112;
	public static final String _INVITE_RESCINDED_BY_GROUP_ADMIN_MESSAGE = "INVITE RESCINDED:%s";
	public static final int _INVITE_RESCINDED_BY_GROUP_ADMIN_MESSAGETYPE = 113;
	public static final String _REJECTED_BY_GROUP_ADMIN_MESSAGE = "REJECTED BY ADMIN:%s";
	public static final int _REJECTED_BY_GROUP_ADMIN_MESSAGETYPE = 114;
	public static final String _INVITED_TO_GROUP_MESSAGE = "GROUP INVITE:%s";
	public static final int _INVITED_TO_GROUP_MESSAGETYPE = 115;
	public static final int _BANNED_BY_GROUP_ADMIN_MESSAGE_TYPE = 116;
	public static final int _UNBANNED_BY_GROUP_ADMIN_MESSAGE_TYPE = 117;		

	
	public static final int _JOIN_GROUP_REQUEST_CONFIRMED_MESSAGETYPE = 120;
	public static final int _JOIN_GROUP_REQUEST_CANCELLED_MESSAGETYPE = 121;
	
	//NOTIFICATION TYPES
	public static final int _GENERAL_NOTIFICATION = 201;
	/**
	 * Notification codes continue the numbering at 201 to 204.
	 */
	public static final int _GENERAL_NOTIFICATION_LINK = 202;
	public static final int _GENERAL_NOTIFICATION_POST = 203;
	public static final int _GENERAL_NOTIFICATION_POST_CUSTOM = 204;
	
	/**
	 * The key text embeds codes 201 to 203; code 204 has no matching key.
	 */
	public static final String _201_open = "201_open";
	public static final String _202_open = "202_open";
	public static final String _203_open = "203_open";
	
	/**
	 * Neither prefix starts with the other ("MAR:" has a colon where "MARS:" has an S), so a
	 * startsWith test separates them. The same holds for "T:" and "NT:" below.
	 */
	public static final String _MARKREAD_MSG_TYPE = "MAR:";
	public static final String _MARKREAD_SUCCESS_MSG_TYPE = "MARS:";
	
	/**
	 * Report states are the consecutive values 0 through 6, written in hex.
	 */
	public static final String _REPORT_PREFIX = "report_";
	public static final int _REPORT_Sent 			= 0x0000;
	public static final int _REPORT_Delivered 		= 0x0001;
	public static final int _REPORT_Read 			= 0x0002;
	public static final int _REPORT_Deleted			= 0x0003;
	public static final int _REPORT_Visit			= 0x0004;
	public static final int _REPORT_Post			= 0x0005;
	public static final int _REPORT_Scheduled 		= 0x0006;
	
	public static final String _TYPING = "T:";
	public static final String _NOT_TYPING = "NT:";
	
	/**
	 * Permission ids run from 1 to 12 with no gaps.
	 */
	public static final int _ADMIN_PAGE_PERMISSION = 1;
	
	public static final int _ADMIN_PAGE_SEND_MESSAGE_PERMISSION = 2;
	public static final int _ADMIN_PAGE_SEND_BROADCAST_PERMISSION = 3;
	public static final int _ADMIN_PAGE_VIEW_REPORTS_PERMISSION = 4;
	public static final int _ADMIN_PAGE_GENERATE_REPORTS_PERMISSION = 5;
	public static final int _ADMIN_PAGE_VIEW_USERS_PERMISSION = 6;
	public static final int _ADMIN_PAGE_EDIT_USERS_PERMISSION = 7;
	
	public static final int _ADMIN_PAGE_CREATE_LICENSES_PERMISSION = 8;
	public static final int _ADMIN_PAGE_ADD_USER_PERMISSION = 9;
	public static final int _ADMIN_PAGE_REMOVE_USER_PERMISSION = 10;
	public static final int _ADMIN_PAGE_MANAGE_TAGS = 11;
	public static final int _ADMIN_PAGE_ADD_USERS_TO_TAGS = 12;

	
	/**
	 * These ids reuse 1 to 6, the same numbers as the permissions and message types, so a bare
	 * number does not tell which group it belongs to.
	 */
	public static final int _BROADCAST_CANCELBUTTON = 1;
	public static final int _BROADCAST_OKBUTTON = 2;
	public static final int _BROADCAST_POSTBUTTON = 3;
	public static final int _BROADCAST_DELETEBUTTON = 4;
	public static final int _BROADCAST_MESSAGE = 5;
	public static final int _BROADCAST_HEADER = 6;
	
	public static final int _TCP_SEND_MESSAGE_TIMEOUT = 3 * 1000;//3 seconds
	
	public static final int _FACEBOOK_ACTIVITYRESULT = 555;
	/**
	 * final fixes only the array reference. Its elements can still be written, and every caller
	 * shares the same array.
	 */
	public static final String[] _FACEBOOK_PERMISSIONS_ARRAY_READ = { "offline_access",
		 "user_birthday",
		 "user_photos",
		 "user_status",
		 "email" };
	public static final String[] _FACEBOOK_PERMISSIONS_ARRAY_WRITE = { "publish_stream", "publish_actions" };
	/**
	 * Declared as CharSequence, though the value is a String literal.
	 */
	public static final CharSequence _FACEBOOK_WALL_POST_INITIAL_QUERY = "Would you like to post a message onto your Facebook Wall to let your friends know you are using cyvanix?";

	
	/**
	 * Holds 26 entries, as do _strEmoticonLabels and _strShortcuts. For example, index 8 gives
	 * happy_128, "Happy" and ":-)". Inserting or removing an item in only one array shifts every
	 * later pairing.
	 */
	public static final int[] _intSmileyEmoticons = {R.drawable.angel_128, 
		R.drawable.angry_128, 
		R.drawable.broken_heart_128, 
		R.drawable.confused_01_128, 
		R.drawable.cool_128, 
		R.drawable.cry_128, 
		R.drawable.embarrassed_01_128, 
		R.drawable.foot_in_mouth_128,
		R.drawable.happy_128,
		R.drawable.heart_128,
		R.drawable.huh_128,
		R.drawable.kiss_128,
		R.drawable.laughing_01_128,
		R.drawable.sealed_lips_128,
		R.drawable.no_128,
		R.drawable.rofl_01_128,
		R.drawable.sad_128,
		R.drawable.sick_01_128,
		R.drawable.smiling_128,
		R.drawable.star_01_128,
		R.drawable.surprised_01_128,
		R.drawable.tongue_out_128,
		R.drawable.wink_01_128,
		R.drawable.worried_128,
		R.drawable.yawn_128,
		R.drawable.yes_128
	};
	
	public static final String [] _strEmoticonLabels = {
		"Angel",
		"Angry",
		"Broken Heart",
		"Confused",
		"Cool",
		"Crying",
		"Embarrassed",
		"Foot In Mouth",
		"Happy",
		"Heart",
		"Huh / Undecided",
		"Kissing",
		"Laughing",
		"Lips Are Sealed",
		"No",
		"ROTFL",
		"Sad",
		"Sick",
		"Smiling",
		"Star",
		"Surprised",
		"Tongue Sticking Out",
		"Winking",
		"Worried",
		"Yawn",
		"Yes"
	};
	
	/**
	 * Each inline comment names the label at the same index in _strEmoticonLabels.
	 */
	public static final String [] _strShortcuts = {
		"O:)", //Angel
		">:O", //Angry
		"</3", //Broken Heart
		"o_O", //Confused
		"B-)", //Cool
		":'-(", //Crying
		":-$", //Embarrassed
		":-!", //Foot In Mouth
		":-)", //Happy
		"<3", //Heart
		":-/", //Huh / Undecided
		":-*", //Kissing
		"=D", //Laughing
		":-x", //Lips Are Sealed
		"(n)", //No
		"=))", //ROTFL
		":-(", //Sad
		":-&", //Sick
		":-D", //Smiling
		"(*)", //Star
		":-O", //Surprised
		":-P", //Tongue Sticking Out
		";-)", //Winking
		":-S", //Worried
		"(=|", //Yawn
		"(y)"  //Yes
	};
	
	/**
	 * "SME:" and "SMGE:" differ at the third character, so neither is a prefix of the other.
	 */
	public static final String _SENDMESSAGE_ERROR_PREFIX = "SME:";
	public static final String _SENDGROUPMESSAGE_ERROR_PREFIX = "SMGE:";
	
	/**
	 * ARGB values with alpha 0xFF, which makes all six colours fully opaque.
	 */
	public static final int[] _GROUP_USER_BACKGROUND_COLORS = {
		0xFFFFFFFF,//White
		0xFF00FF00,//Lime
		0xFF0000FF,//Blue
		0xFFCCCCCC,//Silver
		0xFF00FFFF,//Aqua
		0xFFFFFF00,//Yellow
	};
	
	public static final String _LICENCEURL_SUFFIX = "GetPurchasableLicences";
}
