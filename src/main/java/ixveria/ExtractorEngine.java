/*
 * Runs as a background thread that extracts candidate terms from tagged corpus files and passes
 * counts and terms back to the controller. run first walks the selected files and directories and
 * detects each file's format: form#lemma#ctag# text, XCES or TEI XML. It streams tokens through
 * the matching reader, groups them into sentences and stores each fragment the search template
 * finds in maxTerms. With the NPMI option on, lemma and adjacent lemma-pair counts are gathered in
 * the same pass and then turned into NPMI scores. collectTerms then records fragments and their
 * sub-spans as Term entries keyed by lemma string, splitting fragments either exhaustively or at
 * the lowest-scoring pairs, and calculate finishes each term; cancel is polled by the file, token
 * and term loops.
 */
package ixveria;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * As a Thread it runs its work once through start(), which calls run; the fields below are per-run
 * working state that run resets before reading any file.
 */
public class ExtractorEngine extends Thread{
	/**
	 * Format codes returned by checkFormat and kept in format; UNKNOWN_FORMAT makes processFile
	 * report the file without reading it.
	 */
	public static final int UNKNOWN_FORMAT = -1;
	public static final int TEXT_FORMAT = 0;
	public static final int XCES_FORMAT = 1;
	public static final int TEI_FORMAT = 2;
	
	/**
	 * Splits a text-format line into form, lemma and ctag; the groups are greedy, so extra '#'
	 * characters end up in the first group: a#b#c#d# gives a#b, c and d.
	 */
	private static final Pattern patt = Pattern.compile("(.*)#(.*)#(.*)#");
	private IxveRia controller;
	/**
	 * Orders bigrams by their value in bigrams; it is created only when NPMI is on at
	 * construction, otherwise it stays null.
	 */
	private BigramComp bigramComparator;
	private File[] selectedFiles;
	private Set<String> stopWords;
	/**
	 * Lemma keys found here are never stored as terms by collectTermCandidate; null turns the
	 * filter off.
	 */
	private Set<String> commonTerms;
	/**
	 * Template for compound prepositions whose tokens are marked as skip tokens before the search;
	 * null turns this off.
	 */
	private Template compPreps;

	private File currentFile;
	/**
	 * Readers for the current file; only the pair matching format is opened, and closeFile closes
	 * it before the next file reuses the fields.
	 */
	private BufferedReader textReader;
	private XMLEventReader xmlReader;
	private FileInputStream xmlStream;
	
	/**
	 * Finds template fragments in each sentence; built fresh in each run from the controller's
	 * search template.
	 */
	private TermMatcher matcher;
	private TermMatcher compprepMatcher;
	/**
	 * Every fragment the template finds, in reading order; collectTerms walks it after all files
	 * are read.
	 */
	private LinkedList<MatchedFragment> maxTerms;
	/**
	 * Document number for the maxTerms entry at the same index; collectTerms takes them off the
	 * front in step, so search has to fill both lists together.
	 */
	private LinkedList<Integer> docID;
	/**
	 * Lemma key, as built by collectTermCandidate, mapped to its Term; turned into the terms array
	 * at the end of run.
	 */
	private HashMap<String,Term> termMap;
	/**
	 * Count of each lemma over all non-stop tokens; filled only with NPMI on.
	 */
	private HashMap<String,Integer> unigrams;
	/**
	 * Holds Float counts of adjacent lemma pairs during reading; calcNPMI overwrites each with its
	 * NPMI score, so BigramComp sees scores only after that step.
	 */
	private HashMap<Bigram,Float> bigrams;
	/**
	 * Last non-stop token counted, the left side of the next pair; cleared at each file start and
	 * at the document or sentence marks each reader recognises.
	 */
	private Token previous;
	/**
	 * Result of a completed run; null while running and after a cancel.
	 */
	private Term[] terms;
	
	private int format;
	/**
	 * ntok counts non-stop tokens, nbigrams the counted pairs, nsent the sentences passed to
	 * search; ntok and nbigrams are the NPMI denominators.
	 */
	private int ntok;
	private int nbigrams;
	private int nsent;
	/**
	 * Current document number, updated through controller.changeDocID and stored next to each
	 * fragment when document IDs are on.
	 */
	private int docNumber;
	/**
	 * Written by cancel from another thread and polled by the loops here; volatile makes that
	 * write visible to this thread.
	 */
	private volatile boolean cancelled;
	
	/**
	 * File selection, stop words, compound prepositions and common terms are read once here, so
	 * later changes in the controller do not reach this engine; the NPMI setting is read again in
	 * run.
	 */
	public ExtractorEngine(IxveRia controller){
		this.controller = controller;
		selectedFiles = controller.getSelectedFiles();
		stopWords = controller.getStopWords();
		compPreps = controller.getCompoundPrepositions();
		commonTerms = controller.getCommonTerms();
		if (controller.useNPMIMethod()){
			bigramComparator = new BigramComp();
		} else {
			bigramComparator = null;
		}
	}
	
	/**
	 * The order of steps matters: calcNPMI has to follow reading and precede collectTerms, because
	 * the bigram comparator sorts by the scores it writes. The controller gets showResults in both
	 * outcomes, with zero terms after a cancel.
	 */
	public void run(){
		int nterms = 0;
		cancelled = false;
		nbigrams = 0;
		nsent = 0;
		ntok = 0;
		docNumber = 0;
		previous = null;
		matcher = new TermMatcher(controller.getSearchTemplate());
		if (compPreps != null){
			compprepMatcher = new TermMatcher(controller.getCompoundPrepositions());
		} else {
			compprepMatcher = null;
		}
		maxTerms = new LinkedList<MatchedFragment>();
		// docID exists only when document IDs are on; search and collectTerms test the same flag
		// before touching it.
		if (controller.useDocID()){
			docID = new LinkedList<Integer>();
		}
		if (controller.useNPMIMethod()){
			unigrams = new HashMap<String,Integer>(100000);
			bigrams = new HashMap<Bigram,Float>(400000);
		} else {
			unigrams = null;
			bigrams = null;
		}
		terms = null;
		
		controller.changeProgress(0);
		processFiles();
		// On cancel all intermediate data is dropped and terms stays null, so getTerms returns
		// null.
		if (cancelled){
			maxTerms = null;
			termMap = null;
			unigrams = null;
			bigrams = null;
			terms = null;
			nterms = 0;
		} else{
			if (controller.useNPMIMethod()){
				calcNPMI();
			}
			controller.changeProgress(1);
			collectTerms();

			// The large working structures are released before the array is built and calc runs,
			// leaving only the terms; System.gc only requests a collection.
			maxTerms = null;
			docID = null;
			unigrams = null;
			bigrams = null;
			System.gc();
			terms = termMap.values().toArray(new Term[0]);
			nterms = terms.length;
			termMap = null;
			calculate();
		}
		controller.showResults(nsent,ntok,nterms);
	}
	
