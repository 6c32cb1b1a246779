/*
 * Joins two strings with +, which turns a null argument into "null".
 */
package unnamed;

public final class StringConcat {

    public static String concat(String string1, String string2) {
        return string1 + string2;
    }
}
