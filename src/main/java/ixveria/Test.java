/*
 * Applies one check to a token or a matched fragment through a static Method invoked with one
 * argument. With op NOOP the method returns the Boolean verdict itself. Otherwise it returns a
 * String that testToken compares with args by equality or regular expression, negated for NEQ and
 * NMATCH. Any exception from invoking or casting is printed and counts as a failed test.
 */
package ixveria;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedList;

public class Test {

	public static final int NOOP = -1;
	public static final int EQ = 1;
	public static final int NEQ = 2;
	public static final int MATCH = 3;
	public static final int NMATCH = 4;
	
	public Method method;
	public int op;
	public String[] args;
	/**
	 * Argument array reused on every invoke, always holding exactly one value.
	 */
	private Object[] params;
	
	public Test() {
		op = NOOP;
		method = null;
		args = null;
		params = new Object[1];
	}
	
	public boolean test(Token token) {
		try {
			if (op == NOOP) {
				params[0] = token;
				return(Boolean) method.invoke(null, params);
			}
			else {
				return testToken(token, false);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public boolean test(MatchedElement me) {
		try {
			if (op == NOOP) {
				params[0] = me;
				return(Boolean) method.invoke(null, params);
			}
			else {
				if (me instanceof Token) {
					Token t = (Token)me;
					return testToken(t, false);
				}
				else {
					// Every token of the fragment must pass, a token with a null value passes, and
					// an empty fragment passes.
					MatchedFragment mf = (MatchedFragment)me;
					LinkedList<MatchedToken> tokens = mf.getMatchedTokens();
					for(MatchedToken t : tokens) {
						if (testToken(t.token, true)) {
							// do nothing
						}
						else {
							return false;
						}
					}
					return true;
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public boolean testToken(Token token, boolean defaultValue) 
			throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		params[0] = token;
		// A null value means the token has none, and defaultValue decides: false for a single
		// token, true inside a fragment.
		String value = (String) method.invoke(null, params);
		if (value == null)
			return defaultValue;
		switch(op) {
			case EQ:
				for(String s : args) {
					if (value.equals(s))
						return true;
				}
				return false;
			case NEQ:
				for(String s : args) {
					if (value.equals(s))
						return false;
				}
				return true;
			case MATCH:
				for(String s : args) {
					// String.matches needs the whole value to fit the pattern, not just part of
					// it.
					if (value.matches(s))
						return true;
				}
				return false;
			case NMATCH:
				for(String s : args) {
					if (value.matches(s))
						return false;
				}
				return true;
		}
		// An op outside the four compare codes fails.
		return false;
	}
	@Override
	public String toString() {
		// For example, method name pos with op EQ and args subst and adj gives "pos=subst,adj";
		// NOOP adds no operator.
		String text = "";
		boolean append = false;
		
		text += method.getName();
		switch(op) {
		case EQ:
			text += "=";
			break;
		case NEQ:
			text += "!=";
			break;
		case MATCH:
			text += "~";
			break;
		case NMATCH:
			text += "!~";
			break;
		}
		if (args != null) {
			for(String s : args) {
				if (append) {
					text += ",";
				}
				else {
					append = true;
				}
				text += s;
			}
		}
		return text;
	}
}
