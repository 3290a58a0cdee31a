/*
 * A package-private interface with one method, produce, which returns an Event on each call.
 */
package studio.zaldelio.vconnect.libs.configurate.yaml.internal.snakeyaml.parser;

import studio.zaldelio.vconnect.libs.configurate.yaml.internal.snakeyaml.events.Event;

interface Production {

    public Event produce();

}
