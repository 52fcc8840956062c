/*
 * Represents a word sequence built from matched tokens and counts how often it occurred standalone
 * or inside a longer match. Equality compares only the surface forms, token by token. The hash is
 * the length, so equal forms always hash alike. The string methods join forms or lemmas with
 * spaces, but put no space after an "adja" token or a hyphen.
 */
package ixveria;

import java.util.LinkedList;
import java.util.ListIterator;

public class Form
{
	private LinkedList<MatchedToken> tokens;
	private int inner;
	private int standalone;
	
	public Form(LinkedList<MatchedToken> tokens)
	{
		this.tokens = tokens;
		standalone = 0;
		inner = 0;
	}
	
	/**
	 * This length-based hash stays consistent with equals, which rejects forms of different
	 * lengths.
	 */
	@Override
	public int hashCode()
	{
		if (tokens == null) return 0;
		else return tokens.size();
	}
	
	/*
	 * compares forms (only the word forms)
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj) return true;
		else if (obj == null) return false;
		else if (obj instanceof Form)
		{
			Form form = (Form) obj;
			if (form.length() != length()) return false;
			else
			{
				LinkedList<MatchedToken> list = form.getTokens();
				ListIterator<MatchedToken> otherIterator = list.listIterator();
				ListIterator<MatchedToken> thisIterator = tokens.listIterator();
				
				// Equal lengths let both iterators advance in step without either running out.
				while (otherIterator.hasNext())
				{
					Token otherToken = otherIterator.next().token;
					Token thisToken = thisIterator.next().token;
					if (otherToken.form.equals(thisToken.form))
					{
						continue;
					}
					else
					{
						return false;
					}
				}
				return true;
			}
		}
		else return false;
	}
	
	/**
	 * asInner true increments the inner count; false increments the standalone count.
	 */
	public void addOccurence(boolean asInner)
	{
		if (asInner)
		{
			inner ++;
		}
		else
		{
			standalone ++;
		}
	}
	
	public LinkedList<MatchedToken> getTokens()
	{
		return tokens;
	}
	
	/**
	 * Returns null when there are no tokens or the index is past the end.
	 */
	public MatchedToken getMatchedToken(int index) 
	{
		if (tokens != null && tokens.size() > index)
		{
			return tokens.get(index);
		}
		else
		{
			return null;
		}
	}
	
	public int length()
	{
		if (tokens == null) return 0;
		else return tokens.size();
	}
	
	public int innerOccurences()
	{
		return inner;
	}
	
	public int standaloneOccurences()
	{
		return standalone;
	}
	
	public int allOccurences()
	{
		return standalone + inner;
	}
	
	@Override	
	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		boolean appendSpace = false;
		for (MatchedToken mt: tokens)
		{
			Token t = mt.token;
			if (appendSpace) buffer.append(" "); 
			// The flag decides whether a space goes before the next token. For example, the forms
			// "well", "-", "known" print as "well -known", because the hyphen gets a space before
			// it but none after it.
			if (t.getPOS().equals("adja") || t.form.equals("-")) appendSpace = false;
			else appendSpace = true;

			buffer.append(t.form);
		}
		return buffer.toString();
	}
	
	public String getSimplifiedForm()
	{
		StringBuffer buffer = new StringBuffer();
		boolean appendSpace = false;
		for (MatchedToken mt: tokens)
		{
			Token t = mt.token;
			if (appendSpace) buffer.append(" "); 
			if (t.getPOS().equals("adja") || t.form.equals("-")) appendSpace = false;
			else appendSpace = true;

			buffer.append(t.lemma);
		}
		return buffer.toString();
		
	}
	
	public static String toString(LinkedList<Token> tokens)
	{
		StringBuffer buffer = new StringBuffer();
		boolean appendSpace = false;
		for (Token t: tokens)
		{
			if (appendSpace) buffer.append(" "); 
			if (t.getPOS().equals("adja") || t.form.equals("-")) appendSpace = false;
			else appendSpace = true;

			buffer.append(t.form);
		}
		return buffer.toString();
	}

	public String occurences()
	{
		// Formats the counts as [standalone,inner]; for example, 2 standalone and 1 inner give
		// "[2,1]".
		return "[" + standalone + "," + inner + "]";
	}
	
}
