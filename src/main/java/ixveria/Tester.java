/*
 * Passes a token or fragment only when every Test in its list passes, stopping at the first
 * failure. The list is created on the first add, so an empty Tester accepts everything and
 * hasAnythingToDo reports false.
 */
package ixveria;

import java.util.LinkedList;

public class Tester {

	private LinkedList<Test> testList = null;
	
	public void add (Test test) {
		if (testList == null)
			testList = new LinkedList<Test>();
		testList.add(test);
	}
	
	/**
	 * Copies the other tester's tests, so later adds to either tester leave the other's list
	 * unchanged.
	 */
	public void add (Tester tester) {
		if (tester.getTestList() == null)
			return;
		if (testList == null)
			testList = new LinkedList<Test>();
		testList.addAll(tester.getTestList());
	}
	
	public boolean test(Token token) {
		if (testList == null)
			return true;
		for (Test t: testList)
			if (!t.test(token))
				return false;
		return true;
	}
	
	public boolean test(MatchedFragment me) {
		if (testList == null)
			return true;
		for (Test t: testList)
			if (!t.test(me))
				return false;
		return true;
	}
	
	public LinkedList<Test> getTestList() {
		return testList;
	}
	
	public boolean hasAnythingToDo() {
		if (testList != null)
			return true;
		return false;
	}
	
	@Override
	public String toString() {
		// Two tests print as, e.g., "[pos=subst; case=nom]".
		String text = "[";
		boolean append = false;
		
		if (testList != null)
			for (Test t : testList) {
				if (append)
					text += "; ";
				else
					append = true;
				text += t.toString();
			}
		
		text += "]";
		return text;
	}
}
