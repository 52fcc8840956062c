/*
 * Compound template whose constructors pass the optional quantifier, base-form flag and element
 * templates unchanged to CompoundTemplate, adding no behaviour of their own.
 */
package ixveria;

public class OrTemplate extends CompoundTemplate
{
	public OrTemplate()
	{
		super();
	}
	
	public OrTemplate(boolean computeBaseForm)
	{
		super(computeBaseForm);
	}
	
	public OrTemplate(Template ... elements)
	{
		super(elements);
	}
	
	public OrTemplate(boolean computeBaseForm, Template ... elements)
	{
		super(computeBaseForm, elements);
	}
	
	public OrTemplate(int quantifier, Template ... elements)
	{
		super(quantifier, elements);
	}
	
	public OrTemplate(int quantifier, boolean computeBaseForm, Template ... elements)
	{
		super(quantifier, computeBaseForm, elements);
	}
}
