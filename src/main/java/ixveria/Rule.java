package ixveria;

/**
 * A grammar rule: a symbol and the template it stands for (null for a symbol with tests only).
 */
public class Rule {
	public String id;
	/**
	 * Sequence or alternatives as in QList; null for a test-only symbol.
	 */
	public QList subst;

	public Rule() {
	}

	public Rule(String id) {
		this.id = id;
	}
}
