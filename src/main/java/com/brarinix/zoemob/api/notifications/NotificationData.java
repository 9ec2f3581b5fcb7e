package com.brarinix.zoemob.api.notifications;

/**
 * A message sent to the device. title carries the message type (for example "device-toast" or
 * "device-dialog"), name and description the text to show, and url the page the message points
 * to. Whoever receives the message fills these fields and calls {@link #onActivated()}; each
 * subclass decides there what the device does with it.
 */
public abstract class NotificationData {

    /**
     * The message type.
     */
    public String title;

    /**
     * The short text of the message (toast text, dialog and notification title).
     */
    public String name;

    /**
     * The long text of the message (dialog and notification body).
     */
    public String description;

    /**
     * The page the message points to, or null.
     */
    public String url;

    /**
     * Acts on the message, using the fields above.
     */
    public abstract void onActivated();
}
