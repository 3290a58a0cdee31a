/*
 * A package-private step interface whose expect method may throw an IOException.
 */
package studio.zaldelio.vconnect.libs.configurate.yaml.internal.snakeyaml.emitter;

import java.io.IOException;

interface EmitterState {

    public void expect() throws IOException;

}
