/*
 * An abstract event base for collection ends that passes its start and end marks straight to the
 * Event constructor.
 */
package studio.zaldelio.vconnect.libs.configurate.yaml.internal.snakeyaml.events;

import studio.zaldelio.vconnect.libs.configurate.yaml.internal.snakeyaml.error.Mark;

public abstract class CollectionEndEvent extends Event {

    public CollectionEndEvent(Mark startMark, Mark endMark) {
        super(startMark, endMark);
    }

}
