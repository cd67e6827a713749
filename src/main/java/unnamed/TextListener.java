/*
 * Single-method callback that receives a piece of text.
 */
package unnamed;

public interface TextListener {
    void accept(String text);
}
