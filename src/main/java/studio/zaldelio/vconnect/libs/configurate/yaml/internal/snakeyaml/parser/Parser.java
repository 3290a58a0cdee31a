package studio.zaldelio.vconnect.libs.configurate.yaml.internal.snakeyaml.parser;

import studio.zaldelio.vconnect.libs.configurate.yaml.internal.snakeyaml.events.Event;

/**
 * Pulls events; checkEvent and peekEvent leave the event for getEvent to consume.
 */
public interface Parser {

    /**
     * Check if the next event is one of the given types.
     */
    public boolean checkEvent(Event.ID choice);

    /**
     * Return the next event, but do not delete it from the stream.
     */
    public Event peekEvent();

    /**
     * Return the next event, and remove it from the stream.
     */
    public Event getEvent();

}
