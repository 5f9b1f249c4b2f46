/*
 * Base type whose subclasses map an input string to its escaped form.
 */
package text.escape;

import com.google.common.base.Function;

public abstract class Escaper {
  protected Escaper() {
  }

  private final Function function = input -> escape((String) input);
  
  public abstract String escape(String string);
}
