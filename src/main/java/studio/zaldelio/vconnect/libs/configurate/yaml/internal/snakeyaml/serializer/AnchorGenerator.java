/*
 * An interface that returns an anchor string for a given node on each call.
 */
package studio.zaldelio.vconnect.libs.configurate.yaml.internal.snakeyaml.serializer;

import studio.zaldelio.vconnect.libs.configurate.yaml.internal.snakeyaml.nodes.Node;

public interface AnchorGenerator {

    public String nextAnchor(Node node);

}
