/*
 * A checked exception with no message or fields, so only its type carries meaning.
 */
package MiteTro;

public class TacticsException extends Exception {

    public TacticsException() { }
}
