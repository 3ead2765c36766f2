package exception;

/**
 * Thrown when a template and its base templates yield no attribute.
 */
public class AttributeNotFoundException extends Exception {

  public AttributeNotFoundException(String message) {
    super(message);
  }
}
