/*
 * Checks the numbers an extraction gives each term: frequencies and C-values, base forms and
 * collected forms, and which nested terms each NPMI method keeps. Each test extracts on a new
 * window and may change preferences, then extracts or recalculates again. It looks up terms by
 * their simplified key.
 */
package ixveria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.awt.EventQueue;

import org.junit.Test;

public class TermTest {

	@Test
	public void cValuesAndFrequencies() throws Exception {
		IxveRia ria = IxveRiaTest.window();
		IxveRiaTest.extract(ria, IxveRiaTest.CORPUS);
		// nested in "nowoczesny _", "jądro _" (twice): 2 (2 + 3 - 3/2) / 2 ... l = log2(2) = 1
		Term term = IxveRiaTest.term(ria, "system operacyjny");
		// C-value worked through: log2(2) = 1 times the total count, freq_s + freq_in = 5, less
		// the 3 nested occurrences over 2 contexts. That gives 1 * (5 - 3/2) = 3.5.
		assertEquals(2, term.freq_s);
		assertEquals(3, term.freq_in);
		assertEquals(2, term.contexts());
		assertEquals(3.5, term.cvalue, 1e-9);
		// three words, never nested: log2(3) * 2
		assertEquals(2 * Math.log(3) / Math.log(2), IxveRiaTest.term(ria, "pamięć operacyjny komputer").cvalue, 1e-9);
		// one word: factor 1, 1 * (5 - 4 / 1)
		assertEquals(1, IxveRiaTest.term(ria, "użytkownik").cvalue, 1e-9);
		ria.dispose();
	}

