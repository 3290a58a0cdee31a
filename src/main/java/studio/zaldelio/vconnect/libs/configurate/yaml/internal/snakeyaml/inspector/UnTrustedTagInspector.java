/*
 * A tag inspector that rejects every global tag, because isGlobalTagAllowed returns false for
 * whatever tag it is given.
 */
package studio.zaldelio.vconnect.libs.configurate.yaml.internal.snakeyaml.inspector;

import studio.zaldelio.vconnect.libs.configurate.yaml.internal.snakeyaml.nodes.Tag;

public final class UnTrustedTagInspector implements TagInspector {

    @Override
    public boolean isGlobalTagAllowed(Tag tag) {
        return false;
    }

}
