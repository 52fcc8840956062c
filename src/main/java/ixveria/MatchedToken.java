/*
 * Leaf of a match holding one token, with a length of always 1; enclosing fragments may set its
 * public base-form flag.
 */
package ixveria;

public class MatchedToken implements MatchedElement
{
	public Token token;
	public boolean computeBaseForm;
	
	public MatchedToken(Token token, boolean computeBaseForm)
	{
		this.token = token;
		this.computeBaseForm = computeBaseForm;
	}
	
	public boolean computeBaseForm()
	{
		return computeBaseForm;
	}

	public int length()
	{
		return 1;
	}
}
