package ixveria;

/**
 * A symbol as it stands in a rule's template, with its quantifier and $ mark.
 */
public class QSym {
	public String id;
	/**
	 * 0 is none, 1 is ?, 2 is *, 3 is +, as in Template.
	 */
	public int quantifier;
	public boolean computeBaseForm;

	public QSym(String id) {
		this.id = id;
	}
}
