package sdk.common.base.module.event;

/**
 * Posted on the EventBus when a server config fetch has ended, fetched or not.
 */
public class ServerConfigUpdateEvent {
}
