package studio.zaldelio.vconnect.libs.configurate.yaml.internal.snakeyaml.external.com.google.gdata.util.common.base;

/**
 * Escapes text either all at once as a string or while it is written through an Appendable.
 */
public interface Escaper {

    /**
     * Returns the escaped form of the whole input string.
     */
    public abstract String escape(String string);

    /**
     * Returns an {@code Appendable} instance which passes text through
     * this {@code Escaper} before writing it to the given appendable.
     * If {@code out} is already an {@code Appendable} to which escaped
     * text can safely be written, the implementation may choose to
     * return {@code out}.
     * <p>
     * The returned {@code Appendable} may or may not have deferred
     * execution. For example, the {@code Appendable} could be
     * implemented with a streaming approach, which would always
     * escape instantly, as well as a batching one, which would only
     * write to the underlying {@code appendable} once its
     * {@code buffer} is full.
     */
    public abstract Appendable escape(Appendable out);
}
