/*
 * Checked exception that the API error handler turns into a 403 response.
 */
package cattura.web.api.exceptions;

public class ForbiddenException extends Exception {

    public ForbiddenException() {
        super();
    }

    public ForbiddenException(String message) {
        super(message);
    }

}
