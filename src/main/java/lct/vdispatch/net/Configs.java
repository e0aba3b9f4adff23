package lct.vdispatch.net;

/**
 * Holds the GCM sender ID used for push registration.
 */
public class Configs {
	
	// You should change this Google Sender ID to yours
    public static final String GCM_SENDERS = "YOUR_GCM_SENDER_ID";

}
