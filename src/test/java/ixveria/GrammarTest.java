/*
 * Checks the phrase grammar: the built-in and file templates, parse errors, head-rule tests,
 * backtracking and compound-preposition patterns. Test sentences are space-separated
 * orth#lemma#tag# tokens, with | between sentences. tokens() builds Token lists from that text,
 * and phrases() runs one TermMatcher over each sentence in turn, collecting every matched fragment
 * in order. Parse errors are read by capturing System.err around the parse call.
 */
package ixveria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.junit.Test;

public class GrammarTest {
	static final String SENTENCES =
		"Biało#biały#adja# -#-#interp# czerwony#czerwony#adj:sg:nom:m3:pos# ekran#ekran#subst:sg:nom:m3# "
		+ "pokazuje#pokazywać#fin:sg:ter:imperf# błąd#błąd#subst:sg:acc:m3# jądra#jądro#subst:sg:gen:n# "
		+ "systemu#system#subst:sg:gen:m3# operacyjnego#operacyjny#adj:sg:gen:m3:pos# .#.#interp#|"
		+ "Nowoczesny#nowoczesny#adj:sg:nom:m3:pos# system#system#subst:sg:nom:m3# operacyjna#operacyjny#adj:sg:nom:f:pos# "
		+ "zarządza#zarządzać#fin:sg:ter:imperf# pamięcią#pamięć#subst:sg:inst:f# "
		+ "operacyjną#operacyjny#adj:sg:inst:f:pos# komputera#komputer#subst:sg:gen:m3#";

	static LinkedList<Token> tokens(String text) {
		LinkedList<Token> tokens = new LinkedList<Token>();
		// Every token needs three #-separated fields; a double space gives an empty token and f[1]
		// throws.
		for (String t : text.split(" ")) {
			String[] f = t.split("#");
			tokens.add(new Token(f[0], f[1], f[2]));
		}
		return tokens;
	}

	static List<String> phrases(Template template, String sentences) {
		List<String> found = new ArrayList<String>();
		// One matcher is reused. setTokens hands it each sentence, and find runs until it returns
		// false, so every match is kept.
		TermMatcher matcher = new TermMatcher(template);
		for (String sentence : sentences.split("\\|")) {
			matcher.setTokens(tokens(sentence));
			while (matcher.find())
				found.add(matcher.getMatchedFragment().toString());
		}
		return found;
	}

	static final List<String> EXPECTED = Arrays.asList("Biało - czerwony ekran", "błąd jądra systemu operacyjnego",
		"Nowoczesny system", "pamięcią operacyjną komputera");

	@Test
	public void builtInGrammarFindsMaximalPhrases() {
		// Maximal: "Biało - czerwony ekran" comes back whole, never the shorter "ekran" inside it.
		assertEquals(EXPECTED, phrases(Template.searchTemplate, SENTENCES));
	}

	@Test
	public void grammarFileFindsTheSamePhrases() {
		// The path is relative, so the test must run from the directory holding samples/.
		Parser parser = new Parser(new File("samples/grammar.txt"), null);
		parser.parse();
		assertEquals(EXPECTED, phrases(parser.getTemplate(), SENTENCES));
	}

	private static String errors(Parser parser) throws Exception {
		return errorsOf(Parser.class.getMethod("parse"), parser);
	}

