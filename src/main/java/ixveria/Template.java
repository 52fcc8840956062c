package ixveria;

/**
 * A grammar element. quantifier: 0 = none, 1 = ?, 2 = *, 3 = +. A template marked computeBaseForm
 * is the part of a term whose words are put in base form ($ in a grammar).
 */
public abstract class Template {

	/**
	 * The built-in grammar, built as Parser builds it from this grammar file:
	 * <pre>
	 * np : $nphr gnphr* ;
	 * nphr [agreement] : adjp* noun adjp* ;
	 * gnphr [agreement; case=gen] : adjp* noun adjp* ;
	 * adjp : adj | adja hyphen adj ;
	 * noun [pos=subst,ger] ;
	 * adj [pos=adj,ppas,pact] ;
	 * adja [pos=adja] ;
	 * hyphen [form="-"] ;
	 * </pre>
	 */
	public static final Template searchTemplate = new AndTemplate(
		phrase(0, true, tester("agreement", Test.NOOP)),
		phrase(2, false, tester("agreement", Test.NOOP), tester("case", Test.EQ, "gen")));

	/**
	 * What #adjp stands for in a compound preposition: adj | adja hyphen adj.
	 */
	public static final Template adjp = adjectivalPhrase(0);

	public int quantifier;
	public boolean computeBaseForm;
	protected Tester tester;

	public void setQuantifier(int quantifier) {
		this.quantifier = quantifier;
	}

	public void setTester(Tester tester) {
		this.tester = tester;
	}

	public void setComputeBaseForm(boolean computeBaseForm) {
		this.computeBaseForm = computeBaseForm;
	}

	/**
	 * Applies the tests given to this template to a whole matched fragment, e.g. agreement.
	 */
	public boolean test(MatchedFragment fragment) {
		// With no tester, every fragment passes.
		return tester == null || tester.test(fragment);
	}

	/**
	 * Builds nphr or gnphr: adjp* noun adjp*. The given testers are merged and applied to the
	 * whole phrase.
	 */
	private static Template phrase(int quantifier, boolean computeBaseForm, Tester... testers) {
		Template phrase = new AndTemplate(quantifier, computeBaseForm, adjectivalPhrase(2),
			token(tester("pos", Test.EQ, "subst", "ger")), adjectivalPhrase(2));
		Tester all = new Tester();
		for (Tester t : testers)
			all.add(t);
		phrase.setTester(all);
		return phrase;
	}

	private static Template adjectivalPhrase(int quantifier) {
		// The quantifier applies to the choice as a whole, not to each alternative.
		return new OrTemplate(quantifier, token(tester("pos", Test.EQ, "adj", "ppas", "pact")),
			new AndTemplate(token(tester("pos", Test.EQ, "adja")), token(tester("form", Test.EQ, "-")),
				token(tester("pos", Test.EQ, "adj", "ppas", "pact"))));
	}

	private static Template token(Tester tester) {
		Template token = new SimpleTemplate();
		token.setTester(tester);
		return token;
	}

	/**
	 * A one-test Tester, its method looked up as Parser looks up a test's name.
	 */
	private static Tester tester(String name, int op, String... args) {
		Test test = new Test();
		test.op = op;
		// NOOP tests such as agreement are looked up for a whole matched element, and the others
		// for a single Token. This runs while the class initializes.
		test.method = new Parser("", null).getMethod(name, (op == Test.NOOP) ? MatchedElement.class : Token.class);
		if (args.length > 0)
			test.args = args;
		Tester tester = new Tester();
		tester.add(test);
		return tester;
	}
}
