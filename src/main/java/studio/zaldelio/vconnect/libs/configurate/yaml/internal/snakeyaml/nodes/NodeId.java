/*
 * An enum of four lowercase node kinds, scalar, sequence, mapping and anchor, with no behaviour.
 */
package studio.zaldelio.vconnect.libs.configurate.yaml.internal.snakeyaml.nodes;

public enum NodeId {
    scalar,
    sequence,
    mapping,
    anchor,
}
