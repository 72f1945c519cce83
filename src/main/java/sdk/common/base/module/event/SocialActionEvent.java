package sdk.common.base.module.event;

/**
 * Posted on the EventBus for a push the social module handles: its action and data.
 */
public class SocialActionEvent {

    public final String action;
    public final String data;

    public SocialActionEvent(String action, String data) {
        this.action = action;
        this.data = data;
    }
}
