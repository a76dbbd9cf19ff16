/**
 * Exposes one shared int array holding the single value 2.
 */
interface IntConstants {
    /**
     * Implicitly public static final, though callers can still overwrite its element.
     */
    int[] values = {2};
}