	/**
	 * Walks maxTerms once. Each fragment is first stored whole with no context; fragments of two
	 * or more tokens are then split, either by collect, which takes every contiguous sub-span, or
	 * by the NPMI strategy chosen by controller.NPMIMethod(). Method values other than 1 to 3 keep
	 * only the whole fragment. Progress is reported every 1000 fragments as the share done.
	 */
	public void collectTerms(){
		int count = 0;
		int sinceReport = 0;
		int reportsSinceGC = 0;
		int len = maxTerms.size();
		termMap = new HashMap<String,Term>();
		
		
		report(0,0f);
		for(MatchedFragment mf:maxTerms){
			if (cancelled) break;
			LinkedList<MatchedToken> tokens = mf.getMatchedTokens();
			int s = tokens.size();
			
			if (controller.useDocID()){
				// Keeps docNumber in step with the fragment at the same index, since
				// collectTermCandidate stores it with the form.
				docNumber = docID.removeFirst();
			}
			collectTermCandidate(tokens,null,null);
			if (s > 1){
				LinkedList<Token> source = mf.getTokens();
				// Token positions 0..s-1 of the fragment; every sub-range examined later lies
				// inside it.
				Range r = new Range(0,s-1);
				if (controller.useNPMIMethod()){
					// bgs[k] pairs tokens k and k+1 and carries split point k+1, because the array
					// index is read before ++i runs: for tokens A B C, bgs[0] is (A,B) with split
					// 1 and bgs[1] is (B,C) with split 2. Split d means the left part ends at d-1
					// and the right part starts at d.
					Bigram[] bgs = new Bigram[s-1];
					Token t1 = null;
					int i = 0;
					for(MatchedToken mt:tokens){
						Token t2 = mt.token;
						if (t1 != null){
							bgs[i] = new Bigram(t1.lemma,t2.lemma,++i);
						}
						t1 = t2; 
					}
					
					// Ascending by NPMI score, so the pair with the weakest association comes
					// first as a split point.
					if (bgs.length > 1){
						Arrays.sort(bgs,bigramComparator);
					}

					switch(controller.NPMIMethod()){
						case 1:
							collect_NPMI1(tokens,source,bgs,r);
							break;
						case 2:
							collect_NPMI2(tokens,source,bgs,r);
							break;
						case 3:
							collect_NPMI3(tokens,source,bgs,r);
							break;
					}
				} else {
					LinkedList<Range> ranges = new LinkedList<Range>();
					collect(tokens,source,r,ranges);
				}
			}
			count++;
			sinceReport++;

			// GC is requested once per 25000 reports, that is every 25 million fragments.
			if (sinceReport >= 1000){
				sinceReport = 0;
				reportsSinceGC++;				
				if (reportsSinceGC >= 25000){
					reportsSinceGC = 0;
					System.gc();
				}

				report(termMap.size(),(float)count/len);
			}
		}
		report(termMap.size(),1f);
	}
	
	/**
	 * Joins lemmas with single spaces, except that an adja token, a '-' lemma and an adj token are
	 * glued into one word of length 1: lemmas a, -, b give key a-b with len 1, while a, -, c with
	 * c not adj give "a - c" with len 3. An adja token followed by anything other than '-' takes
	 * that token along unchecked, so it is never tested as adja itself. Keys in commonTerms are
	 * dropped; otherwise the Term for the key is created or reused and gets the contexts and this
	 * token list as a form.
	 */
	public void collectTermCandidate(LinkedList<MatchedToken> tokenList, String leftContext, String rightContext){
		
		String key = "";
		int len = 0;
		boolean appendSpace = false;
		
		ListIterator<MatchedToken> it = tokenList.listIterator();
		while(it.hasNext()){
			Token t = it.next().token;

			// appendSpace is false only before the first token, so the key never starts with a
			// space.
			if (appendSpace) key = key+" ";
			if (t.getPOS().equals("adja")){
				if (it.hasNext()){
					Token tt = it.next().token;
					if (tt.lemma.equals("-")){
						if (it.hasNext()){
							Token ttt = it.next().token;
							if (ttt.getPOS().equals("adj")){
								//adja - adj
								len++;
								appendSpace = true;
								key = key + t.lemma+tt.lemma+ttt.lemma;
							} else{
								//adja - other
								len+=3;
								appendSpace = true;
								key = key + t.lemma+" "+ tt.lemma + " " + ttt.lemma;
							}
						} else{
							//adja -
							len+=2;
							key = key + t.lemma+" "+ tt.lemma;
						}
					} else {
						//adja other
						len+=2;
						appendSpace = true;
						key = key + t.lemma+" "+ tt.lemma;
					}
				}else{
					//adja
					len++;
					key = key + t.lemma;
				}
			}else{
				//anything else
				len++;
				appendSpace = true;
				key = key + t.lemma;
			}
		}
		
		if (commonTerms == null || !commonTerms.contains(key)){
			Term t = termMap.get(key);
			// inner is false only when both contexts are null, which is how collectTerms passes
			// whole fragments; a sub-span gets null only on a side that reaches the edge of
			// source.
			boolean inner = ((leftContext != null) || (rightContext != null));
			
			if (t == null){
				t = new Term(key,len);
			}
			// An existing Term is put back under the same key, so the put only changes the map for
			// new keys.
			t.addContext(leftContext,rightContext);
			t.addForm(new Form(tokenList),docNumber,inner,controller.collectAllForms());
			termMap.put(key,t);
		}
	}
	
	/**
	 * Enumerates contiguous sub-spans of tokenList by dropping the last or the first token and
	 * recursing, recording each span that tm.match() accepts. tokenList is changed in place, and
	 * each removed token is put back at its end before returning, so the caller's list keeps its
	 * order. Spans for which ranges.contains is true are not expanded again: for tokens 0..2,
	 * [0,1] leads to [0,0] and [1,1], then from [1,2] only [2,2] is new.
	 */
	public void collect(LinkedList<MatchedToken> tokenList, LinkedList<Token> source, Range r, LinkedList<Range> ranges){
		ranges.add(r);
		if (tokenList.size() > 1){
			TermMatcher tm = new TermMatcher(controller.getSearchTemplate());
			MatchedToken token;
			Range rg;
			
			token = tokenList.removeLast();
			int s = source.size();
			// Indices stay relative to the whole fragment, so the contexts below are looked up
			// around rg in source.
			rg = new Range(r.left,r.right-1);

			if (ranges.contains(rg) == false){
				tm.setMatchedTokens(tokenList);
				if (tm.match()){
					String leftContext;
					String rightContext;
					
					// The context is the lemma just outside the span in source, or null where the
					// span touches its first or last position.
					if (rg.left <= 0) leftContext = null;
					else leftContext = source.get(rg.left - 1).lemma;
					if (rg.right >= s-1) rightContext = null;
					else rightContext = source.get(rg.right + 1).lemma;
					collectTermCandidate(tm.getMatchedFragment().getMatchedTokens(),leftContext,rightContext);
				}
				collect(tokenList,source,rg,ranges);
			}
			// Restored before trimming the other end, so the second branch sees the span without
			// only its first token.
			tokenList.add(token);
			
			token = tokenList.removeFirst();
			rg = new Range(r.left+1,r.right);
			if (ranges.contains(rg) == false){
				tm.setMatchedTokens(tokenList);
				if (tm.match()){
					String leftContext;
					String rightContext;
					
					if (rg.left <= 0) leftContext = null;
					else leftContext = source.get(rg.left - 1).lemma;
					if (rg.right >= s-1) rightContext = null;
					else rightContext = source.get(rg.right + 1).lemma;
					collectTermCandidate(tm.getMatchedFragment().getMatchedTokens(),leftContext,rightContext);
				}
				collect(tokenList,source,rg,ranges);
			}
			// Puts the first token back at the front, leaving tokenList as it came in.
			tokenList.add(0, token);
		}
	}
	
