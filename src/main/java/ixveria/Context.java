/*
 * Holds a left and right context string and matches other context pairs against it.
 */
package ixveria;

public class Context {
	public String leftContext;
	public String rightContext;
	
	public Context(String leftContext, String rightContext) {
		this.leftContext = leftContext;
		this.rightContext = rightContext;
	}
	
	/**
	 * A null argument matches any stored side, otherwise equals must hold; for a stored pair
	 * ("a","b"), subsumes(null, "b") is true.
	 */
	public boolean subsumes(String leftContext, String rightContext) {
		boolean left = (leftContext == null) || leftContext.equals(this.leftContext);
		boolean right = (rightContext == null) || rightContext.equals(this.rightContext);
		if (left && right) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean subsumes(Context context) {
		return subsumes(context.leftContext, context.rightContext);
	}
}
