/*
 * Matches a sequence of tokens against a tree of templates, where each element is a single-token
 * test, an AND sequence or an OR choice, each with an optional ?, * or + quantifier. Callers set
 * tokens with setTokens or setMatchedTokens, then call find, match or lookingAt. Each of the three
 * builds a MatchedFragment through the recursive four-argument lookingAt and keeps it for
 * getMatchedFragment. The tokPtr field holds the scan position shared by successive find calls,
 * while match and lookingAt start their own pointer at the list start. Backtracking records
 * pointer indices, undoes the last add to the fragment and resets both pointers before the next
 * choice.
 */
package ixveria;

import java.util.LinkedList;

public class TermMatcher {
	private LinkedList<Token> tokens = null;
	private ListPointer<Token> tokPtr = null;
	private AndTemplate template;
	private MatchedFragment matched;
	
	/**
	 * Wraps any template that is not an AND in a one-element AND, so lookingAt can always walk
	 * template.elements in order.
	 */
	public TermMatcher(Template template) {
		if (template instanceof AndTemplate)
			this.template = (AndTemplate)template;
		else
			this.template = new AndTemplate(new Template[]{template});
	}
	
	public void setTokens(LinkedList<Token> tokens) {
		this.tokens = tokens;
		tokPtr = new ListPointer<Token>(tokens);
	}
	
	public void setMatchedTokens(LinkedList<MatchedToken> mtokens) {
		tokens = new LinkedList<Token>(); 
		for(MatchedToken mt : mtokens) {
			tokens.add(mt.token);
		}
		tokPtr = new ListPointer<Token>(tokens);
	}
	
	public void setTemplate(Template template) {
		if (template instanceof AndTemplate)
			this.template = (AndTemplate)template;
		else
			this.template = new AndTemplate(new Template[]{template});
		// Replaces the scan position with a fresh pointer over the current tokens, as setTokens
		// does.
		tokPtr = new ListPointer<Token>(tokens);
	}
	
	/**
	 * Scans forward for the next span that fits the template and leaves it in
	 * getMatchedFragment(), or null on failure. A match that consumes no tokens is not returned;
	 * the scan moves on by one.
	 */
	public boolean find() {
		// Scanning resumes where the previous successful find left tokPtr; at or past the list end
		// there is nothing left to try.
		int index = tokPtr.nextIndex();
		boolean done = false;
		
		if (index >= tokPtr.size()) {
			matched = null;
			return false;
		}
		
		while(!done) {
			ListPointer<Template> tempPtr = new ListPointer<Template>(template.elements);
			// This local shadows the field, which is set only when a non-empty match is accepted,
			// so a failed attempt leaves no partial fragment in it.
			MatchedFragment matched = new MatchedFragment(template.computeBaseForm);
			if (lookingAt(matched, template, tempPtr, tokPtr)) {
				// The pointer moves just past the match, so the next call starts after it: index 1
				// with a two-token match gives newIndex 3. A zero-length match gives index + 1, so
				// the scan cannot stall.
				int newIndex = index + matched.length();
				if (newIndex == index)
					newIndex++;
				if (newIndex <= tokPtr.size()) {
					tokPtr.reset(newIndex);
					// An empty match, possible when every element is ? or *, is not reported; the
					// loop retries one token on, and returns false once that index reaches the
					// size, e.g. index 4 of 5 tokens gives 5.
					if (matched.length() == 0) {
						index = tokPtr.nextIndex();
						if (index >= tokPtr.size()) {
							this.matched = null;
							return false;
						}
					}
					else {
						this.matched = matched;
						return true;
					}
				}
				else {
					this.matched = null;
					return false;
				}
			}
			else {
				// No match starts here, so the start moves one token right and tokPtr is reset
				// there, since lookingAt may have advanced it.
				index++;
				if (index >= tokPtr.size())
					done = true;
				else
					tokPtr.reset(index);
			}
		}
		
		this.matched = null;
		return false;
	}
	
	/**
	 * True only when the match starts at the first token and covers every token; trailing
	 * unmatched tokens give false, though the field still keeps the fragment.
	 */
	public boolean match() {
		ListPointer<Token> tokPtr = new ListPointer<Token>(tokens);
		ListPointer<Template> tempPtr = new ListPointer<Template>(template.elements);
		matched = new MatchedFragment(template.computeBaseForm);
		if (lookingAt(matched, template, tempPtr, tokPtr)) {
			if (matched.length() == tokPtr.size())
				return true;
			else
				return false;
		}
		else {
			return false;
		}
	}
		
