package text.escape;

import java.util.Map;

import com.google.common.base.Preconditions;

/** {@link CharEscaper} instance that uses an array of replacement {@code char[]} values to replace
 * special characters. The best case "no escaping" path uses no additional allocations.
 */
public abstract class ArrayBasedCharEscaper extends CharEscaper {
  private final char[][] replacements;
  private final int replacementsLength;
  private final char safeMin;
  private final char safeMax;

  protected ArrayBasedCharEscaper(Map map, char safeMin, char safeMax) {
    this(ArrayBasedEscaperMap.create(map), safeMin, safeMax);
  }

  /**
   * Fast path: the first char that has a table entry or lies outside [safeMin, safeMax] hands over
   * to `escapeFrom`. If no char does, the input itself is returned.
   */
  @Override public final String escape(String string) {
    Preconditions.checkNotNull(string);
    for (int index= 0, length= string.length(); index < length; index++) {
      char c= string.charAt(index);
      if ((c < replacementsLength && replacements[c] != null) || c > safeMax || c < safeMin) {
        return escapeFrom(string, index);
      }
    }
    return string;
  }

  /**
   * A table entry wins even inside the safe range. Safe chars with no entry need no replacement,
   * and all other chars go to `getSlowReplacement`.
   */
  @Override protected final char[] getReplacement(char c) {
    if (c < replacementsLength) {
      char[] chars= replacements[c];
      if (chars != null) {
        return chars;
      }
    }
    if (c >= safeMin && c <= safeMax) {
      return null;
    }
    return getSlowReplacement(c);
  }

  /** Returns the replacement for a character outside the safe range that has no entry in the
   * replacement array.
   * @return a replacement for the given character or {@code null} if no replacement is required.
   */
  protected abstract char[] getSlowReplacement(char c);

  /** Constructor that takes a pre-built {@link ArrayBasedEscaperMap} and the range of safe
   * characters.
   * @param escaperMap the replacement map to use.
   * @param safeMin the lowest char that does not need escaping.
   * @param safeMax the highest char that does not need escaping.
   */
  protected ArrayBasedCharEscaper(
      ArrayBasedEscaperMap escaperMap, char safeMin, char safeMax) {
    Preconditions.checkNotNull(escaperMap);
    this.replacements= escaperMap.getReplacements();
    // Cached so that lookups can bound-check `c` before indexing.
    this.replacementsLength= replacements.length;
    if (safeMax < safeMin) {
      // If the safe range is empty, set the range limits to maximally narrow.
      safeMin= (char) 0xFFFF;
      safeMax= 0;
    }
    this.safeMin= safeMin;
    this.safeMax= safeMax;
  }
}
