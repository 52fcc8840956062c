/*
 * A token holds a surface form, a lemma and a colon-separated tag string in ctag, split on first
 * use into the tag array and read by position. Equality and hashing use form, lemma and ctag, not
 * the cached split. A null ctag makes skip() true, which the matcher rejects, and all three fields
 * null makes stop() true.
 */
package ixveria;

public class Token {
	
	/**
	 * Every field is null, so both stop() and skip() are true for it.
	 */
	public static final Token nullToken = new Token();

	/**
	 * Part-of-speech values accepted by has_case_gender_number; any other value gives false.
	 */
	public static final String[] NUM_CASE_GEN = { "subst", "adj", "ger", "ppas", "pact", "num", "numcol", "depr", "ppron12", "ppron3" };

	public  String form;
	public  String lemma;
	public  String ctag;
	public  String[] tag;

	public Token() {
		this.form	= null;
		this.lemma	= null;
		this.ctag	= null;
		this.tag    = null;
	}

	/**
	 * The tag argument goes into ctag; the split array stays null until a getter needs it.
	 */
	public Token (String form, String lemma, String tag) {
		this.form	= form;
		this.lemma	= lemma;
		this.ctag	= tag;
		this.tag    = null;
	}

	@Override
	public int hashCode() {
		final int hash  = 7;
		int hashProd    = hash;

		// Multiplier-31 combination starting at 7, nulls counting as 0, over the same three fields
		// equals compares.
		hashProd = hashProd*31 + ( form  == null  ? 0 : form.hashCode()  );
		hashProd = hashProd*31 + ( lemma == null  ? 0 : lemma.hashCode() );
		hashProd = hashProd*31 + ( ctag  == null  ? 0 : ctag.hashCode()  );

		return hashProd;
	}

	@Override
	public boolean equals(Object aThat) {
		if ( this == aThat ) return true;
		if ( aThat  == null ) return false;

		if ( !(aThat instanceof Token) ) return false;

		Token that = (Token)aThat;
 
		if (  this.form  == null &&  that.form  != null ||
			  this.form  != null &&  that.form  == null ||
			  this.form  != null && ! that.form.equals(this.form))
			return false;

		if (  this.lemma == null &&  that.lemma  != null ||
			  this.lemma != null &&  that.lemma  == null ||
			  this.lemma != null && ! that.lemma.equals(this.lemma))
			return false;

		if (  this.ctag  == null &&  that.ctag  != null ||
			  this.ctag  != null &&  that.ctag  == null ||
			  this.ctag  != null && ! that.ctag .equals(this.ctag))
			return false;

		return true;
	}

	
	public static boolean has_case_gender_number(String pos) {
		for(String s : NUM_CASE_GEN)
			if (pos.equals(s))
				return true;
		return false;
	}
		
	public boolean has_case_gender_number() {
		String pos = this.getPOS();
		return has_case_gender_number(pos);
	}
	
	public boolean isNoun() {
		String pos = this.getPOS();
		if (pos.equals("subst") || pos.equals("ger") || pos.equals("depr"))
			return true;
		return false;
	}
		
	/**
	 * A null argument is not checked, so agrees(null, null, "sg") compares only the number.
	 */
	public boolean agrees(String gcase, String gender, String number) {
		if (gcase != null)
			if (!this.getCase().equals(gcase))
				return false;
		if (gender != null)
			if (!this.getGender().equals(gender))
				return false;
		if (number != null)
			if (!this.getNumber().equals(number))
				return false;
		return true;
	}
	
	/**
	 * For ctag "subst:sg:nom:m1", getPOS, getNumber, getCase and getGender give "subst", "sg",
	 * "nom" and "m1", while getDegree and getNeg return null for the missing fifth and sixth
	 * parts.
	 */
	public String getPOS() {
		if (ctag == null)
			return null;
		if (tag == null) {
			tag = ctag.split(":");
		}
		return tag[0];
	}

	public String getNumber() {
		if (ctag == null)
			return null;
		if (tag == null) {
			tag = ctag.split(":");
		}
		if (tag.length < 2)
			return null;
		return tag[1];
	}
	
	public String getCase() {
		if (ctag == null)
			return null;
		if (tag == null) {
			tag = ctag.split(":");
		}
		if (tag.length < 3)
			return null;
		return tag[2];
	}
	
	public String getGender() {
		if (ctag == null)
			return null;
		if (tag == null) {
			tag = ctag.split(":");
		}
		if (tag.length < 4)
			return null;
		return tag[3];
	}
	
	public String getDegree() {
		if (ctag == null)
			return null;
		if (tag == null) {
			tag = ctag.split(":");
		}
		if (tag.length < 5)
			return null;
		return tag[4];
	}
	
	public String getNeg() {
		if (ctag == null)
			return null;
		if (tag == null) {
			tag = ctag.split(":");
		}
		if (tag.length < 6)
			return null;
		return tag[5];
	}

	public boolean stop() {
		if (form == null && lemma == null && ctag == null)
			return true;
		return false;
	}
	
	public boolean skip() {
		if (ctag == null)
			return true;
		return false;
	}
	
	/**
	 * Clearing the cached split too means a ctag assigned later is split afresh, not read from the
	 * old parts.
	 */
	public void markAsSkipToken() {
		ctag = null;
		tag = null;		
	}
}
