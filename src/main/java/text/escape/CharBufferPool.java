package text.escape;

import java.util.Objects;

/** Holds a thread-local {@code char[]} buffer used when escaping strings. Each thread gets its own
 * buffer, so no synchronization is needed when accessing it.
 */
abstract class CharBufferPool {
  /**
   * Each thread starts with 1024 chars. A caller must not keep the buffer past one escape call,
   * because the next call on the same thread reuses it.
   */
  private static final ThreadLocal bufferHolder=
      new ThreadLocal() {
        @Override protected char[] initialValue() {
          return new char[1024];
        }
      };

  static char[] getBuffer() {
	Object buffer= bufferHolder.get();
    Objects.requireNonNull(buffer);
    return (char[]) (buffer);
  }
}
