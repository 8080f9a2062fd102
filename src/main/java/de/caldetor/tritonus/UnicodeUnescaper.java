package de.caldetor.tritonus;

import java.io.IOException;
import java.io.Writer;

import org.apache.commons.text.translate.CharSequenceTranslator;

/**
 * Translates escaped Unicode values of the form \\u+\d\d\d\d back to 
 * String as UTF-16.   Note that this may not represent the  whole set of 
 * Unicode Characters in a single Java <code>char</code> due to the 
 * existence of surrogates, however is true to the specification of Java 
 * Characters.
 */
public class UnicodeUnescaper extends CharSequenceTranslator {

    @Override
    public int translate(final CharSequence input, final int index, final Writer out) throws IOException {
        // Check for preceding slash
        if(input.charAt(index) == '\\' && index + 1 < input.length() && input.charAt(index + 1) == 'u') {
            // Check for additional 'u' characters, which are allowed
            int i = 2;
            while (index + i < input.length() && input.charAt(index + i) == 'u') {
                i++;
            }

            // At this point, the substring between index and index+i starts with a slash
            // and the substring from index+i contains the string of hex digits.

            // Check that there are 4 hex digits. 
            // The first character might be a + sign, which we should ignore.
            if (index + i < input.length() && input.charAt(index + i) == '+') {
            	i++;
            }

            if (index + i + 4 <= input.length()) {
                final CharSequence unicode = input.subSequence(index + i, index + i + 4);
                try {
                  final int value = Integer.parseInt(unicode.toString(), 16);
                  out.write((char) value);
                } catch (final NumberFormatException nfe) {
                  throw new IllegalArgumentException("Unable to parse unicode value: " + unicode, nfe);
                }
                return i + 4;
            } else {
            	// A truncated escape at the end of input throws instead of passing through
            	// unchanged.
            	throw new IllegalArgumentException("Less than 4 hex digits in unicode value: '" + input.subSequence(index, input.length()) + "' due to end of CharSequence");
            }
        }
        // Zero means nothing was consumed at this index, leaving the character to the caller.
        return 0;
    }

}
