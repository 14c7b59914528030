package C4;

/** Stand-in for Kotlin's string functions (outside code, renamed by the shrinker). */
public final class k_2 {

    public static boolean b(CharSequence text, CharSequence part) {
        return text.toString().contains(part);
    }
}
