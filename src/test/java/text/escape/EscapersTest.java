/*
 * Checks escapers from Escapers.builder(). Each mapped char is replaced and the rest are kept, and
 * input with nothing to replace comes back as the same object. Long input is escaped in full, an
 * empty replacement deletes its char, an escaper is unaffected by later builder changes, and null
 * arguments throw.
 */
package text.escape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class EscapersTest {

    private static Escaper xmlEscaper() {
        return Escapers.builder()
                .addReplacement('<', "&lt;")
                .addReplacement('>', "&gt;")
                .addReplacement('&', "&amp;")
                .build();
    }

    @Test
    public void escapesEachReplacedCharAndKeepsTheRest() {
        assertEquals("a &lt;b&gt; &amp; c", xmlEscaper().escape("a <b> & c"));
    }

    @Test
    public void returnsTheSameStringWhenNothingNeedsEscaping() {
        String plain = "no special chars";
        // assertSame, not assertEquals: with nothing to replace, the very input String must come
        // back.
        assertSame(plain, xmlEscaper().escape(plain));
    }

    @Test
    public void growsPastThePooledBufferForLongInput() {
        StringBuilder in = new StringBuilder();
        StringBuilder out = new StringBuilder();
        // 1500 repetitions give 3000 input chars and 7500 output chars, so the output grows well
        // past the input length.
        for (int i = 0; i < 1500; i++) {
            in.append("x<");
            out.append("x&lt;");
        }
        assertEquals(out.toString(), xmlEscaper().escape(in.toString()));
    }

    @Test
    public void emptyReplacementDeletesTheChar() {
        Escaper escaper = Escapers.builder().addReplacement('-', "").build();
        assertEquals("abc", escaper.escape("a-b-c-"));
    }

    @Test
    public void builtEscaperIgnoresLaterReplacements() {
        Escapers.CharEscaperBuilder builder = Escapers.builder().addReplacement('a', "A");
        Escaper first = builder.build();
        // Adding to the builder after build() must leave first unchanged, so first still keeps b
        // as it is.
        builder.addReplacement('b', "B");
        assertEquals("Ab", first.escape("ab"));
        assertEquals("AB", builder.build().escape("ab"));
    }

    @Test
    public void nullsAreRefused() {
        assertThrows(NullPointerException.class, () -> Escapers.builder().addReplacement('a', null));
        assertThrows(NullPointerException.class, () -> xmlEscaper().escape(null));
    }
}