	/**
	 * What a call that parses prints as errors (a parser with no owner prints them).
	 */
	static String errorsOf(java.lang.reflect.Method method, Object target, Object... args) throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Output goes to memory, and System.err is put back in finally. A call that throws
		// (reflection wraps it in InvocationTargetException) therefore leaves later output
		// unredirected.
		System.setErr(new PrintStream(out));
		try {
			method.invoke(target, args);
		}
		finally {
			System.setErr(err);
		}
		// Decoded with the platform charset, the one the capturing PrintStream encoded with.
		return out.toString();
	}

	@Test
	public void brokenGrammarGivesItsErrorAndNoTemplate() throws Exception {
		Parser parser = new Parser(IxveRiaTest.write("np : noun ;\nnoun [foo=bar] ;\n"), null);
		assertEquals("Line 2, position 7: unknown test\nnoun [foo=bar] ;\n", errors(parser));
		assertNull(parser.getTemplate());

		parser = new Parser(IxveRiaTest.write("np : noun ;\n"), null);
		// With no test rules, and with a rule containing itself, the message carries no line
		// reference.
		assertEquals("Error: no tests\n", errors(parser));
		parser = new Parser(IxveRiaTest.write("np : noun np ;\nnoun [pos=subst] ;\n"), null);
		assertEquals("Error: recursive rule or no head rule\n", errors(parser));
		assertNull(parser.getTemplate());
	}

	private static Template grammar(String rules) throws Exception {
		Parser parser = new Parser(IxveRiaTest.write(rules), null);
		// Any printed text fails the test, so the rules given here must parse without errors.
		assertEquals("", errors(parser));
		return parser.getTemplate();
	}

	@Test
	public void headRuleTestsApply() throws Exception {
		// The case test on the head rule np filters whole matches. Only the nominative nouns
		// survive, each alone because no noun follows them.
		Parser parser = new Parser(IxveRiaTest.write("np [case=nom] : noun+ ;\nnoun [pos=subst] ;\n"), null);
		parser.parse();
		assertEquals(Arrays.asList("ekran", "system"), phrases(parser.getTemplate(), SENTENCES));
		// an escaped quote stays in the test value
		assertEquals(Arrays.asList("a\"b"), phrases(grammar("np : noun ;\nnoun [form=\"a\\\"b\"] ;\n"), "a#a#subst# a\"b#a\"b#subst#"));
	}

	/**
	 * Alternatives and repetitions give back what they matched when the rest of the rule fails, and an
	 * optional element at the end of a sentence takes no token back.
	 */
	@Test
	public void repetitionsAndAlternativesBacktrack() throws Exception {
		// Shared token tests, appended after each rule set that uses them.
		String tests = "noun [pos=subst] ;\nadj [pos=adj] ;\nadja [pos=adja] ;\nhyphen [form=\"-\"] ;\ngen [case=gen] ;\n";
		// At "Biało" the first alternative takes the adja alone, and noun then fails on "-". The
		// second alternative is tried next and matches.
		assertEquals(Arrays.asList("Biało - czerwony ekran"), phrases(grammar("np : mod noun ;\nmod : adja | adja hyphen adj ;\n" + tests), SENTENCES));
		assertEquals(Arrays.asList("błąd jądra systemu operacyjnego"), phrases(grammar("np : noun+ gen ;\n" + tests), SENTENCES));
		assertEquals(Arrays.asList("systemu operacyjnego", "system operacyjna", "pamięcią operacyjną"),
			phrases(grammar("np : noun mod+ ;\nmod : adj | adja ;\n" + tests), SENTENCES));
		// pair+ takes "pamięcią operacyjną". A second pair takes "komputera" but finds no
		// adjective before the sentence end, so it gives the token back for gen.
		assertEquals(Arrays.asList("pamięcią operacyjną komputera"), phrases(grammar("np : pair+ gen ;\npair : noun adj ;\n" + tests), SENTENCES));
		// In "jądra systemu", adj? and adj* match nothing and gen? takes "systemu". "komputera"
		// ends its sentence, so all three optional elements match empty.
		assertEquals(Arrays.asList("jądra systemu", "komputera"), phrases(grammar("np : head adj? adj* gen? ;\nhead [pos=subst; case=gen] ;\n" + tests), SENTENCES));
	}

	@Test
	public void compoundPrepositionPatterns() throws Exception {
		// Patterns are plain strings, one per entry. Brackets make "naukowym" optional and
		// parentheses with | give alternatives; the "#foo | na temat" entry still matches "na
		// temat".
		Parser parser = new Parser(new LinkedList<String>(Arrays.asList("na podstawie", "w [#adjp] celu", "z (pomocą | użyciem)", "#foo | na temat")), null);
		parser.parse();
		String text = "w#w#prep:loc# celu#cel#subst:sg:loc:m3# w#w#prep:loc# naukowym#naukowy#adj:sg:loc:m3:pos# "
			+ "celu#cel#subst:sg:loc:m3# z#z#prep:inst# użyciem#użycie#subst:sg:inst:n# na#na#prep:loc# "
			+ "temat#temat#subst:sg:acc:m3# na#na#prep:loc# podstawie#podstawa#subst:sg:loc:f#";
		assertEquals(Arrays.asList("w celu", "w naukowym celu", "z użyciem", "na temat", "na podstawie"), phrases(parser.getTemplate(), text));

		// An unclosed bracket runs into the end of input and leaves no template.
		parser = new Parser(new LinkedList<String>(Arrays.asList("w [celu")), null);
		assertEquals("Error: unexpected end of input\n", errors(parser));
		assertNull(parser.getTemplate());
	}
}
