package sdk.common.base.module.event;

/**
 * Posted on the EventBus when a user has logged in.
 */
public class AccountLoginEvent {

    public final String userId;
    public final String sessionId;

    public AccountLoginEvent(String userId, String sessionId) {
        this.userId = userId;
        this.sessionId = sessionId;
    }
}
