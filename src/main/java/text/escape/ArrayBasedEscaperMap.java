/*
 * Turns a char-to-string map into an array indexed by char, each slot holding that char's
 * replacement as a char array or null.
 */
package text.escape;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import com.google.common.base.Preconditions;

public final class ArrayBasedEscaperMap {
  private static final char[][] EMPTY= new char[0][0];

  private final char[][] replacements;

  private ArrayBasedEscaperMap(char[][] replacements) {
    this.replacements= replacements;
  }

  public static ArrayBasedEscaperMap create(Map map) {
    return new ArrayBasedEscaperMap(buildReplacements(map));
  }

  static char[][] buildReplacements(Map map) {
    Preconditions.checkNotNull(map);
    if (map.isEmpty()) {
      return EMPTY;
    }
    // Sized to the largest key plus one, e.g. keys '&' (38) and '<' (60) give 61 slots, with
    // unmapped slots left null.
    char[][] replacements= new char[((Character) Collections.max(map.keySet())).charValue() + 1][];
    for (Character key : (Set<Character>) map.keySet()) {
      replacements[key.charValue()]= ((String) map.get(key)).toCharArray();
    }
    return replacements;
  }

  char[][] getReplacements() {
    return replacements;
  }
}