	/**
	 * Splits the range at the first split point, in score order, that lies strictly inside it,
	 * records each half that matches, and recurses into both halves whatever the match result,
	 * building one binary split tree per fragment. bgs has an entry for every split 1..s-1, so any
	 * range with left < right finds one. Example: A B C D with scores AB 0.8, BC 0.1, CD 0.5 are
	 * tried in the order 2, 3, 1; [0,3] splits at 2 into [0,1] and [2,3], which then split at 1
	 * and at 3.
	 */
	public void collect_NPMI1(LinkedList<MatchedToken> tokenList, LinkedList<Token> source, Bigram[] bgs, Range r){
		if (r.left < r.right){ //segmentable
			TermMatcher tm = new TermMatcher(controller.getSearchTemplate());
			Range rg;
			LinkedList<MatchedToken> phr1;
			LinkedList<MatchedToken> phr2;

			phr1 = new LinkedList<MatchedToken>();
			phr2 = new LinkedList<MatchedToken>();
			int div = 1;
			int s = source.size();
			int pos;

			// The search restarts at the front of bgs for every range; the test keeps only splits
			// whose two parts are both non-empty.
			for (pos = 0; pos < bgs.length; pos++){
				div = bgs[pos].div;
				if ((div > r.left) && (div <= r.right)){
					break;
				}
			}
			
			pos = 0;
			// Positions are fragment indices: tokens before r.left are skipped and the loop stops
			// after r.right.
			for(MatchedToken mt:tokenList){
				if (pos > r.right) break;
				if (pos >= r.left){
					if (pos < div){
						phr1.add(mt);
					}else{
						phr2.add(mt);
					}
				}
				pos++;
			}
			
			rg = new Range(r.left,div-1);
			tm.setMatchedTokens(phr1);
			if (tm.match()){
				String leftContext;
				String rightContext;

				if (rg.left <= 0) leftContext = null;
				else leftContext = source.get(rg.left - 1).lemma;
				if (rg.right >= s-1) rightContext = null;
				else rightContext = source.get(rg.right + 1).lemma;
				phr1 = tm.getMatchedFragment().getMatchedTokens();
				collectTermCandidate(phr1,leftContext,rightContext);
			}
			collect_NPMI1(tokenList,source,bgs,rg);

			rg = new Range(div,r.right);
			tm.setMatchedTokens(phr2);				
			if (tm.match()){
				String leftContext;
				String rightContext;

				if (rg.left <= 0) leftContext = null;
				else leftContext = source.get(rg.left - 1).lemma;
				if (rg.right >= s-1) rightContext = null;
				else rightContext = source.get(rg.right + 1).lemma;
				phr2 = tm.getMatchedFragment().getMatchedTokens();
				collectTermCandidate(phr2,leftContext,rightContext);
			}
			collect_NPMI1(tokenList,source,bgs,rg);
		}
	}
	
	/**
	 * Tries split points in score order until one gives at least one matching half; the matching
	 * halves are recorded, both halves are recursed into, and the loop ends. pos is kept between
	 * tries, so each split point is tried once per range. If no split inside the range yields a
	 * match, the range is still divided at its first split, frg1 and frg2, and the halves are
	 * searched deeper.
	 */
	public void collect_NPMI2(LinkedList<MatchedToken> tokenList, LinkedList<Token> source, Bigram[] bgs, Range r){
		if (r.left < r.right){ //segmentable
			TermMatcher tm = new TermMatcher(controller.getSearchTemplate());
			Range rg1 = null;
			Range rg2 = null;
			Range frg1 = null;
			Range frg2 = null;
			LinkedList<MatchedToken> phr1 = null;
			LinkedList<MatchedToken> phr2 = null;

			int pos = 0;
			int div = 1;
			int s = source.size();
			boolean useless = true;
			boolean firstTry = true;

			while((phr1 == null) && (phr2 == null)){
				useless = true;
				// next strongest division point inside the range
				for (; pos < bgs.length; pos++){
					div = bgs[pos].div;
					if ((div > r.left) && (div <= r.right)){
						// Advances past the chosen entry before leaving, so the next try resumes
						// after it and bgs[pos-1] is the entry just used.
						pos++;
						useless = false;
						break;
					}
				}
				// No split left inside the range; phr1 and phr2 are both null here, which leads to
				// the fallback after the loop.
				if(useless) break;
				
				rg1 = new Range(r.left,div-1); //siempre debe cumplirse pues r.left < r.right
				rg2 = new Range(div,r.right);
				
				if (firstTry){
					frg1 = rg1;
					frg2 = rg2;
					firstTry = false;
				}
				
				phr1 = new LinkedList<MatchedToken>();
				phr2 = new LinkedList<MatchedToken>();
				int i = 0;
				for (MatchedToken mt:tokenList){
					if (i > r.right) break;
					if (i >= r.left){
						if (i < div){
							phr1.add(mt);
						}else{
							phr2.add(mt);
						}
					}
					i++;
				}
				
				tm.setMatchedTokens(phr1);
				if (tm.match()){
					phr1 = tm.getMatchedFragment().getMatchedTokens();
				} else {
					phr1 = null;
				}

				tm.setMatchedTokens(phr2);
				if (tm.match()){
					phr2 = tm.getMatchedFragment().getMatchedTokens();
				} else {
					phr2 = null;
				}
				
				// Neither half matched, so the next split point is tried.
				if ((phr1 == null) && (phr2 == null)) continue;
				if (phr1 != null){
					String leftContext;
					String rightContext;
					
					if (rg1.left <= 0) leftContext = null;
					else leftContext = source.get(rg1.left - 1).lemma;
					if (rg1.right >= s-1) rightContext = null;
					else rightContext = source.get(rg1.right + 1).lemma;
					collectTermCandidate(phr1,leftContext,rightContext);
					collect_NPMI2(tokenList,source,bgs,rg1);
				} else{
					collect_NPMI2(tokenList,source,bgs,rg1);					
				}
				
				if (phr2 != null){
					String leftContext;
					String rightContext;

					if (rg2.left <= 0) leftContext = null;
					else leftContext = source.get(rg2.left - 1).lemma;
					if (rg2.right >= s-1) rightContext = null;
					else rightContext = source.get(rg2.right + 1).lemma;
					collectTermCandidate(phr2,leftContext,rightContext);
					collect_NPMI2(tokenList,source,bgs,rg2);
				} else{
					collect_NPMI2(tokenList,source,bgs,rg2);					
				}
				
			}
			
			if ((phr1 == null) && (phr2 == null)){
				collect_NPMI2(tokenList,source,bgs,frg1);
				collect_NPMI2(tokenList,source,bgs,frg2);
			}
		}
	}
	
