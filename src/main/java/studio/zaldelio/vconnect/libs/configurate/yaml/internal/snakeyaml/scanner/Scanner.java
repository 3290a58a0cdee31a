package studio.zaldelio.vconnect.libs.configurate.yaml.internal.snakeyaml.scanner;

import studio.zaldelio.vconnect.libs.configurate.yaml.internal.snakeyaml.tokens.Token;

/**
 * Pulls tokens; checkToken and peekToken never consume.
 */
public interface Scanner {

    /**
     * Check whether the next token is one of the given types.
     */
    public boolean checkToken(Token.ID... choices);

    /**
     * Check whether the next token is one of the given types.
     */
    default boolean checkToken(Token.ID choice) {
        // Wraps the single choice in an array to reuse the varargs check.
        return checkToken(new Token.ID[]{choice});
    }

    /**
     * Return the next token, but do not delete it from the stream.
     */
    public Token peekToken();

    /**
     * Return the next token, removing it from the stream.
     */
    public Token getToken();

    public void resetDocumentIndex();
}
