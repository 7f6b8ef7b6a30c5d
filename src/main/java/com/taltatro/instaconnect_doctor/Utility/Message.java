package com.taltatro.instaconnect_doctor.Utility;

/**
 * One chat line or comment: who sent it, its type ("Text" or "File") and its text or file id.
 */
public class Message {
    public String userId;
    public String sender;
    public String senderDP;
    public String type;
    public String data;
    public String id;
}
