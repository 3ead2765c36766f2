package exception;

/**
 * Thrown when the PI server holds no element template at a given path.
 */
public class TemplateNotExistException extends Exception {

  public TemplateNotExistException(String message) {
    super(message);
  }
}
