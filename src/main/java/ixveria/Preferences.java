/*
 * Holds every setting as a public field that Options and the main window read and write directly;
 * the initial values are what a new window starts with.
 */
package ixveria;

import java.util.HashSet;
import java.util.LinkedList;

/**
 * The settings that Options edits. The flags extract, compare, repaint, recalculateForms and
 * reloadContrastiveTerms tell, after Options' OK, what has to be done again.
 */
public class Preferences {
	//filters
	public LinkedList<String> stopWords;
	/**
	 * The stopWords as a set; getStopWords builds it on first use, while it is null.
	 */
	public HashSet<String> stopWordSet;
	public boolean checkStopWords = true;
	public boolean mergeSW;
	public LinkedList<String> compPreps;
	public Template compoundPrepositions;
	public boolean removeCompoundPreps = true;
	public boolean mergeCP;
	public LinkedList<CommonTerm> commonTerms;
	/**
	 * The simplified forms of commonTerms; getCommonTerms builds it on first use, while it is
	 * null.
	 */
	public HashSet<String> commonTermSet;
	public boolean removeCommonTerms = true;
	public boolean mergeCT;
	public boolean showSimplifiedForms = true;

	//grammar
	public boolean useCustomGrammar;
	public String grammarPath;
	/**
	 * Starts as the built-in grammar.
	 */
	public Template template = Template.searchTemplate;
	public boolean calculateBaseForms = true;
	public boolean collectAllForms;

	//search
	public boolean applyContrastiveRanking;
	public boolean applyContrastiveRankingForTopRankedTerms;
	public boolean applyContrastiveRankingForFrequentTerms;
	public boolean useCValues;
	/**
	 * 1 to 4 picks LL, TFITF, CSmw or TW. compare treats any value other than 1, 2 or 3 as TW, and
	 * the table names its column METHODS[value - 1].
	 */
	public int contrastiveRankingMethod = 1;
	public String contrastiveDataPath;
	public double mincvalue = 1;
	public int minfrq = 1;
	/**
	 * The weights of DR and DC in TW.
	 */
	public double alpha = 0.5;
	public double beta = 0.5;
	public boolean useNPMIMethod;
	public int NPMIMethod = 1;
	/**
	 * A percentage: NPMIfactor() divides it by 100, so 120 gives 1.2.
	 */
	public int NPMIfactor = 120;

	//fields to be saved
	public boolean saveCount;
	public boolean saveRank = true;
	public boolean saveSF = true;
	public boolean saveBF;
	public boolean saveCV = true;
	public boolean saveComp;
	public boolean saveLen;
	public boolean saveFreqs = true;
	public boolean saveFreqin = true;
	public boolean saveContext;
	public boolean saveAllForms;

	//what to do again
	public boolean extract;
	public boolean compare;
	public boolean repaint;
	public boolean recalculateForms;
	public boolean reloadContrastiveTerms;
}