	@Test
	public void baseForms() throws Exception {
		final IxveRia ria = IxveRiaTest.window();
		IxveRiaTest.extract(ria, IxveRiaTest.CORPUS);
		// the nominative form, though the instrumental came first
		assertEquals("Pamięć operacyjna komputera", IxveRiaTest.term(ria, "pamięć operacyjny komputer").baseForm);
		// no nominative singular form seen: the marked words' lemmas, the genitive kept
		assertEquals("sieć komputerowy", IxveRiaTest.term(ria, "sieć komputerowy").baseForm);
		assertEquals("dane użytkownika", IxveRiaTest.term(ria, "dane użytkownik").baseForm);
		// dane has one form in this run; collecting all forms later gives it two.
		assertEquals(1, IxveRiaTest.term(ria, "dane").getForms().size());

		ria.getPreferences().calculateBaseForms = false;
		// recalculateForms runs on the event thread over the terms already extracted, with no new
		// extraction.
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				ria.recalculateForms();
			}
		});
		// With base forms off, baseForm is null and getName falls back to the simplified key.
		assertNull(IxveRiaTest.term(ria, "pamięć operacyjny komputer").baseForm);
		assertEquals("pamięć operacyjny komputer", IxveRiaTest.term(ria, "pamięć operacyjny komputer").getName());

		ria.getPreferences().collectAllForms = true;
		// The corpus is extracted again, because collectAllForms is a setting that asks for
		// extraction (see the Options test).
		IxveRiaTest.extract(ria, IxveRiaTest.CORPUS);
		assertEquals("dane[3,3] danych[0,2] ", forms(IxveRiaTest.term(ria, "dane")));
		ria.dispose();
	}

	private static String forms(Term term) {
		String text = "";
		for (Form form : term.getForms())
			text += form + form.occurences() + " ";
		return text;
	}

	/**
	 * Each pair of neighbours below is seen once; the other occurrences of its words make the
	 * pairs' NPMI order (weakest first): in "awaria biało - czerwonego ekranu" biały/-,
	 * awaria/biały, czerwony/ekran, -/czerwony; in "jądro systemu operacyjnego" system/operacyjny,
	 * jądro/system.
	 */
	private static final String NPMI_CORPUS = lines(
		"Awaria#awaria#subst:sg:nom:f#", "biało#biały#adja#", "-#-#interp#", "czerwonego#czerwony#adj:sg:gen:m3:pos#",
		"ekranu#ekran#subst:sg:gen:m3#", "zniknęła#zniknąć#praet:sg:f:perf#", "&#&#interp#",
		"Jądro#jądro#subst:sg:nom:n#", "systemu#system#subst:sg:gen:m3#", "operacyjnego#operacyjny#adj:sg:gen:m3:pos#",
		"działa#działać#fin:sg:ter:imperf#", "&#&#interp#",
		"awaria#awaria#subst:sg:nom:f#", "jest#być#fin:sg:ter:imperf#", "&#&#interp#",
		"białe#biały#adj:pl:nom:n:pos#", "jest#być#fin:sg:ter:imperf#", "&#&#interp#",
		"białe#biały#adj:pl:nom:n:pos#", "jest#być#fin:sg:ter:imperf#", "&#&#interp#",
		"operacyjne#operacyjny#adj:pl:nom:n:pos#", "jest#być#fin:sg:ter:imperf#", "&#&#interp#")
		+ repeat(lines("ekran#ekran#subst:sg:nom:m3#", "jest#być#fin:sg:ter:imperf#", "-#-#interp#",
			"tak#tak#adv#", "&#&#interp#"), 3)
		+ lines("ekran#ekran#subst:sg:nom:m3#", "jest#być#fin:sg:ter:imperf#", "&#&#interp#");

	private static String lines(String... lines) {
		// Every line gets a newline, the last one too, so blocks join cleanly.
		return String.join("\n", lines) + "\n";
	}

	private static String repeat(String text, int n) {
		String all = "";
		for (int i = 0; i < n; i++)
			all += text;
		return all;
	}

	private static void assertNested(IxveRia ria, boolean present, String... keys) {
		for (String key : keys) {
			// The key is the assertion message, so a failure names the term.
			if (present)
				assertNotNull(key, IxveRiaTest.term(ria, key));
			else
				assertNull(key, IxveRiaTest.term(ria, key));
		}
	}

	@Test
	public void nestedTermsByMethod() throws Exception {
		IxveRia ria = IxveRiaTest.window();
		Preferences prefs = ria.getPreferences();
		java.io.File corpus = IxveRiaTest.write(NPMI_CORPUS);

		// Without NPMI, every listed nested term is kept.
		IxveRiaTest.extract(ria, corpus);
		assertNested(ria, true, "biały-czerwony ekran", "czerwony ekran", "jądro system", "system operacyjny");

		prefs.useNPMIMethod = true;
		prefs.NPMIMethod = 1;
		// Each run extracts the same file again, so only the method and its factor change between
		// the expectations.
		IxveRiaTest.extract(ria, corpus);
		// Method 1 keeps the single words awaria, jądro and system and the pair jądro system, but
		// drops every listed term with czerwony or operacyjny.
		assertNested(ria, true, "awaria", "jądro system", "jądro", "system");
		assertNested(ria, false, "biały-czerwony ekran", "czerwony ekran", "system operacyjny");

		prefs.NPMIMethod = 2;
		// Method 2 keeps the four-word biały-czerwony ekran that method 1 dropped, while czerwony
		// ekran and system operacyjny stay out.
		IxveRiaTest.extract(ria, corpus);
		assertNested(ria, true, "awaria", "biały-czerwony ekran", "jądro system");
		assertNested(ria, false, "czerwony ekran", "system operacyjny");

		prefs.NPMIMethod = 3;
		// the split into two phrases wins when the one-phrase split's NPMI times the factor is
		// higher than its own
		prefs.NPMIfactor = 1000;
		// With the factor at 1000, system operacyjny and jądro stay as separate terms, and jądro
		// system is gone.
		IxveRiaTest.extract(ria, corpus);
		assertNested(ria, true, "biały-czerwony ekran", "jądro", "system operacyjny", "system");
		assertNested(ria, false, "jądro system");

		// With the factor at 0 the outcome reverses: jądro system stays and system operacyjny
		// goes.
		prefs.NPMIfactor = 0;
		IxveRiaTest.extract(ria, corpus);
		assertNested(ria, true, "jądro system", "jądro", "system");
		assertNested(ria, false, "system operacyjny");
		ria.dispose();
	}
}
