/*
 * Stand-in for the host kernel's MatrixException, which cannot be had here: the error that the
 * kernel stand-in throws for an unknown id, select or command and a misused transaction.
 */
package matrix.util;

public class MatrixException extends Exception {
  public MatrixException(String message) {
    super(message);
  }
}
