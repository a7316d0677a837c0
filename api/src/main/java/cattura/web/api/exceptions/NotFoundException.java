/*
 * Checked exception that the API error handler turns into a 404 response.
 */
package cattura.web.api.exceptions;

public class NotFoundException extends Exception {

    public NotFoundException() {
        super();
    }

    public NotFoundException(String message) {
        super(message);
    }
}