	/**
	 * Looks for a split where both halves match, trying split points in score order. The first
	 * matching half seen, phr0, is kept with its range brg0, its sibling range and goodNPMI, the
	 * score of its split. When a later split has both halves matching, it is used only if goodNPMI
	 * * NPMIfactor() exceeds its score betterNPMI; otherwise phr0 is recorded and the search goes
	 * on in brg0 and its sibling. If nothing ever matches, the first split's halves are recursed
	 * into.
	 */
	public void collect_NPMI3(LinkedList<MatchedToken> tokenList, LinkedList<Token> source, Bigram[] bgs, Range r){
		if (r.left < r.right){ //segmentable
			TermMatcher tm = new TermMatcher(controller.getSearchTemplate());
			Range rg1 = null;
			Range rg2 = null;
			Range frg1 = null;
			Range frg2 = null;
			Range brg0 = null;
			Range brg1 = null;
			Range brg2 = null;
			LinkedList<MatchedToken> phr0 = null;
			LinkedList<MatchedToken> phr1 = null;
			LinkedList<MatchedToken> phr2 = null;

			int pos = 0;
			int div = 1;
			int s = source.size();
			boolean useless = true;
			boolean firstTry = true;
			float goodNPMI = 0f;
			float betterNPMI;
			boolean checkGoodPhrase = false;
			

			while((phr1 == null) || (phr2 == null)){
				// checkGoodPhrase turns true only when phr0 came from an earlier try; if the first
				// matching split has both halves matching, the score comparison is skipped and
				// that split is used.
				if (!checkGoodPhrase) if (phr0 != null) checkGoodPhrase = true;

				useless = true;
				// next strongest division point inside the range
				for (; pos < bgs.length; pos++){
					div = bgs[pos].div;
					if ((div > r.left) && (div <= r.right)){
						pos++;
						useless = false;
						break;
					}
				}
				if(useless) break;

				
				rg1 = new Range(r.left,div-1); //siempre debe cumplirse pues r.left < r.right
				rg2 = new Range(div,r.right);
				
				if (firstTry){
					frg1 = rg1;
					frg2 = rg2;
					firstTry = false;
				}
								
				phr1 = new LinkedList<MatchedToken>();
				phr2 = new LinkedList<MatchedToken>();

				int i = 0;
				for (MatchedToken mt:tokenList){
					if (i > r.right) break;
					if (i >= r.left){
						if (i < div){
							phr1.add(mt);
						}else{
							phr2.add(mt);
						}
					}
					i++;
				}
				
				tm.setMatchedTokens(phr1);
				if (tm.match()){
					phr1 = tm.getMatchedFragment().getMatchedTokens();
					if (phr0 == null){
						// pos has already moved past the entry, so bgs[pos-1] is the current
						// split's pair, and its value is an NPMI score because calcNPMI has run.
						goodNPMI = bigrams.get(bgs[pos-1]);
						phr0 = phr1;
						// brg0 is the same object as brg1 or brg2, which the identity test further
						// down uses to find the sibling half.
						brg0 = brg1 = rg1;
						brg2 = rg2;  
					}
				} else {
					// While nothing has matched, brg1 and brg2 follow the latest split; once phr0
					// is set they stay on phr0's split.
					if (phr0 == null){
						brg1 = rg1;
						brg2 = rg2;  
					}
					phr1 = null;
				}

				tm.setMatchedTokens(phr2);
				if (tm.match()){
					phr2 = tm.getMatchedFragment().getMatchedTokens();
					if (phr0 == null){
						goodNPMI = bigrams.get(bgs[pos-1]);
						phr0 = phr2;
						brg0 = brg2 = rg2;
						brg1 = rg1;  
					}
				} else {
					if (phr0 == null){
						brg1 = rg1;
						brg2 = rg2;  
					}
					phr2 = null;
				}
			}

			// Both halves of the last tried split matched. With factor 1.5, goodNPMI 0.2 and
			// betterNPMI 0.25 give 0.3 > 0.25, so the later split is used; betterNPMI 0.4 keeps
			// phr0.
			if ((phr1 != null) && (phr2 != null)){
				if (checkGoodPhrase){
					betterNPMI = bigrams.get(bgs[pos-1]);
					// Use phrase or use branches
					if ((goodNPMI * controller.NPMIfactor()) > betterNPMI){
						phr0 = null;
					}
				} else {
					phr0 = null;					
				}
				
				if (phr0 == null){
					String leftContext;
					String rightContext;
					
					if (rg1.left <= 0) leftContext = null;
					else leftContext = source.get(rg1.left - 1).lemma;
					if (rg1.right >= s-1) rightContext = null;
					else rightContext = source.get(rg1.right + 1).lemma;
					collectTermCandidate(phr1,leftContext,rightContext);
					collect_NPMI3(tokenList,source,bgs,rg1);
					
					if (rg2.left <= 0) leftContext = null;
					else leftContext = source.get(rg2.left - 1).lemma;
					if (rg2.right >= s-1) rightContext = null;
					else rightContext = source.get(rg2.right + 1).lemma;
					collectTermCandidate(phr2,leftContext,rightContext);
					collect_NPMI3(tokenList,source,bgs,rg2);
				} else {
					String leftContext;
					String rightContext;
					
					if (brg0.left <= 0) leftContext = null;
					else leftContext = source.get(brg0.left - 1).lemma;
					if (brg0.right >= s-1) rightContext = null;
					else rightContext = source.get(brg0.right + 1).lemma;
					collectTermCandidate(phr0,leftContext,rightContext);
					collect_NPMI3(tokenList,source,bgs,brg0);
					
					// The sibling half did not match at phr0's split, so it is searched deeper but
					// not recorded.
					if(brg0 == brg2){
						collect_NPMI3(tokenList,source,bgs,brg1);
					} else {
						collect_NPMI3(tokenList,source,bgs,brg2);
					}

				}
			} else if (phr0 != null) {
				String leftContext;
				String rightContext;
				
				if (brg0.left <= 0) leftContext = null;
				else leftContext = source.get(brg0.left - 1).lemma;
				if (brg0.right >= s-1) rightContext = null;
				else rightContext = source.get(brg0.right + 1).lemma;
				collectTermCandidate(phr0,leftContext,rightContext);
				collect_NPMI3(tokenList,source,bgs,brg0);
				
				if(brg0 == brg2){
					collect_NPMI3(tokenList,source,bgs,brg1);
				} else {
					collect_NPMI3(tokenList,source,bgs,brg2);
				}
			} else {
				// Nothing matched at any split inside the range.
				collect_NPMI3(tokenList,source,bgs,frg1);
				collect_NPMI3(tokenList,source,bgs,frg2);
			}
		}
	}
	
