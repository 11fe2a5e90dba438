package com.solnetro.srk.connector.broker;

/**
 * Interface containing all topic name constants for the message broker.
 * These topics are used for routing messages to different service modules.
 */
public interface MessageBrokerTopics
{
    /** Topic for message service operations */
    String TOPIC_MESSAGE = "itelim_message";
    
    /** Topic for group service operations */
    String TOPIC_GROUP = "itelim_group";
    
    /** Topic for subscription service operations */
    String TOPIC_SUBSCRIPTION = "itelim_subscription";
    
    /** Topic for presence service operations */
    String TOPIC_PRESENCE = "itelim_presence";
    
    /** Topic for notify operations */
    String TOPIC_NOTIFY = "itelim_notify";
    
    /** Topic for video call service operations */
    String TOPIC_VIDEO_CALL = "itelim_video_call";
    
    /** Topic for sending data back to client via request handler */
    String TOPIC_SEND_TO_CLIENT = "itelim_requesthandler_send-to-client";
    
    /** Topic for miscellaneous operations */
    String TOPIC_MISCELLANEOUS = "itelim_miscellaneous";
    
    /** Topic for push message send operations */
    String TOPIC_SEND_PUSH_MESSAGE = "itelim_send_push_message";
    
    /** Topic for email message send operations */
    String TOPIC_SEND_EMAIL_MESSAGE = "itelim_send_email_message";
    
    /** Topic for retail switch service operations */
    String TOPIC_SWITCH_MESSAGE = "itelim_retail_switch_message";
    
    /** Topic for system-level operations */
    String TOPIC_SYSTEM_MESSAGE = "itelim_system_message";
}
