package studio.zaldelio.vconnect.libs.configurate.yaml.internal.snakeyaml.representer;

import studio.zaldelio.vconnect.libs.configurate.yaml.internal.snakeyaml.nodes.Node;

/**
 * Create a representation node for the Java instance.
 */
public interface Represent {
    /**
     * Builds the node that stands for one Java value.
     */
    Node representData(Object data);

}
