package text.escape;

import java.util.HashMap;
import java.util.Map;

import com.google.common.base.Preconditions;

public abstract class Escapers {
	  /**
	   * A {@code CharEscaper} instance that does no escaping and has no Unicode safe
	   * ranges.
	   */
	  private static final Escaper noOpEscaper = new CharEscaper() {
	    @Override protected char[] getReplacement(char c) {
	      return null;
	    }
	    @Override public String escape(String string) {
	      return Preconditions.checkNotNull(string);
	    }
	  };
	  /** Returns a new {@code CharEscaperBuilder} instance. */
	  public static CharEscaperBuilder builder() {
	    return new CharEscaperBuilder();
	  }

	  /**
	   * A builder for simple, fast escapers. A builder instance can be reused and each escaper that is
	   * created will be a snapshot of the current state of the builder. Once {@code build()} is
	   * called, any future modifications made to the builder do not affect escapers that have already
	   * been created.
	   *
	   * <p>This class is not thread safe.
	   */
	  public static final class CharEscaperBuilder {
	    private final Map replacements= new HashMap<Character, String>();
	    /**
	     * The defaults cover the whole char range, so only table entries are escaped and
	     * `getSlowReplacement` is never reached.
	     */
	    private char safeMin= '\0';
	    private char safeMax= '\uFFFF';
	    private String unsafeReplacement= null;

	    /** Construct a new {@code CharEscaperBuilder}. */
	    private CharEscaperBuilder() {}

	    /**
	     * Add a replacement string for the given input character. The specified input character
	     * will be replaced by the given replacement string during escaping.
	     *
	     * @param c the character to be replaced
	     * @param replacement the string to replace the given character
	     * @return {@code this}
	     */
	    public CharEscaperBuilder addReplacement(char c, String replacement) {
	      Preconditions.checkNotNull(replacement);
	      replacements.put(Character.valueOf(c), replacement);
	      return this;
	    }

	    /**
	     * Returns a {@code CharEscaper} created from this builder.
	     */
	    public Escaper build() {
	      // The map is copied into an array while the escaper is constructed, which is why later
	      // `addReplacement` calls leave built escapers unchanged.
	      return new ArrayBasedCharEscaper(replacements, safeMin, safeMax) {
	        // `unsafeReplacement` is read at build time. When it is null, chars outside the safe range
	        // that have no entry are left unescaped.
	        private final char[] replacementChars= (unsafeReplacement != null) ? unsafeReplacement.toCharArray() : null;
	        @Override protected char[] getSlowReplacement(char c) {
	          return replacementChars;
	        }
	      };
	    }
	  }
}
