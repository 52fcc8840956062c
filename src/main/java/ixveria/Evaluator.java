/*
 * Static helpers that read token attributes and check grammatical agreement across a matched
 * element.
 */
package ixveria;

import java.util.LinkedList;

public class Evaluator
{
	/**
	 * A single token always agrees. A fragment is flattened into its tokens, and among those with
	 * case, gender and number, the first value seen for each feature is kept. Every later token
	 * must agree with the values kept so far, or the result is false.
	 */
	public static boolean agreement_(MatchedElement me)
	{
		if (me instanceof MatchedToken)
		{
			return true;
		}
		else
		{
			MatchedFragment mf = (MatchedFragment) me;
			LinkedList<MatchedToken> tokens = mf.getMatchedTokens();
			String gcase = null;
			String number = null;
			String gender = null;
			for (MatchedToken mt: tokens)
			{
				Token t = mt.token;
				if (t.has_case_gender_number())
				{
					if (t.agrees(gcase, gender, number))
					{
						// Only unset features are filled, so the first token's values stay the
						// reference for later tokens.
						if (gcase == null)
						{
							gcase = t.getCase();
						}
						if (gender == null)
						{
							gender = t.getGender();
						}
						if (number == null)
						{
							number = t.getNumber();
						}
					}
					else
					{
						return false;
					}
				}
			}
			return true;
		}
	}
	
	public static String form_(Token token)
	{
		return token.form;
	}
	
	public static String lemma_(Token token)
	{
		return token.lemma;
	}
	
	public static String tag_(Token token)
	{
		return token.ctag;
	}
	
	public static String pos_(Token token)
	{
		return token.getPOS();
	}
	
	public static String number_(Token token)
	{
		return token.getNumber();
	}
	
	public static String case_(Token token)
	{
		return token.getCase();
	}
	
	public static String gender_(Token token)
	{
		return token.getGender();
	}
}
