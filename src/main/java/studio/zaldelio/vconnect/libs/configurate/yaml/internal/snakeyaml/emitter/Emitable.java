/*
 * Accepts YAML events one call at a time, and any call may fail with an IOException.
 */
package studio.zaldelio.vconnect.libs.configurate.yaml.internal.snakeyaml.emitter;

import java.io.IOException;

import studio.zaldelio.vconnect.libs.configurate.yaml.internal.snakeyaml.events.Event;

public interface Emitable {

    void emit(Event event) throws IOException;

}
