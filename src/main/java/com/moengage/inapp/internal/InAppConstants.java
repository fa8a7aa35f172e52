/*
 * Shared constant values for the in-app messaging module: the library version folded into the log
 * tag, template, campaign and status identifiers, push payload keys, timing defaults in seconds,
 * view ids and user-facing error text. As interface fields they are implicitly public, static and
 * final, so each one is a compile-time constant.
 */
package com.moengage.inapp.internal;

/**
 * Constants for Inapp.
 */
public interface InAppConstants {

    /**
     * Inapp Lib version
     */
    String INAPP_LIB_VERSION = "5.2.3";

    /**
     * Module Tag, used for logging.
     */
    String MODULE_TAG = "InApp_" + INAPP_LIB_VERSION + "_";

    int STATISTICS_BATCH_SIZE = 30;

    /**
     * Equals 60 days × 86,400 seconds per day = 5,184,000.
     */
    long SIXTY_DAYS_SECONDS = 5184000;

    // Inapp type constants
    String IN_APP_TEMPLATE_TYPE_POP_UP = "POP_UP";
    String IN_APP_TEMPLATE_TYPE_FULL_SCREEN = "FULL_SCREEN";
    String IN_APP_TEMPLATE_TYPE_EMBEDDED = "EMBEDDED";
    String IN_APP_TEMPLATE_TYPE_SELF_HANDLED = "SELF_HANDLED";

    // campaign type constants
    String IN_APP_CAMPAIGN_TYPE_SMART = "smart";
    String IN_APP_CAMPAIGN_TYPE_GENERAL = "general";

    // Rating dialog attribute
    String IN_APP_RATING_ATTRIBUTE = "rating";

    // Push Attribute keys
    String PUSH_ATTR_CAMPAIGN_ID = "cid";
    /**
     * Key names as they appear in push payload data; lookups by these strings are case-sensitive.
     */
    String PUSH_ATTR_TRIGGER_DELAY = "timeDelay";
    String PUSH_ATTR_IS_TEST_CAMPAIGN = "isTest";

    //delay defaults
    long DEFAULT_GLOBAL_DELAY_IN_APP = 15 * 60;

    //API calls defaults
    long DEFAULT_API_SYNC_INTERVAL = 15 * 60;
    /**
     * The sync interval above is 15 × 60 = 900 seconds; a default last-sync time of 0 is earlier
     * than any real clock reading.
     */
    long DEFAULT_LAST_SYNC_TIME = 0;

    //view ids
    int CONTAINER_BASE_ID = 20000;
    /**
     * The HTML container id is one above the base, 20000 + 1 = 20001, so the two ids never
     * collide.
     */
    int HTML_CONTAINER_ID = CONTAINER_BASE_ID + 1;

    // error constants
    String ERROR_MESSAGE_UNSUPPORTED_TABLET = "Cannot show in-app on Tablet devices.";
    String ERROR_MESSAGE_UNSUPPORTED_ORIENTATION =
            "Cannot show in-app in the current orienation";
    String ERROR_MESSAGE_TEST_CAMPAIGN =
            "Something went wrong. Could not show in-app.\n Try again or Contact MoEngage Support.";
    String ERROR_MESSAGE_INAPP_EXCEEDING_DEVICE_DIMENSION =
                    "Created in-app exceeds screen dimensions.\n Cannot show in-app, please check and edit the in-app template on MoEngage Dashboard.";
    String ERROR_MESSAGE_COULD_NOT_CREATE_VIEW =
                    "Something went wrong in creating the in-app view. Cannot show in-app.\nTry again or Contact MoEngage Support.\n";
    String ERROR_CODE_GLOBAL_CONTROL_GROUP = "E001";

    // campaign status constants
    String IN_APP_CAMPAIGN_STATUS_ACTIVE = "ACTIVE";
    String IN_APP_CAMPAIGN_STATUS_IN_ACTIVE = "IN_ACTIVE";
}
