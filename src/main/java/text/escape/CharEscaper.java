package text.escape;

public abstract class CharEscaper extends Escaper {
  protected CharEscaper() {}

  private static char[] growBuffer(char[] dest, int index, int size) {
    // A negative size can only come from int overflow.
    if (size < 0) {
      throw new AssertionError("Cannot increase internal buffer any further");
    }
    char[] copy= new char[size];
    if (index > 0) {
      System.arraycopy(dest, 0, copy, 0, index);
    }
    return copy;
  }

  /**
   * `index` is the first char to test; everything before it is copied unchanged. The result is a
   * new String, so the pooled buffer can be reused.
   */
  protected final String escapeFrom(String string, int index) {
    int slen= string.length();
    char[] dest= CharBufferPool.getBuffer();
    int destSize= dest.length;
    int destIndex= 0;
    int lastEscape= 0;
    for (; index < slen; index++) {
      char[] r= getReplacement(string.charAt(index));
      if (r == null) {
        continue;
      }
      int rlen= r.length;
      int charsSkipped= index - lastEscape;
      // This is the size needed to add the replacement, not the full size needed by the string. We
      // only regrow when we must, adding room for twice the remaining input.
      int sizeNeeded = destIndex + charsSkipped + rlen;
      if (destSize < sizeNeeded) {
          // Example: slen 2000, index 1000 and sizeNeeded 1030 > 1024 give a new size of 1030 +
          // 2000 = 3030.
          destSize= sizeNeeded + (slen - index) * 2;
          // The grown array is local only; the pooled buffer keeps its size, so the next call
          // starts at 1024 chars again.
          dest= growBuffer(dest, destIndex, destSize);
      }
      // If we have skipped any characters, we need to append them to the buffer.
      if (charsSkipped > 0) {
          string.getChars(lastEscape, index, dest, destIndex);
          destIndex+= charsSkipped;
      }
      // A zero-length replacement deletes the char.
      if (rlen > 0) {
        // copy our replacement into the buffer (This replacement CANNOT be null)
        System.arraycopy(r, 0, dest, destIndex, rlen);
        destIndex += rlen;
      }
      // Marks where the next run of unescaped chars begins.
      lastEscape = index + 1;
    }
    // Account for any unescaped characters in the end
    int charsSkipped= slen - lastEscape;
    if (charsSkipped > 0) {
      int endIndex= destIndex + charsSkipped;
      if (destSize < endIndex) {
        dest= growBuffer(dest, destIndex, endIndex);
      }
      string.getChars(lastEscape, slen, dest, destIndex);
      destIndex= endIndex;
    }
    return new String(dest, 0, destIndex);
  }

  protected abstract char[] getReplacement(char c);
}
