/*
 * Checks contrastive ranking on a small corpus. Each case extracts the corpus and loads a
 * contrastive term list. It then sets the preferences that pick the method or the limits, and runs
 * comparison and ranking again before it reads each term's comparison value or the table order.
 * Preferences change between reruns on one window, so each assertion sees the settings set just
 * above it.
 */
package ixveria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.Test;

public class ContrastiveTest {
	/**
	 * One sentence as orth#lemma#tag# lines: a noun whose form and lemma String.format fills in, a
	 * full stop and an & line.
	 */
	private static final String SENTENCE = "%s#%s#subst:sg:nom:m3#\n.#.#interp#\n&#&#interp#\n";

	/**
	 * This corpus: dysk 3 times (2 in the first document, 1 in the second), ekran once, N1 = 4.
	 * Contrastive terms: dysk 1 (C-value 2), kot 3 + 1 (C-value 7), N2 = 5 (C-values 9).
	 */
	private static IxveRia compared(int method) throws Exception {
		final IxveRia ria = IxveRiaTest.window();
		// After formatting, the doubled %%%% leaves a literal %% line. It splits the eight
		// arguments into dysk, dysk before it and dysk, ekran after it.
		IxveRiaTest.extract(ria, IxveRiaTest.write(String.format(SENTENCE + SENTENCE + "%%%%\n" + SENTENCE + SENTENCE,
			"dysk", "dysk", "dysk", "dysk", "dysk", "dysk", "ekran", "ekran")));
		// The header comment's counts are Freq_s plus Freq_in: dysk 1 + 0 and kot 3 + 1, so N2 = 1
		// + 4 = 5.
		ria.loadContrastiveTerms(IxveRiaTest.write("Term (simplified form)\tC-value\tFreq_s\tFreq_in\n"
			+ "dysk\t2\t1\t0\nkot\t7\t3\t1\n").getPath());
		ria.getPreferences().applyContrastiveRanking = true;
		ria.getPreferences().contrastiveRankingMethod = method;
		rerank(ria);
		return ria;
	}

	private static void rerank(final IxveRia ria) throws Exception {
		IxveRiaTest.onEventThread(new Runnable() {
			public void run() {
				// Compare fills each term's comparison value, and rank then reorders ria.terms;
				// the tests read both.
				ria.compare();
				ria.rank();
			}
		});
	}

	private static double value(IxveRia ria, String key) {
		return IxveRiaTest.term(ria, key).comparison;
	}

	@Test
	public void methodsGiveTheirValues() throws Exception {
		// In 4 * 4/9 the first 4 is N1, and 4/9 is dysk's 3 + 1 over N1 + N2 = 9. Ekran's 1.62
		// beats dysk's 1.54, so ekran leads the order under the LL column.
		IxveRia ria = compared(1);
		// 2 (3 ln(3 / (4 * 4/9)) + 1 ln(1 / (5 * 4/9)))
		assertEquals(1.5424734701517435, value(ria, "dysk"), 1e-9);
		// absent from the contrastive terms: 2 (1 ln(1 / (4 * 1/9)))
		assertEquals(1.6218604324326575, value(ria, "ekran"), 1e-9);
		assertEquals("LL", ria.table.getColumnName(4));
		assertEquals("ekran", ria.terms[0].key);

		// The method 2 numbers fit this reading: 6 is N2 + 1 and 2 is dysk's contrastive count 1
		// plus 1, so ekran's absent count gives ln(6 / 1). With C-values, 10 / 3 is (9 + 1) / (2 +
		// 1).
		ria.getPreferences().contrastiveRankingMethod = 2;
		rerank(ria);
		// 3 ln(6 / 2); absent: 1 ln(6 / 1)
		assertEquals(3.295836866004329, value(ria, "dysk"), 1e-9);
		assertEquals(1.791759469228055, value(ria, "ekran"), 1e-9);
		ria.getPreferences().useCValues = true;
		rerank(ria);
		// 3 ln(10 / 3)
		assertEquals(3.6119184129778086, value(ria, "dysk"), 1e-9);
		// Reset so the later methods work on frequencies again.
		ria.getPreferences().useCValues = false;

		ria.getPreferences().contrastiveRankingMethod = 3;
		rerank(ria);
		// ln 3 (3/4) / (2/6)
		assertEquals(2.471877649503247, value(ria, "dysk"), 1e-9);

		// DR and DC weigh half each. Dysk's 2 and 1 occurrences across the two documents give its
		// entropy, while ekran's 0.5 comes from DR alone.
		ria.getPreferences().contrastiveRankingMethod = 4;
		rerank(ria);
		// 0.5 DR + 0.5 DC: DR = 1, DC = -(2/3 ln 2/3 + 1/3 ln 1/3); ekran: one document, DC = 0
		assertEquals(0.8182570841474064, value(ria, "dysk"), 1e-9);
		assertEquals(0.5, value(ria, "ekran"), 1e-9);
		ria.dispose();
	}

	@Test
	public void limitsKeepLowTermsOutOfTheContrastiveOrder() throws Exception {
		IxveRia ria = compared(1);
		assertEquals("ekran", ria.terms[0].key);
		ria.getPreferences().applyContrastiveRankingForTopRankedTerms = true;
		// Ekran's C-value of 1, a single one-word occurrence, falls under the limit of 2, so dysk
		// moves first.
		ria.getPreferences().mincvalue = 2;
		rerank(ria);
		assertEquals("dysk", ria.terms[0].key);

		ria.getPreferences().applyContrastiveRankingForTopRankedTerms = false;
		ria.getPreferences().applyContrastiveRankingForFrequentTerms = true;
		// The test expects dysk first even though this limit equals ekran's own frequency of 1.
		ria.getPreferences().minfrq = 1;
		rerank(ria);
		assertEquals("dysk", ria.terms[0].key);
		ria.dispose();
	}

	@Test
	public void savedResultsServeAsContrastiveTerms() throws Exception {
		IxveRia ria = IxveRiaTest.window();
		IxveRiaTest.extract(ria, IxveRiaTest.CORPUS);
		File saved = IxveRiaTest.write("");
		// The saved file carries an extra rank column, yet it still loads as a contrastive list
		// named after the file.
		ria.getPreferences().saveRank = true;
		ria.saveResults(saved);
		ria.loadContrastiveTerms(saved.getPath());
		assertEquals(saved.getName(), ria.getContrastiveCorpusName());
		ria.getPreferences().applyContrastiveRanking = true;
		rerank(ria);
		// the same corpus on both sides
		for (Term term : ria.terms)
			assertEquals(0, term.comparison, 1e-9);

		// A file whose header has only Term and Freq leaves the contrastive corpus name null.
		ria.loadContrastiveTerms(IxveRiaTest.write("Term\tFreq\n").getPath());
		assertNull(ria.getContrastiveCorpusName());
		ria.dispose();
	}
}
