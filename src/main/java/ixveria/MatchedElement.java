/*
 * Common type for matched tokens and fragments, giving a token count and a base-form flag.
 */
package ixveria;

public interface MatchedElement
{
	public boolean computeBaseForm();
	
	public int length();
}