	public boolean lookingAt() {
		ListPointer<Token> tokPtr = new ListPointer<Token>(tokens);
		ListPointer<Template> tempPtr = new ListPointer<Template>(template.elements);
		matched = new MatchedFragment(template.computeBaseForm);
		return lookingAt(matched, template, tempPtr, tokPtr);
	}
	
	/**
	 * Takes the next element, matches it, then calls itself for the rest, so the rest of the
	 * sequence acts as the continuation and its failure sends control back to try another choice
	 * here. On false, a branch may leave either pointer moved, so callers reset them.
	 */
	public boolean lookingAt(MatchedFragment matched, Template template, 
			ListPointer<Template> tempPtr, ListPointer<Token> tokPtr) {

		if (!tempPtr.hasNext())
			return true;

		Template temp = tempPtr.next();
		
		// quantifier: 0 = none, 1 = ?, 2 = *, 3 = +
		if (temp.quantifier == 0) {
			if (temp instanceof SimpleTemplate) {
				SimpleTemplate st = (SimpleTemplate)temp;
	
				Token t = tokPtr.next();

				// A null token ends the match, and a token whose ctag is null (see Token.skip)
				// never matches.
				if ((t == null) || t.skip() || !st.test(t))
					return false;
				
				MatchedToken mt = new MatchedToken(t, st.computeBaseForm);
				matched.add(mt);
				
				if (lookingAt(matched, template, tempPtr, tokPtr)) {
					// The enclosing template's own test runs only after the rest of the sequence
					// matched, so it sees the complete fragment, and it is tested again at each
					// level on the way back up.
					if (template.test(matched))
						return true;
				}
				
				matched.remove();
				return false;
			}
			else if (temp instanceof OrTemplate) {
				OrTemplate ot = (OrTemplate)temp;
				// Points past this OR element; the continuation moves tempPtr beyond it, so this
				// is where each alternative resumes.
				int tempIndex = tempPtr.nextIndex();
				
				// Each alternative is tried as a one-element AND so it goes through the same
				// recursion. Both positions are restored before the next alternative is tried.
				for(Template e : ot.elements) {
					AndTemplate at = new AndTemplate(new Template[]{e});
					ListPointer<Template> atPtr = new ListPointer<Template>(at.elements);
					MatchedFragment mf = new MatchedFragment(temp.computeBaseForm || e.computeBaseForm);
					int tokIndex = tokPtr.nextIndex();
					
					if (lookingAt(mf, at, atPtr, tokPtr)) {
						matched.add(mf);
						if (lookingAt(matched, template, tempPtr, tokPtr)) {
							if (template.test(matched))
								return true;
						}
						matched.remove();
						tempPtr.reset(tempIndex);
						tokPtr.reset(tokIndex);
					}
					else {
						tokPtr.reset(tokIndex);
					}
				}
				
				return false;
			}
			else {
				// A nested AND fills its own fragment through its own element pointer, and that
				// fragment is added as one element of the outer one.
				AndTemplate at = (AndTemplate)temp;
				ListPointer<Template> atPtr = new ListPointer<Template>(at.elements);
				MatchedFragment mf = new MatchedFragment(temp.computeBaseForm);
				
				if (lookingAt(mf, at, atPtr, tokPtr)) {
					matched.add(mf);
					if (lookingAt(matched, template, tempPtr, tokPtr)) {
						if (template.test(matched))
							return true;
					}
					matched.remove();
				}
				return false;
			}
		}
		else if (temp.quantifier == 1) {
			// ? is greedy: the element is consumed first and skipped only when that leads to no
			// full match.
			if (temp instanceof SimpleTemplate) {
				SimpleTemplate st = (SimpleTemplate)temp;
				
				int tempIndex = tempPtr.nextIndex();
				int tokIndex = tokPtr.nextIndex();
				
				Token t = tokPtr.next();
				if ((t == null) || t.skip() || !st.test(t)) {
					tokPtr.reset(tokIndex);
					return lookingAt(matched, template, tempPtr, tokPtr); 
				}
				
				MatchedToken mt = new MatchedToken(t, st.computeBaseForm);
				matched.add(mt);
				
				if (lookingAt(matched, template, tempPtr, tokPtr)) {
					if (template.test(matched))
						return true;
				}
				
				matched.remove();
				
				// Retries the rest of the sequence with tempPtr past this element and tokPtr
				// before the consumed token, so the optional element is left out.
				tempPtr.reset(tempIndex);
				tokPtr.reset(tokIndex);
				
				return lookingAt(matched, template, tempPtr, tokPtr);
			}
			else if (temp instanceof OrTemplate) {
				OrTemplate ot = (OrTemplate)temp;
				
				// Alternatives are tried in order; once one matches a span but the rest of the
				// sequence then fails, the remaining alternatives are not tried and the element is
				// skipped.
				for(Template e : ot.elements) {
					AndTemplate at = new AndTemplate(new Template[]{e});
					ListPointer<Template> atPtr = new ListPointer<Template>(at.elements);
					MatchedFragment mf = new MatchedFragment(temp.computeBaseForm || e.computeBaseForm);
					
					int tempIndex = tempPtr.nextIndex();
					int tokIndex = tokPtr.nextIndex();
					
					if (lookingAt(mf, at, atPtr, tokPtr)) {
						matched.add(mf);
						if (lookingAt(matched, template, tempPtr, tokPtr)) {
							if (template.test(matched))
								return true;
						}
						matched.remove();
						
						tempPtr.reset(tempIndex);
						tokPtr.reset(tokIndex);
						return lookingAt(matched, template, tempPtr, tokPtr);
					}
					else {
						tokPtr.reset(tokIndex);
					}
				}
				
				return lookingAt(matched, template, tempPtr, tokPtr);
			}
			else {
				AndTemplate at = (AndTemplate)temp;
				ListPointer<Template> atPtr = new ListPointer<Template>(at.elements);
				MatchedFragment mf = new MatchedFragment(temp.computeBaseForm);
				
				int tempIndex = tempPtr.nextIndex();
				int tokIndex = tokPtr.nextIndex();
				
				if (lookingAt(mf, at, atPtr, tokPtr)) {
					matched.add(mf);
					if (lookingAt(matched, template, tempPtr, tokPtr)) {
						if (template.test(matched))
							return true;
					}
					matched.remove();
					
					tempPtr.reset(tempIndex);
					tokPtr.reset(tokIndex);
					return lookingAt(matched, template, tempPtr, tokPtr);
				}
				else {
					tokPtr.reset(tokIndex);
					return lookingAt(matched, template, tempPtr, tokPtr);
				}
			}
		}
		else if (temp.quantifier == 2) {
			if (temp instanceof SimpleTemplate) {
				SimpleTemplate st = (SimpleTemplate)temp;
				
				int tempIndex = tempPtr.nextIndex();
				int tokIndex = tokPtr.nextIndex();
				
				Token t = tokPtr.next();
				if ((t == null) || t.skip() || !st.test(t)) {
					tokPtr.reset(tokIndex);
					return lookingAt(matched, template, tempPtr, tokPtr); // quickly skip *
				}
				
				MatchedToken mt = new MatchedToken(t, st.computeBaseForm);
				// Stepping tempPtr back onto the same element makes the recursive call try it on
				// the following token, one recursion level per repetition; three matching tokens
				// give three nested calls before the next element is reached.
				tempPtr.previous();
				matched.add(mt);
				
				if (lookingAt(matched, template, tempPtr, tokPtr)) {
					if (template.test(matched))
						return true;
				}
				
				matched.remove();
				
				// On failure this level ends the run before its own token, so the longest run that
				// lets the rest match wins.
				tempPtr.reset(tempIndex);
				tokPtr.reset(tokIndex);
				return lookingAt(matched, template, tempPtr, tokPtr); // quickly skip *
			}
			else if (temp instanceof OrTemplate) {
				OrTemplate ot = (OrTemplate)temp;
				int tempIndex = tempPtr.nextIndex();
				int tokIndex = tokPtr.nextIndex();
				
				for(Template e : ot.elements) {
					AndTemplate at = new AndTemplate(new Template[]{e});
					ListPointer<Template> atPtr = new ListPointer<Template>(at.elements);
					MatchedFragment mf = new MatchedFragment(temp.computeBaseForm || e.computeBaseForm);
					
					if (lookingAt(mf, at, atPtr, tokPtr)) {
						tempPtr.previous();
						matched.add(mf);
						if (lookingAt(matched, template, tempPtr, tokPtr)) {
							if (template.test(matched))
								return true;
						}
						matched.remove();
						tempPtr.reset(tempIndex);
						tokPtr.reset(tokIndex);
					}
					else {
						tokPtr.reset(tokIndex);
					}
				}
				
				return lookingAt(matched, template, tempPtr, tokPtr); // quickly skip *
			}
			else {
				AndTemplate at = (AndTemplate)temp;
				ListPointer<Template> atPtr = new ListPointer<Template>(at.elements);
				MatchedFragment mf = new MatchedFragment(temp.computeBaseForm);
				
				int tempIndex = tempPtr.nextIndex();
				int tokIndex = tokPtr.nextIndex();
				
				if (lookingAt(mf, at, atPtr, tokPtr)) {
					tempPtr.previous();
					matched.add(mf);
					if (lookingAt(matched, template, tempPtr, tokPtr)) {
						if (template.test(matched))
							return true;
					}
					matched.remove();
					
					tempPtr.reset(tempIndex);
					tokPtr.reset(tokIndex);
					return lookingAt(matched, template, tempPtr, tokPtr); // quickly skip *
				}
				else {
					tokPtr.reset(tokIndex);
					return lookingAt(matched, template, tempPtr, tokPtr); // quickly skip *
				}
			}
		}
		else {
			// + needs at least one match, so a missing first token fails instead of skipping.
			if (temp instanceof SimpleTemplate) {
				SimpleTemplate st = (SimpleTemplate)temp;
				
				int tempIndex = tempPtr.nextIndex();
				int tokIndex = tokPtr.nextIndex();

				Token t = tokPtr.next();
				if ((t == null) || t.skip() || !st.test(t)) {
					return false;
				}

				// after the first match, further repetitions are handled as *
				MatchedToken mt = new MatchedToken(t, st.computeBaseForm);
				// The quantifier lives on the shared template object, so it is set back to 3 on
				// every path out; left at 2, the element would accept zero occurrences in later
				// matches.
				temp.quantifier = 2;
				tempPtr.previous();
				matched.add(mt);
				
				if (lookingAt(matched, template, tempPtr, tokPtr)) {
					temp.quantifier = 3;
					if (template.test(matched)) {
						return true;
					}
				}
				
				temp.quantifier = 3;
				
				matched.remove();
				tempPtr.reset(tempIndex);
				tokPtr.reset(tokIndex);
				
				return false;
			}
			else if (temp instanceof OrTemplate) {
				OrTemplate ot = (OrTemplate)temp;
				int tempIndex = tempPtr.nextIndex();
				int tokIndex = tokPtr.nextIndex();
				
				for(Template e : ot.elements) {
					AndTemplate at = new AndTemplate(new Template[]{e});
					ListPointer<Template> atPtr = new ListPointer<Template>(at.elements);
					MatchedFragment mf = new MatchedFragment(temp.computeBaseForm || e.computeBaseForm);
					
					if (lookingAt(mf, at, atPtr, tokPtr)) {
						temp.quantifier = 2;
						tempPtr.previous();
						matched.add(mf);
						if (lookingAt(matched, template, tempPtr, tokPtr)) {
							temp.quantifier = 3;
							if (template.test(matched)) {
								return true;
							}
						}
						temp.quantifier = 3;
						matched.remove();
						tempPtr.reset(tempIndex);
						tokPtr.reset(tokIndex);
					}
					else {
						tokPtr.reset(tokIndex);
					}
				}
				
				return false;
			}
			else {
				AndTemplate at = (AndTemplate)temp;
				ListPointer<Template> atPtr = new ListPointer<Template>(at.elements);
				MatchedFragment mf = new MatchedFragment(temp.computeBaseForm);
				
				int tempIndex = tempPtr.nextIndex();
				int tokIndex = tokPtr.nextIndex();
				
				if (lookingAt(mf, at, atPtr, tokPtr)) {
					temp.quantifier = 2;
					tempPtr.previous();
					matched.add(mf);
					if (lookingAt(matched, template, tempPtr, tokPtr)) {
						temp.quantifier = 3;
						if (template.test(matched)) {
							return true;
						}
					}
					
					temp.quantifier = 3;
					matched.remove();
					
					tempPtr.reset(tempIndex);
					tokPtr.reset(tokIndex);
					return false;
				}
				else {
					return false;
				}
			}
		}
	}
	/**
	 * Holds the fragment of the last find, match or lookingAt call; after a failed find it is
	 * null.
	 */
	public MatchedFragment getMatchedFragment() {
		return matched;
	}
}
