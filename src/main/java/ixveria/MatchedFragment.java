/*
 * Builds a tree of matched tokens and nested fragments, keeping a running token count as elements
 * are added or removed at the end. The flattening methods walk the tree depth-first, so tokens
 * come out in order. Nested fragments are expanded recursively.
 */
package ixveria;

import java.util.LinkedList;

public class MatchedFragment implements MatchedElement
{
	private LinkedList<MatchedElement> matchedElements;
	/**
	 * Sum of the children's lengths; for example, one token plus a fragment of 2 tokens gives 3.
	 */
	private int len;
	public boolean computeBaseForm;
	
	public MatchedFragment(boolean computeBaseForm)
	{
		matchedElements = new LinkedList<MatchedElement>();
		len = 0;
		this.computeBaseForm = computeBaseForm;
	}
	
	public boolean computeBaseForm()
	{
		return computeBaseForm;
	}
	
	public int length()
	{
		return len;
	}
	
	public LinkedList<MatchedElement> getMatchedElements()
	{
		return matchedElements;
	}
	
	public void add(MatchedElement element)
	{
		matchedElements.add(element);
		len += element.length();
	}
	
	/**
	 * Undoes the last add. It throws NoSuchElementException when empty, as LinkedList.removeLast
	 * does.
	 */
	public void remove()
	{
		MatchedElement element = matchedElements.removeLast();
		len -= element.length();
	}
	
	public LinkedList<MatchedToken> getMatchedTokens()
	{
		LinkedList<MatchedToken> tokens = new LinkedList<MatchedToken>();
		
		for (MatchedElement e: matchedElements)
		{
			if (e instanceof MatchedToken)
			{
				tokens.add((MatchedToken) e);
			}
			else
			{
				MatchedFragment mf =  (MatchedFragment) e;
				LinkedList<MatchedToken> list = mf.getMatchedTokens();
				// A fragment flagged for base forms sets the flag on every token it contains. This
				// changes the contained MatchedToken objects themselves, so the flag persists
				// after this call.
				if (mf.computeBaseForm)
				{
					for (MatchedToken t: list) t.computeBaseForm = true;
				}
				tokens.addAll(list);
			}
		}
		
		return tokens;
	}
	
	public LinkedList<Token> getTokens()
	{
		LinkedList<Token> tokens = new LinkedList<Token>();
		
		for (MatchedElement e: matchedElements)
		{
			if (e instanceof MatchedToken)
			{
				tokens.add(((MatchedToken) e).token);
			}
			else
			{
				MatchedFragment mf =  (MatchedFragment) e;
				tokens.addAll(mf.getTokens());
			}
		}
		
		return tokens;
	}
	
	public String toString()
	{
		// Joins forms with single spaces, unlike Form.toString, which omits the space after "adja"
		// or a hyphen.
		String str = "";
		LinkedList<MatchedToken> tokens = getMatchedTokens();
		boolean appendSpace = false;
		for (MatchedToken t: tokens)
		{
			if (appendSpace) str += " ";
			else appendSpace = true;
			str += t.token.form;
		}
		return str;
	}
}
