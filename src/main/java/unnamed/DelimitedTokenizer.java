/*
 * Splits a string into tokens separated by any character of a delimiter set, and also exposes them
 * as an Enumeration. position marks where scanning resumes. hasMoreTokens stores the start of the
 * next token in nextIndex, so an immediately following nextToken can reuse it instead of skipping
 * delimiters again. maxDelimChar lets any character above the highest delimiter be treated as
 * token text without searching delims. The public constructor always passes returnDelims as false.
 */
package unnamed;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public final class DelimitedTokenizer implements Enumeration {

    private String text;
    private int length;
    private int position = 0;
    private String delims;
    private boolean returnDelims;
    private boolean hasPending = false;
    private int nextIndex = -1;
    private char maxDelimChar;

    /**
     * Example: with delims ", " the maximum is ',' (44), so a letter such as 'a' (97) is known not
     * to be a delimiter without calling indexOf. A null delims gives 0.
     */
    private void computeMaxDelim() {
        if(delims == null) {
            maxDelimChar = 0;
            return;
        }
        char max = 0;
        for(int i = 0; i < delims.length(); i++) {
            char ch = delims.charAt(i);
            if(max < ch) {
                max = ch;
            }
        }
        this.maxDelimChar = max;
    }

    private DelimitedTokenizer(String text, String delims, boolean returnDelims) {
        this.text = text;
        this.length = text.length();
        this.delims = delims;
        this.returnDelims = returnDelims;
        this.computeMaxDelim();
    }

    public DelimitedTokenizer(String text, String delims) {
        this(text, delims, false);
    }

    /**
     * Returns the first index at or after index that is not a delimiter, or length if only
     * delimiters remain. With returnDelims set it returns index unchanged, so delimiters become
     * tokens. Throws NullPointerException when delims is null.
     */
    private int skipDelims(int index) {
        if(this.delims == null) {
            throw new NullPointerException();
        }
        int pos = index;
        while(!returnDelims && pos < length) {
            char ch = this.text.charAt(pos);
            if(ch > this.maxDelimChar || this.delims.indexOf(ch) < 0) {
                break;
            }
            pos++;
        }
        return pos;
    }

    /**
     * Returns the exclusive end of the token that starts at index. Example: for text "a,bc" with
     * delims ",", scanToken(2) returns 4. With returnDelims, a delimiter at index forms a
     * one-character token.
     */
    private int scanToken(int index) {
        int pos = index;
        while(pos < length) {
            char ch = this.text.charAt(pos);
            if(ch > this.maxDelimChar || this.delims.indexOf(ch) < 0) {
                pos++;
            } else {
                break;
            }
        }
        if(this.returnDelims && index == pos) {
            char ch = this.text.charAt(pos);
            if(ch <= this.maxDelimChar && this.delims.indexOf(ch) >= 0) {
                pos++;
            }
        }
        return pos;
    }

    public final boolean hasMoreTokens() {
        this.nextIndex = skipDelims(this.position);
        if(this.nextIndex < this.length) {
            return true;
        }
        return false;
    }

    public final String nextToken() {
        // Reuses nextIndex only when hasMoreTokens set it. It is reset to -1 below, so the next
        // call without hasMoreTokens skips delimiters again.
        this.position = (this.nextIndex < 0 || this.hasPending) ? skipDelims(this.position) : this.nextIndex;
        this.hasPending = false;
        this.nextIndex = -1;
        if(this.position >= this.length) {
            throw new NoSuchElementException();
        }
        int start = this.position;
        this.position = scanToken(this.position);
        return this.text.substring(start, this.position);
    }

    public final boolean hasMoreElements() {
        return hasMoreTokens();
    }

    public final Object nextElement() {
        return nextToken();
    }

    /**
     * Counts the remaining tokens from position without moving it. Example: for "a,,b," with
     * delims ",", counting from 0 finds "a" (end 1), skips to 3, finds "b" (end 4), then
     * skipDelims(4) reaches 5 and stops, giving 2.
     */
    public final int countTokens() {
        int count = 0;
        int p = this.position;
        int q;
        while(p < this.length && (q = skipDelims(p)) < this.length) {
            p = scanToken(q);
            count++;
        }
        return count;
    }
}
