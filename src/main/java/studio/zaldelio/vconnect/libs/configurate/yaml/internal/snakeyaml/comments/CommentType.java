package studio.zaldelio.vconnect.libs.configurate.yaml.internal.snakeyaml.comments;

/**
 * Kinds of comment kept: blank lines, block comments, same-line comments.
 */
public enum CommentType {
    BLANK_LINE,    // represents an empty line
    BLOCK, // block with an optional indent
    IN_LINE,       // in the current line
}
