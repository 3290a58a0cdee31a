/*
 * A YAMLException subtype built from a message alone, which the constructor passes unchanged to
 * the superclass without adding any state.
 */
package studio.zaldelio.vconnect.libs.configurate.yaml.internal.snakeyaml.serializer;

import studio.zaldelio.vconnect.libs.configurate.yaml.internal.snakeyaml.error.YAMLException;

public class SerializerException extends YAMLException {

    private static final long serialVersionUID = 2632638197498912433L;

    public SerializerException(String message) {
        super(message);
    }

}
