/*
 * Describes how to turn the previous input text into the current one: a count of code points to
 * delete from the end, then a string to append.
 */
package com.prilavo.client;

final class ImeTextDelta {
    final int deleteCount;
    final String insertion;

    private ImeTextDelta(int deleteCount, String insertion) {
        this.deleteCount = deleteCount;
        this.insertion = insertion;
    }

    /**
     * Walks the shared prefix by code point, so surrogate pairs are never split. For example,
     * "cat" to "cart" gives prefix 2, deletes 1 code point and inserts "rt".
     */
    public static ImeTextDelta between(String previous, String current) {
        int prefix = 0;
        while (prefix < previous.length() && prefix < current.length()) {
            int previousCodePoint = previous.codePointAt(prefix);
            if (previousCodePoint != current.codePointAt(prefix)) {
                break;
            }
            prefix += Character.charCount(previousCodePoint);
        }
        return new ImeTextDelta(previous.codePointCount(prefix, previous.length()),
                current.substring(prefix));
    }
}
