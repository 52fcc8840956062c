package ixveria;

import java.util.LinkedList;

/**
 * A term candidate: its key is its lemmas joined by spaces, its length the number of words.
 * freq_s counts its occurrences as a whole phrase, freq_in those nested in a longer one.
 */
public class Term {
	public String key;
	public int len;
	public int freq_s;
	public int freq_in;
	public double cvalue;
	public double comparison;
	public String baseForm;
	private String simplifiedForm;
	private LinkedList<Context> contexts = new LinkedList<Context>();
	private LinkedList<Form> forms = new LinkedList<Form>();
	private LinkedList<DocFreq> docFreqs = new LinkedList<DocFreq>();

	public Term(String key, int len) {
		this.key = key;
		this.len = len;
	}

	/**
	 * Keeps a context a nested occurrence was seen in, unless a kept one already subsumes it. A
	 * standalone occurrence (no context on either side) adds none.
	 */
	public void addContext(String leftContext, String rightContext) {
		if (leftContext == null && rightContext == null)
			return;
		// A subsumed context is not kept, so calc divides by the number of distinct contexts.
		for (Context c : contexts)
			if (c.subsumes(leftContext, rightContext))
				return;
		contexts.add(new Context(leftContext, rightContext));
	}

	/**
	 * Counts an occurrence. Without collectAll, a form not seen before is kept only if it is the
	 * first form or could give the base form; the others are counted in the frequencies alone.
	 */
	public void addForm(Form form, int docNumber, boolean inner, boolean collectAll) {
		if (inner)
			freq_in++;
		else
			freq_s++;
		// occurrences come in document order, so only the last entry can be this document's
		if (docFreqs.isEmpty() || docFreqs.getLast().docID != docNumber)
			docFreqs.add(new DocFreq(docNumber));
		docFreqs.getLast().freq++;

		// Found through Form.equals; a repeated form adds to the kept entry, not to the form
		// passed in.
		int index = forms.indexOf(form);
		if (index >= 0) {
			forms.get(index).addOccurence(inner);
		}
		else if (collectAll || forms.isEmpty() || isBaseFormCandidate(form)) {
			// The first kept form fixes the simplified form for good.
			if (forms.isEmpty())
				simplifiedForm = form.getSimplifiedForm();
			form.addOccurence(inner);
			forms.add(form);
		}
	}

	/**
	 * C-value = l * f for a term never seen nested, l * (f - freq_in / c) for a nested one, where
	 * f = freq_s + freq_in and c is the number of distinct contexts it was nested in. The length
	 * factor l is log2(len); a one-word term gets 1, as log2(len + 1) would give it, so that it is
	 * ranked too.
	 */
	public void calc() {
		double l = (len > 1) ? Math.log(len) / Math.log(2) : 1;
		// log2(3) ≈ 1.585 and log2(4) = 2. With len 2, freq_s 3, freq_in 4 and 2 contexts: l = 1,
		// f = 7, C-value = 7 - 4/2 = 5.
		if (freq_in == 0)
			cvalue = l * frequency();
		else
			cvalue = l * (frequency() - (double) freq_in / contexts.size());
	}

	/**
	 * The word forms of the most frequent form whose $-marked tokens are all nominative (and
	 * singular, where the tag gives a number); without one, the most frequent form with its marked
	 * tokens replaced by their lemmas.
	 */
	public void calcBaseForm() {
		Form best = null;
		Form most = null;
		for (Form form : forms) {
			// Strict >, so on a tie the earlier form stays.
			if (most == null || form.allOccurences() > most.allOccurences())
				most = form;
			if (isBaseFormCandidate(form) && (best == null || form.allOccurences() > best.allOccurences()))
				best = form;
		}
		if (best != null) {
			baseForm = best.toString();
		}
		else {
			LinkedList<Token> tokens = new LinkedList<Token>();
			// most is set whenever a form was added, since addForm always keeps the first form.
			for (MatchedToken mt : most.getTokens()) {
				Token t = mt.token;
				// A marked token becomes its lemma as both form and lemma, and keeps its tag.
				tokens.add(mt.computeBaseForm ? new Token(t.lemma, t.lemma, t.ctag) : t);
			}
			baseForm = Form.toString(tokens);
		}
	}

	private static boolean isBaseFormCandidate(Form form) {
		for (MatchedToken mt : form.getTokens()) {
			if (mt.computeBaseForm) {
				String gcase = mt.token.getCase();
				String number = mt.token.getNumber();
				// && binds before ||. A missing case or number does not rule a form out.
				if (gcase != null && !gcase.equals("nom") || number != null && !number.equals("sg"))
					return false;
			}
		}
		// A form with no marked token is always a candidate.
		return true;
	}

	public LinkedList<Form> getForms() {
		return forms;
	}

	public String getSimplifiedForm() {
		return simplifiedForm;
	}

	/**
	 * The base form when it is calculated, else the simplified form.
	 */
	public String getName() {
		return (baseForm != null) ? baseForm : simplifiedForm;
	}

	public int frequency() {
		return freq_s + freq_in;
	}

	public int contexts() {
		return contexts.size();
	}

	public LinkedList<DocFreq> getDocFreqs() {
		return docFreqs;
	}
}
