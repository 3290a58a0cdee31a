/*
 * A YAMLException subtype built from a message alone, which the single constructor hands unchanged
 * to the superclass.
 */
package studio.zaldelio.vconnect.libs.configurate.yaml.internal.snakeyaml.emitter;

import studio.zaldelio.vconnect.libs.configurate.yaml.internal.snakeyaml.error.YAMLException;

public class EmitterException extends YAMLException {

    private static final long serialVersionUID = -8280070025452995908L;

    public EmitterException(String msg) {
        super(msg);
    }

}