	/**
	 * Runs after termMap has been turned into terms; not polled for cancel.
	 */
	public void calculate(){
		for(Term term:terms){
			term.calc();
		}
	}
	
	/**
	 * Replaces each pair count with NPMI = ln(p(x,y)/(p(x)p(y))) / -ln p(x,y), where p(x,y) =
	 * count/nbigrams and p(x), p(y) are lemma counts over ntok. Example: count 9 of 900 pairs
	 * gives 0.01, lemma counts 20 and 50 of 1000 tokens give 0.02 and 0.05, the ratio 0.01/0.001
	 * is 10, and ln 10 ≈ 2.303 over -ln 0.01 ≈ 4.605 gives 0.5. Only values change, so put while
	 * iterating the key set does not alter the map's structure.
	 */
	public void calcNPMI(){
		Iterator<Bigram> it = bigrams.keySet().iterator();
		
		while(it.hasNext() && !cancelled){
			Bigram key = it.next();
			float bf = bigrams.get(key)/nbigrams;
			float uf1 = ((float)unigrams.get(key.first))/ntok;
			float uf2 = ((float)unigrams.get(key.second))/ntok;
			float npmi = (float)(Math.log(bf/(uf1*uf2)) / -Math.log(bf));
			
			bigrams.put(key, npmi);
		}
	}
	
	/**
	 * Visits each selected entry in order, descending into directories, until a cancel.
	 */
	public void processFiles(){
		if (selectedFiles != null){
			for(File file:selectedFiles){
				if (cancelled) break;
				if (file.isDirectory()){
					processFiles(file);
				}else{
					processFile(file);
				}
			}
		}
	}
	
	/**
	 * Depth-first over the entries in listFiles order.
	 */
	public void processFiles(File dir){
		File files[] = dir.listFiles();

		for(File file:files){
			if (cancelled) break;
			if (file.isDirectory()){
				processFiles(file);
			}else{
				processFile(file);
			}
		}
	}
	
	/**
	 * Reports the file with the current fragment count before and after reading. previous is
	 * cleared so that no pair joins the last token of one file to the first token of the next.
	 */
	public void processFile(File file){
		currentFile = file;
		previous = null;
		format = checkFormat(file);
		
		report(maxTerms.size());
		if (format != ExtractorEngine.UNKNOWN_FORMAT){
			openFile();
			analyze();
			closeFile();
			report(maxTerms.size());
		}
	}

	public void report(int count){
		controller.report(currentFile.getName(),count);
	}
	
	public void report(int count, float progress){
		controller.report(count,progress);
	}

	public void report(int processed, int max, float value){
		controller.report(processed,max,value);
	}
	
	/**
	 * Any exception while opening is swallowed, and the docNumber update is then skipped as well;
	 * otherwise docNumber is passed through controller.changeDocID once per opened file.
	 */
	public void openFile(){
		try {
			switch(format){
				case ExtractorEngine.TEXT_FORMAT:
					openTextFile();
					break;
				case ExtractorEngine.XCES_FORMAT:
				case ExtractorEngine.TEI_FORMAT:
					openXMLFile();
					break;
			}
			docNumber = controller.changeDocID(docNumber);
		} catch (Exception e) {}
	}
	
	/**
	 * Has to run after analyze, since the next file reuses the same reader fields; errors while
	 * closing are ignored.
	 */
	public void closeFile(){
		try {
			switch(format){
				case ExtractorEngine.TEXT_FORMAT:
					textReader.close();
					break;
				case ExtractorEngine.XCES_FORMAT:
				case ExtractorEngine.TEI_FORMAT:
					xmlReader.close();
					xmlStream.close();
					break;
			}
		} catch (Exception e) {}
	}
	
	public void openTextFile() throws UnsupportedEncodingException, FileNotFoundException{
		textReader = new BufferedReader(new InputStreamReader(new FileInputStream(currentFile),"UTF8"));
	}

	public void openXMLFile() throws FileNotFoundException, XMLStreamException{
		XMLInputFactory inputFactory = XMLInputFactory.newInstance();
		// External entities are turned off, so the parser does not resolve them.
		inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		xmlStream = new FileInputStream(currentFile);
		xmlReader = inputFactory.createXMLEventReader(xmlStream);
	}

	/**
	 * Tests in a fixed order and returns the first format that fits; a read error gives
	 * UNKNOWN_FORMAT.
	 */
	public int checkFormat(File file){
		try {
			if (checkFormatTXT(file)) return ExtractorEngine.TEXT_FORMAT;
			if (checkFormatXCES(file)) return ExtractorEngine.XCES_FORMAT;
			if (checkFormatTEI(file)) return ExtractorEngine.TEI_FORMAT;
			return ExtractorEngine.UNKNOWN_FORMAT;
		} catch (IOException e) {
			return ExtractorEngine.UNKNOWN_FORMAT;
		}
	}

	/**
	 * Examines content lines, those not blank and not starting with %%, until ten are counted, end
	 * of file or a cancel. A line counts if it is the sentence-end line, or if it ends right after
	 * its third '#': a#b#c# has '#' at 1, 3 and 5, so index reaches 6, the length; a#b#c#x stops
	 * at 6 of 7 and fails. After one failure ok stays false. A file with no content lines returns
	 * true.
	 */
	public boolean checkFormatTXT(File file) throws IOException{
		boolean ok = true;
		BufferedReader reader;
		String line;
		int count = 0;
		int i;
		int index;
		
		reader = new BufferedReader(new InputStreamReader(new FileInputStream(file),"UTF8"));
		line = reader.readLine();
		while(line != null){
			line = line.trim();
			if (!(line.isEmpty() || line.startsWith("%%"))){
				// &#&#interp#, with optional spaces, is the sentence-end line the text reader
				// turns into Token.nullToken.
				if (!line.matches("&\\s*#&\\s*#interp#")){
					// a valid line is "form#lemma#ctag#"
					index = 0;
					for(i = 0; i < 3; i++){
						index = line.indexOf('#',index);
						if (index < 0){
							ok = false;
							break;
						} else{
							index++;
						}
					}
					if (ok){
						ok = (index == line.length());
					}
					if (ok) count++;
				}else{
					count++;
				}
				if (count >= 10) break;
			}
			if (cancelled) break;
			line = reader.readLine();
		}
		reader.close();
		return ok;
	}

	public boolean checkFormatXCES(File file) throws IOException{
		return checkXML(file,"<cesAna\\s");
	}
	
