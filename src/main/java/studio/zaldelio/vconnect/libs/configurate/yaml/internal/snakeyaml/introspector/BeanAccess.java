/*
 * An enum with three constants, DEFAULT, FIELD and PROPERTY, and no behaviour.
 */
package studio.zaldelio.vconnect.libs.configurate.yaml.internal.snakeyaml.introspector;

public enum BeanAccess {
    DEFAULT,
    FIELD,
    PROPERTY,
}
