package ixveria;

/**
 * A sequence: its elements match one after another.
 */
public class AndTemplate extends CompoundTemplate {

	public AndTemplate(Template ... elements) {
		super(elements);
	}

	/**
	 * quantifier uses the codes listed in Template; computeBaseForm marks the sequence as the $
	 * part.
	 */
	public AndTemplate(int quantifier, boolean computeBaseForm, Template ... elements) {
		super(quantifier, computeBaseForm, elements);
	}
}
