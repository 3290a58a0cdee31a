/*
 * A checked exception whose constructors are package-private, so only code in this package can
 * create it, with or without a message.
 */
package studio.zaldelio.vconnect.libs.geantyref;

public class AnnotationFormatException extends Exception {

    private static final long serialVersionUID = -2680103741623459660L;

    AnnotationFormatException() {
        super();
    }

    AnnotationFormatException( String message) {
        super(message);
    }

}
