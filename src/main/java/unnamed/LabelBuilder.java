/*
 * Returns a new StringBuilder that already holds the given prefix; a null prefix throws.
 */
package unnamed;

public final class LabelBuilder {

    public static StringBuilder create(String prefix) {
        return new StringBuilder(prefix);
    }
}
