package it.toscana.cfr;

/**
 * A push message's "message" JSON, as parsed by MyFirebaseMessagingService.
 */
public class NotificationModel {
    private String title;
    private String message;
    private String ring;

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getRing() {
        return ring;
    }
}
