/*
 * Checks how parseSearchString splits text into terms: whitespace separates them, quotes group
 * them, and null gives none.
 */
package com.solrotix.marcus.media.server;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class ParseSearchStringTest {

	@Test
	public void splitsWordsAndKeepsQuotedPhrases() {
		assertEquals(Arrays.asList("goal", "world cup", "final"),
				AbstractMediaPortalService.parseSearchString("  goal\t\"world cup\"\nfinal "));
		// Single quotes group too, joining the letters around the quoted part into one term with
		// the marks removed.
		assertEquals(Arrays.asList("ab cd"), AbstractMediaPortalService.parseSearchString("a'b c'd"));
		assertEquals(Arrays.asList(), AbstractMediaPortalService.parseSearchString(null));
	}

	@Test
	public void keepsDoubledQuoteInsidePhrase() {
		// A doubled quote inside a quoted phrase stays as both characters.
		assertEquals(Arrays.asList("it''s here", "now"),
				AbstractMediaPortalService.parseSearchString("'it''s here' now"));
	}
}
