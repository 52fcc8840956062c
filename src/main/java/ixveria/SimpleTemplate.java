package ixveria;

/**
 * Matches one token that passes the template's tests.
 */
public class SimpleTemplate extends Template {

	/**
	 * With no tester set, every token matches.
	 */
	public boolean test(Token token) {
		return tester == null || tester.test(token);
	}
}
