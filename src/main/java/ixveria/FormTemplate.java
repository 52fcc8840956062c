/*
 * Template that accepts a token only when its surface form equals the given string exactly.
 */
package ixveria;

public class FormTemplate extends SimpleTemplate
{
	private String form;
	
	public FormTemplate(String form)
	{
		this.form = form;
	}

	@Override
	public boolean test(Token token)
	{
		return token.form.equals(form);
	}
}
