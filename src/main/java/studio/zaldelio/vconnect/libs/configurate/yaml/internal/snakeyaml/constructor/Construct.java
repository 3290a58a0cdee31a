package studio.zaldelio.vconnect.libs.configurate.yaml.internal.snakeyaml.constructor;

import studio.zaldelio.vconnect.libs.configurate.yaml.internal.snakeyaml.nodes.Node;

public interface Construct {

    /**
     * Builds the object for a node; construct2ndStep may later finish that same object, so
     * repeating it must change nothing.
     */
    Object construct(Node node);

    /**
     * This function provide the implementation to continue the construction for
     * a node from the previous step. The implementation should be idempotence
     * (a second or several steps executing should not has any effect). It allows
     * to construct the object step by step even recursive objects.
     */
    void construct2ndStep(Node node, Object object);

}
