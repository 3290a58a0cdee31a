package studio.zaldelio.vconnect.libs.configurate.yaml.internal.snakeyaml.inspector;

import studio.zaldelio.vconnect.libs.configurate.yaml.internal.snakeyaml.nodes.Tag;

/**
 * Decides whether a global tag may be used.
 */
public interface TagInspector {

    /**
     * Asked only about global tags; false rejects that tag.
     */
    boolean isGlobalTagAllowed(Tag tag);

}
