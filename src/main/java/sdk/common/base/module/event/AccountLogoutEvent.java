package sdk.common.base.module.event;

/**
 * Posted on the EventBus when the user has logged out.
 */
public class AccountLogoutEvent {
}