	public boolean checkFormatTEI(File file) throws IOException{
		return checkXML(file,"<teiCorpus\\s");
	}

	/**
	 * Reads one block of up to 512 characters, which a single read may not fill, and requires an
	 * XML declaration followed later by the given start tag and whitespace; an empty file gives
	 * false.
	 */
	public boolean checkXML(File file,String startTag) throws IOException{
		try{
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file),"UTF8"));
			char[] buff = new char[512];
	
			int count = reader.read(buff);
			reader.close();
			if (count < 0){
				return false;
			}
			
			String fragment = new String(buff,0,count);
	
			Pattern pattern = Pattern.compile("<\\?xml.+"+startTag,Pattern.DOTALL);
			Matcher matcher = pattern.matcher(fragment);
			if(matcher.find() == false){
				return false;
			}
			return true;
		} catch (IOException e){
			return false;
		}
	}

	/**
	 * Returns null at end of input or on a read error, which ends analyze; the readers return
	 * Token.nullToken at sentence boundaries.
	 */
	public Token getNextToken(){
		switch(format){
			case ExtractorEngine.TEXT_FORMAT:
				return getTokenFromTextFile();
			case ExtractorEngine.XCES_FORMAT:
				return getTokenFromXCESFile();
			case ExtractorEngine.TEI_FORMAT:
				return getTokenFromTEIFile();
			default:
				return null;
		}
	}
	
	/**
	 * Skips blank and %% lines; a %% line also clears previous and passes docNumber through
	 * changeDocID, which separates documents inside one file. The first other line is returned as
	 * nullToken or as a token split by patt; a line that fits neither leaves the loop and returns
	 * null, which ends reading of that file.
	 */
	public Token getTokenFromTextFile(){
		Matcher matcher;
		String line;
		
		try {
			line = textReader.readLine();
			while( line != null ){
				line = line.trim();
				if (!(line.isEmpty() || line.startsWith("%%"))){
					if (line.matches("&\\s*#&\\s*#interp#")){
						return Token.nullToken;
					} else {
						matcher = patt.matcher(line);
						if (matcher.matches()){
							return new Token(matcher.group(1).trim(),matcher.group(2).trim(),matcher.group(3).trim());
						}
					}
					break;
				}
				if (line.startsWith("%%")){
					previous = null;
					docNumber = controller.changeDocID(docNumber);
				}
				line = textReader.readLine();
			}
		} catch (Exception e) {
		}
		return null;
	}
	
	/**
	 * Reads events up to the next token or sentence boundary. A chunk with type="s" clears
	 * previous, and the end of any chunk returns nullToken. For a tok, the form comes from orth,
	 * and the lemma and ctag from base and ctag inside a lex with disamb="1"; other lex elements
	 * are passed over. A part not found stays null in the returned Token.
	 */
	public Token getTokenFromXCESFile(){
		XMLEvent event;
		StartElement startElement;
		String name;
		EndElement endElement;
		Iterator<Attribute> it;
		Attribute attr;
		String form;
		String lemma;
		String ctag;
		boolean s_ok;
		boolean done;

		try {
			while( xmlReader.hasNext() ){
				event = xmlReader.nextEvent();

				if (event.isStartElement()) {
					startElement = event.asStartElement();
					name = startElement.getName().getLocalPart();

					if (name.equals("chunk")){
						it = startElement.getAttributes();
						s_ok = false;
						while(it.hasNext()){
							attr = it.next();
							if ((attr.getName().getLocalPart().equals("type")) && (attr.getValue().equals("s"))){
								s_ok = true;
								break;
							}
						}
						if (s_ok){
							previous = null;
						}
					} else if (name.equals("tok")){
						form = null;
						lemma = null;
						ctag = null;
						done = false; 
						do {
							event = xmlReader.nextEvent();
							if (event.isStartElement()) {
								startElement = event.asStartElement();
								name = startElement.getName().getLocalPart();
								if (name.equals("orth")){
									form = xmlReader.getElementText();
								}else if (name.equals("lex")){
									it = startElement.getAttributes();
									s_ok = false;
									while(it.hasNext()){
										attr = it.next();
										if (attr.getName().getLocalPart().equals("disamb")){
											if (attr.getValue().equals("1")){
												s_ok = true;
												break;
											}
										}
									}
									if (s_ok){
										// Stops early at the end of lex or tok, so a lex without
										// both fields cannot read into the next token.
										while( (lemma == null) || (ctag == null) ){
											event = xmlReader.nextEvent();
											if (event.isStartElement()){
												startElement = event.asStartElement();
												name = startElement.getName().getLocalPart();
												if (name.equals("base")){
													lemma = xmlReader.getElementText();
												}else if (name.equals("ctag")){
													ctag = xmlReader.getElementText();
												}
											} else if (event.isEndElement()){
												endElement = event.asEndElement();
												name = endElement.getName().getLocalPart();
												if (name.equals("tok")){
													done = true;
													break;
												} else if (name.equals("lex")){
													break;
												}
											}
										}
										// With both found, the rest of tok is left unread; the
										// next call sees only its end tags, which it ignores.
										if (lemma != null) if (ctag != null){
											done = true;
										}
									}
								}
							} else if (event.isEndElement()) {
								if (event.asEndElement().getName().getLocalPart().equals("tok"))
									done = true;
							}
						} while(!done);
						
						return new Token(form,lemma,ctag);
					}
				} else if (event.isEndElement()) {
					endElement = event.asEndElement();
					if (endElement.getName().getLocalPart().equals("chunk")){
						return Token.nullToken;
					}
				}
			} 
		} catch (XMLStreamException e) {}
		return null;
	}
	
	/**
	 * A p start clears previous; the end of p or s returns nullToken, so a sentence that closes a
	 * paragraph yields two boundaries in a row, which analyze treats as one. An fs with
	 * type="morph" becomes a Token filled by getMorph.
	 */
	public Token getTokenFromTEIFile(){
		XMLEvent event;
		StartElement startElement;
		String name;
		EndElement endElement;
		Iterator<Attribute> it;
		Attribute attr;

		try {
			while( xmlReader.hasNext() ){
				event = xmlReader.nextEvent();

				if (event.isStartElement()) {
					startElement = event.asStartElement();
					name = startElement.getName().getLocalPart();

					if (name.equals("p")){
						previous = null;
					} else if (name.equals("fs")){
						it = startElement.getAttributes();
						boolean morph_ok = false;
						while(it.hasNext()){
							attr = it.next();
							if ((attr.getName().getLocalPart().equals("type")) && (attr.getValue().equals("morph"))){
								morph_ok = true;
								break;
							}
						}
						if (morph_ok){
							Token token = new Token();
							getMorph(token);
							return token;
						}
					}
				} else if (event.isEndElement()) {
					endElement = event.asEndElement();
					name = endElement.getName().getLocalPart();
					if ((name.equals("p")) || (name.equals("s")) ){
						return Token.nullToken;
					}
				}
			} 
		} catch (XMLStreamException e) {}
		return null;
	}

	/**
	 * Walks the morph feature structure, choosing the reader by each f element's name attribute,
	 * and stops after disamb or at an fs end. The fs elements inside interps and disamb are
	 * consumed by getInterps and getDisamb, so the fs end seen here closes the morph structure.
	 * Lemma and ctag from interps are overwritten by a later disamb.
	 */
	public void getMorph(Token token){
		XMLEvent event;
		StartElement startElement;
		EndElement endElement;
		Iterator<Attribute> it;
		Attribute attr;
		String name;
		String value;
		boolean done = false;
		
		try {
			do {
				event = xmlReader.nextEvent();
				if (event.isStartElement()) {
					startElement = event.asStartElement();
					name = startElement.getName().getLocalPart();
					if (name.equals("f")){
						it = startElement.getAttributes();
						while(it.hasNext()){
							attr = it.next();
							if (attr.getName().getLocalPart().equals("name")){
								value = attr.getValue();
								if (value.equals("orth")){
									getOrth(token);
								} else if (value.equals("interps")){
									getInterps(token);
								} else if (value.equals("disamb")){
									getDisamb(token);
									done = true;
									break;
								}
							}
						}
					}
					
				} else if (event.isEndElement()) {
					endElement = event.asEndElement();
					if (endElement.getName().getLocalPart().equals("fs")){
						done = true;
					}
				}
			} while(!done);
		} catch (XMLStreamException e) {}
	}

	/**
	 * Sets form from the first string inside the f, or stops at the f end if there is none; the f
	 * end after the string is left to the caller, which ignores it.
	 */
	public void getOrth(Token token){
		XMLEvent event;
		StartElement startElement;
		EndElement endElement;
		boolean done = false;
		
		try {
			do {
				event = xmlReader.nextEvent();
				if (event.isStartElement()) {
					startElement = event.asStartElement();
					if (startElement.getName().getLocalPart().equals("string")){
						token.form = xmlReader.getElementText();
						done = true;
					}
				} else if (event.isEndElement()) {
					endElement = event.asEndElement();
					if (endElement.getName().getLocalPart().equals("f")){
						done = true;
					}
				}
			} while(!done);
		} catch (XMLStreamException e) {}
	}

	/**
	 * Hands each fs with type="lex" to getLex until the interps f ends; with several, the last
	 * one's values remain.
	 */
	public void getInterps(Token token){
		XMLEvent event;
		StartElement startElement;
		EndElement endElement;
		Iterator<Attribute> it;
		Attribute attr;
		boolean done = false;
	
		try {
			do {
				event = xmlReader.nextEvent();
				if (event.isStartElement()) {
					startElement = event.asStartElement();
					if (startElement.getName().getLocalPart().equals("fs")){
						it = startElement.getAttributes();
						while(it.hasNext()){
							attr = it.next();
							if (attr.getName().getLocalPart().equals("type")){
								if (attr.getValue().equals("lex")){
									getLex(token);
									break;
								}
							}
						}
					}
				} else if (event.isEndElement()) {
					endElement = event.asEndElement();
					if (endElement.getName().getLocalPart().equals("f")){
						done = true;
					}
				}
			} while(!done);
		} catch (XMLStreamException e) {}
	}

	/**
	 * Reads the base, ctag and msd features of one lex structure until its fs end. msd is appended
	 * to ctag with a colon, ctag x and msd y giving x:y, so the result depends on ctag being read
	 * first.
	 */
	public void getLex(Token token){
		XMLEvent event;
		StartElement startElement;
		EndElement endElement;
		Iterator<Attribute> it;
		Attribute attr;
		String value;
		boolean done = false;
		
		try {
			do {
				event = xmlReader.nextEvent();
				if (event.isStartElement()) {
					startElement = event.asStartElement();
					if (startElement.getName().getLocalPart().equals("f")){
						it = startElement.getAttributes();
						while(it.hasNext()){
							attr = it.next();
							if (attr.getName().getLocalPart().equals("name")){
								value = attr.getValue();
								if (value.equals("base")){
									getBase(token);
									break;
								} else if (value.equals("ctag")){
									getCTag(token);
								} else if (value.equals("msd")){
									getMSD(token);
									break;
								}
							}
						}
					}
				} else if (event.isEndElement()) {
					endElement = event.asEndElement();
					if (endElement.getName().getLocalPart().equals("fs")){
						done = true;
					}
				}
			} while(!done);
		} catch (XMLStreamException e) {}
	}

	/**
	 * Sets the lemma from the first string inside the f, stopping at the f end otherwise.
	 */
	public void getBase(Token token){
		XMLEvent event;
		StartElement startElement;
		EndElement endElement;
		boolean done = false;
		
		try {
			do {
				event = xmlReader.nextEvent();
				if (event.isStartElement()) {
					startElement = event.asStartElement();
					if (startElement.getName().getLocalPart().equals("string")){
						token.lemma = xmlReader.getElementText();
						done = true;
					}
				} else if (event.isEndElement()) {
					endElement = event.asEndElement();
					if (endElement.getName().getLocalPart().equals("f")){
						done = true;
					}
				}
			} while(!done);
		} catch (XMLStreamException e) {}
	}

	/**
	 * Takes ctag from the value attribute of the first symbol inside the f.
	 */
	public void getCTag(Token token){
		XMLEvent event;
		StartElement startElement;
		EndElement endElement;
		Iterator<Attribute> it;
		Attribute attr;
		boolean done = false;
		
		try {
			do {
				event = xmlReader.nextEvent();
				if (event.isStartElement()) {
					startElement = event.asStartElement();
					if (startElement.getName().getLocalPart().equals("symbol")){
						it = startElement.getAttributes();
						while(it.hasNext()){
							attr = it.next();
							if (attr.getName().getLocalPart().equals("value")){
								token.ctag = attr.getValue();
								done = true;
								break;
							}
						}
					}
				} else if (event.isEndElement()) {
					endElement = event.asEndElement();
					if (endElement.getName().getLocalPart().equals("f")){
						done = true;
					}
				}
			} while(!done);
		} catch (XMLStreamException e) {}
	}

	public void getMSD(Token token){
		XMLEvent event;
		StartElement startElement;
		EndElement endElement;
		Iterator<Attribute> it;
		Attribute attr;
		boolean done = false;
		
		try {
			do {
				event = xmlReader.nextEvent();
				if (event.isStartElement()) {
					startElement = event.asStartElement();
					if (startElement.getName().getLocalPart().equals("symbol")){
						it = startElement.getAttributes();
						while(it.hasNext()){
							attr = it.next();
							if (attr.getName().getLocalPart().equals("value")){
								token.ctag = token.ctag + ":" + attr.getValue();
								done = true;
								break;
							}
						}
					}
				} else if (event.isEndElement()) {
					endElement = event.asEndElement();
					if (endElement.getName().getLocalPart().equals("f")){
						done = true;
					}
				}
			} while(!done);
		} catch (XMLStreamException e) {}
	}

	/**
	 * Reads the first fs inside the disamb f and passes its interpretation feature to
	 * getInterpretation; the inner and outer loops share done, so a read interpretation or the end
	 * of that fs ends both.
	 */
	public void getDisamb(Token token){
		XMLEvent event;
		StartElement startElement;
		EndElement endElement;
		Iterator<Attribute> it;
		Attribute attr;
		boolean done = false;
		
		try {
			do {
				event = xmlReader.nextEvent();
				if (event.isStartElement()) {
					startElement = event.asStartElement();
					if (startElement.getName().getLocalPart().equals("fs")){
						do {
							event = xmlReader.nextEvent();
							if (event.isStartElement()) {
								startElement = event.asStartElement();
								if (startElement.getName().getLocalPart().equals("f")){
									it = startElement.getAttributes();
									while(it.hasNext()){
										attr = it.next();
										if (attr.getName().getLocalPart().equals("name")){
											if (attr.getValue().equals("interpretation")){
												getInterpretation(token);
												done = true;
												break;
											}
										}						
									}
								}
							} else if (event.isEndElement()) {
									endElement = event.asEndElement();
									if (endElement.getName().getLocalPart().equals("fs")){
										done = true;
									}
							}
						} while(!done);
					}
				} else if (event.isEndElement()) {
					endElement = event.asEndElement();
					if (endElement.getName().getLocalPart().equals("f")){
						done = true;
					}
				}
			} while(!done);
		} catch (XMLStreamException e) {}
	}

	/**
	 * The text is lemma:ctag split at the first colon: a:b:c gives lemma a and ctag b:c, and ::b
	 * gives lemma : and ctag b.
	 */
	public void getInterpretation(Token token){
		XMLEvent event;
		StartElement startElement;
		EndElement endElement;
		boolean done = false;
		
		try {
			do {
				event = xmlReader.nextEvent();
				if (event.isStartElement()) {
					startElement = event.asStartElement();
					if (startElement.getName().getLocalPart().equals("string")){
						int i;
						String text = xmlReader.getElementText();
						// "lemma:ctag"; a lemma that is itself ":" is written as "::ctag"
						if (text.startsWith(":")){
							token.lemma = ":";
							token.ctag = text.substring(2);
						} else {
							i = text.indexOf(":");
							token.lemma = text.substring(0,i);
							token.ctag = text.substring(i+1);
						}
						done = true;
					}
				} else if (event.isEndElement()) {
					endElement = event.asEndElement();
					if (endElement.getName().getLocalPart().equals("f")){
						done = true;
					}
				}
			} while(!done);
		} catch (XMLStreamException e) {}
	}


	/**
	 * Pulls tokens until the reader returns null or a cancel. A stop token closes the current
	 * sentence, which goes to search, and repeated stops create no empty sentence. With NPMI on,
	 * every other token adds to its lemma count and, when previous is set, to the count of the
	 * pair (previous, current); previous is cleared only by the readers and processFile, so pairs
	 * can cross a sentence end.
	 */
	public void analyze(){
		LinkedList<Token> tokenList = null;
		int sinceReport = 0;
		int reportsSinceGC = 0;
		
		
		Token t;
		do{			
			t = getNextToken();
			if (t != null){
				if (t.stop()){
					if (tokenList != null){
						nsent++;
						search(tokenList);
						tokenList = null;
					}
				} else {
					if (controller.useNPMIMethod()){
						Integer c = unigrams.get(t.lemma);
						if (c == null){
							unigrams.put(t.lemma, 1);
						} else{
							unigrams.put(t.lemma, c+1);
						}
						
						if (previous != null){
							Bigram bigram = new Bigram(previous.lemma,t.lemma);
							Float freq = bigrams.get(bigram);
							if (freq == null){
								bigrams.put(bigram, 1.0f);
							} else{
								bigrams.put(bigram, freq+1.0f);
							}
							nbigrams++;
						}
						previous = t;
					}
						
					if (tokenList == null){
						tokenList = new LinkedList<Token>();
					}
					tokenList.add(t);
					ntok++;
				}
			}
			sinceReport++;
			
			// Reports every 1000 tokens read; GC is requested once per 25000 reports.
			if (sinceReport >= 1000){
				sinceReport = 0;
				reportsSinceGC++;				
				if (reportsSinceGC >= 25000){
					reportsSinceGC = 0;
					System.gc();
				}
				report(maxTerms.size());
			}
		} while((t != null) && !cancelled);
		// The last sentence, when the file ends without a stop token.
		if (!cancelled){
			if (tokenList != null){
				nsent++;
				search(tokenList);
				tokenList = null;
			}
		}
	}
	
	public boolean isStopWord(Token t){
		if (stopWords != null){
			return stopWords.contains(t.lemma);
		}
		return false;
	}
	
	/**
	 * Marks skip tokens first, then adds every fragment matcher.find() returns to maxTerms,
	 * appending docNumber to docID for each so that both lists keep equal length.
	 */
	public void search(LinkedList<Token> tokenList){
		
		if ((stopWords != null) || (compPreps != null)){
			filterTokens(tokenList);
		}
		matcher.setTokens(tokenList);
		
		while(matcher.find()){
			maxTerms.add(matcher.getMatchedFragment());
			if (controller.useDocID()){
				docID.add(docNumber);
			}
		}
	}

	
	/**
	 * Tokens are marked, not removed, so the sentence keeps its length and positions;
	 * compound-preposition matches are marked first, then stop words.
	 */
	public void filterTokens(LinkedList<Token> tokenList){
		if (compPreps != null){
			compprepMatcher.setTokens(tokenList);
			while(compprepMatcher.find()){
				LinkedList<MatchedToken> mt = compprepMatcher.getMatchedFragment().getMatchedTokens();
				for(MatchedToken t:mt){
					t.token.markAsSkipToken();
				}
			}
		}
		
		for(Token t:tokenList){
			if(isStopWord(t)){
				t.markAsSkipToken();
			}
		}
	}

	
	/**
	 * May be called from another thread; the running loops notice it at their next check, and run
	 * then reports zero terms.
	 */
	public void cancel(){
		cancelled = true;
	}

	public boolean isCancelled(){
		return cancelled;
	}

	/**
	 * Null until a run finishes without a cancel.
	 */
	public Term[] getTerms() {
		return terms;
	}
	
	/**
	 * Orders by the value stored in bigrams for each key, so it gives score order only after
	 * calcNPMI; every compared bigram has to be a key there, since a missing value cannot be
	 * unboxed to float.
	 */
	private class BigramComp implements Comparator<Bigram>
	{
		public int compare(Bigram b1, Bigram b2)
		{
			float f1 = bigrams.get(b1);
			float f2 = bigrams.get(b2);
			if (f1 < f2){
				return -1;
			} else if (f1 > f2){
				return 1;
			}
			return 0;
		}
	}
}
