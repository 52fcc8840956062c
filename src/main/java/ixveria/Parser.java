/*
 * Parses either a grammar file or one or more pattern strings into a Template tree, and collects
 * numbered ParserErrors to report at the end. A scanner (getNextChar feeding getSymGrammar or
 * getSymPattern, picked by whether a grammar file was given) keeps the current line, position and
 * symbol in fields shared by the recursive-descent methods. Each parse method expects its first
 * symbol already read and leaves the following symbol read. Grammar rules become Rule objects with
 * QList substitutions plus per-symbol Testers whose tests bind to Evaluator methods by reflection;
 * these are then compiled from the head rule into And/Or templates with cycle checks. Patterns are
 * built straight into templates, and ParserException aborts a parse whose error is already
 * recorded.
 */
package ixveria;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;

public class Parser {

	/**
	 * Token kinds; EMPTY marks end of input and UNKNOWN any character the active scanner does not
	 * recognise.
	 */
	public enum Symbol { EMPTY , IDENTIFIER, STRING, NUMBER, HASH, DOLLAR, QMARK, STAR, 
		PLUS, OR, COMMA, COLON, SCOLON, EQ, NEQ, MATCH, NMATCH,
		LPAR, RPAR, LBRCT, RBRCT, UNKNOWN }
	
	/**
	 * EOF and EOL are sentinel values returned by getNextChar; the others are compared against the
	 * int it returns.
	 */
	private final static int EOF = -1;
	private final static int EOL = '\n';
	private final static int SPACE = ' ';
	private final static int EXCLM = '!';
	private final static int QUOTE = '\"';
	private final static int HASH = '#';
	private final static int DOLLAR = '$';
	private final static int LPAR = '(';
	private final static int RPAR = ')';
	private final static int STAR = '*';
	private final static int PLUS = '+';
	private final static int COMMA = ',';
	private final static int SLASH = '/';
	private final static int COLON = ':';
	private final static int SCOLON = ';';
	private final static int EQ = '=';
	private final static int QMARK = '?';
	private final static int LBRCT = '[';
	private final static int BSLASH = '\\';
	private final static int RBRCT = ']';
	private final static int VBAR = '|';
	private final static int TILDE = '~';
	
	private File grammarFile; 
	private BufferedReader reader;
	
	/**
	 * Result of the last parse; stays null when errors were found.
	 */
	private Template template;
	
	/**
	 * True when getNextChar must read a fresh line before returning a character; reaching end of
	 * input leaves it true, so a new reader starts cleanly.
	 */
	private boolean loadNewLine;
	private String identifier;
	private String string;
	private LinkedList<String> patterns;
	/**
	 * Any entry here suppresses later rule registration and compilation.
	 */
	private LinkedList<ParserError> errors;
	private LinkedList<Rule> rules;
	/**
	 * One Tester per grammar symbol, shared by every rule and condition that names that symbol, so
	 * their tests accumulate.
	 */
	private HashMap<String, Tester> tsym;
	private StringBuffer buffer;
	private Symbol symbol;
	private char[] line;
	/**
	 * Column of the first character of the current symbol, used to place error messages.
	 */
	private int scanPos;
	private int lineCount;
	/**
	 * Index of the next character to read in line; decrementing it pushes one character back.
	 */
	private int charCount;

	/**
	 * When non-null, errors are shown in an ErrorViewer window instead of printed.
	 */
	private Object owner;
	
	public Parser (File file, Object owner) {
		grammarFile = file;
		string = null;
		patterns = null;
		errors = new LinkedList<ParserError>();
		rules = new LinkedList<Rule>();
		buffer = new StringBuffer();
		tsym = new HashMap<String, Tester>();
		line = null;
		lineCount = 0;
		charCount = 0;
		scanPos = 0;
		loadNewLine = true;
		this.owner = owner;
	}
	
	public Parser (String pattern, Object owner) {
		string = pattern;
		patterns = null;
		grammarFile = null;
		errors = new LinkedList<ParserError>();
		rules = new LinkedList<Rule>();
		buffer = new StringBuffer();
		tsym = new HashMap<String, Tester>();
		line = null;
		lineCount = 0;
		charCount = 0;
		scanPos = 0;
		loadNewLine = true;
		this.owner = owner;
	}
	
	/**
	 * rules and tsym stay null here, so this parser cannot run the grammar methods.
	 */
	public Parser (LinkedList<String> patterns, Object owner) {
		this.patterns = patterns;
		string = null;
		grammarFile = null;
		errors = new LinkedList<ParserError>();
		rules = null;
		buffer = new StringBuffer();
		tsym = null;
		line = null;
		lineCount = 0;
		charCount = 0;
		scanPos = 0;
		loadNewLine = true;
		this.owner = owner;
	}

	/**
	 * The grammar file wins over patterns, and patterns over the single string.
	 */
	public void parse () {
		if(grammarFile != null)
			parseGrammar ();
		else if(patterns != null)
			parsePatterns ();
		else
			parseSinglePattern();
	}

	public void parseGrammar () {
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(grammarFile), "UTF8"));
			// Primes the first symbol, as every parse method expects.
			getSymbol();
			do {
				if (symbol == Symbol.IDENTIFIER) {
					parseRule ();
				}
				else {
					// Forcing UNKNOWN keeps error() from taking its end-of-input path; an empty
					// file thus records error 3, and skip stops at EMPTY so the loop ends.
					symbol = Symbol.UNKNOWN;
					error(3);
					skip(Symbol.IDENTIFIER);
				}
			} while(symbol != Symbol.EMPTY);
			// Checks run only on an otherwise clean parse: no rules gives error 9, and rules whose
			// testers all have nothing to do give error 10.
			if (noErrors() == true) {
				if(rules.isEmpty() == false) {
					Collection<Tester> testers = tsym.values();
					boolean found = false;
					for (Tester t: testers)
						if(t.hasAnythingToDo() == true) {
							found = true;
							break;
						}
					if(found == false)
						errors.add(new ParserError(10));
				}
				else
					errors.add(new ParserError(9));
			}
			if(noErrors() == true)
				template = compileRules();
		}
		catch(ParserException exception) {
			// the error that stopped parsing is already in the list
		}
		catch(Exception exception) {
			// error(String) records the message and always throws, so the throw is swallowed here.
			try {
				error(exception.toString());
			} catch (ParserException e) {}
		}
		finally {
			// Closing happens even when parsing aborted.
			try {
				if (reader != null)
					reader.close();
			} catch (IOException e) {}
		}
		reportErrors();
	}
	
	public void reportErrors() {
		if(!noErrors()) {
			ErrorViewer viewer = null;
			if (owner != null)
				viewer = new ErrorViewer (owner);
			for (ParserError err : errors) {
				if(owner == null)
					err.print ();
				else
					viewer.showError(err.toString());
			}
			if(viewer != null)
				viewer.setVisible(true);
		}
	}

	/**
	 * A rule is SYMBOL, an optional bracketed condition, an optional colon and template, and a
	 * closing semicolon; a missing semicolon records error 4.
	 */
	public void parseRule () throws ParserException {
		Rule rule = new Rule ();
		parseSymbol (rule);
		if (symbol == Symbol.SCOLON) {
			getSymbol();
		}
		else {
			error(4);
		}
		// Rules without a colon part have a null subst and only contribute tests to tsym.
		if(noErrors() == true) { 
			if(rule.subst != null)
				rules.add(rule);
		}
	}

	public void parseSymbol (Rule rule) throws ParserException {
		String sym = identifier;
		// Reusing an existing Tester merges the conditions of several rules for the same symbol.
		Tester tester = tsym.get(sym);
		
		rule.id = sym;
		if(tester == null)
			tester = new Tester ();
		getSymbol();
		parseCondition(tester);
		if(noErrors() == true)
			tsym.put(sym, tester);
		if (symbol == Symbol.COLON) {
			getSymbol();
			parseTemplate(rule);
		}
	}

	public void parseCondition (Tester tester) throws ParserException {
		if (symbol == Symbol.LBRCT) {
			getSymbol();
			parseTestList(tester);
			if (symbol == Symbol.RBRCT) {
				getSymbol();
			}
			else {
				error(5);
				skip (Symbol.COLON, Symbol.SCOLON, Symbol.IDENTIFIER);
			}
		}
	}

	/**
	 * Tests inside brackets are separated by semicolons; any other symbol ends the list.
	 */
	public void parseTestList (Tester tester) throws ParserException {
		boolean done = false;
		do {
			Test test = new Test ();
			parseTest(test);
			if(noErrors() == true)
				tester.add(test);
			if (symbol != Symbol.SCOLON)
				done = true;
			else
				getSymbol();
		} while(!done);
	}
	
	public void parseTest (Test test) throws ParserException {
		if (symbol == Symbol.IDENTIFIER) {
			String id = identifier;
			Method method;
			// The position of the identifier is saved before scanning on, so an unknown-method
			// error points at the name, not at what follows it.
			char[] ln = line;
			int lc = lineCount;
			int sp = scanPos;
			getSymbol();
			// A bare name binds to an Evaluator method taking MatchedElement; a name followed by
			// =, !=, ~ or !~ binds to one taking Token and reads arguments.
			if ((symbol != Symbol.EQ) && (symbol != Symbol.NEQ) && (symbol != Symbol.MATCH) && (symbol != Symbol.NMATCH))
				method = getMethod (id, MatchedElement.class);
			else {
				if (symbol == Symbol.EQ)
					test.op = Test.EQ;
				else if (symbol == Symbol.NEQ)
					test.op = Test.NEQ;
				else if (symbol == Symbol.MATCH)
					test.op = Test.MATCH;
				else if (symbol == Symbol.NMATCH)
					test.op = Test.NMATCH;
				method = getMethod (id, Token.class);
				parseArguments (test);
			}
			if (method == null)
				error (8, ln, lc, sp);
			else
				test.method = method;
		}
		else {
			error (2);
			skip(Symbol.SCOLON, Symbol.RBRCT);
		}
	}
	
	/**
	 * Looks up Evaluator's declared method named id plus an underscore with one parameter of the
	 * given class; any lookup failure yields null.
	 */
	public Method getMethod (String id, Class<?> cl) {
		Method method;
		try {
			method = Evaluator.class.getDeclaredMethod(id + "_", cl);
		}
		catch (Exception exception) {
			method = null;
		}
		return method;
	}
	
	public void parseArguments (Test test) throws ParserException {
		boolean done = false;
		LinkedList<String> args = new LinkedList<String> ();
		// Consumes the operator symbol so the loop starts at the first argument.
		getSymbol();
		do {
			if(symbol == Symbol.IDENTIFIER) {
				args.add(identifier);
				getSymbol();
			}
			else if (symbol == Symbol.STRING) {
				args.add(string);
				getSymbol();
			}
			else if (symbol == Symbol.RBRCT) {
				// An operator directly followed by ] (e.g. "pos=]") has no arguments and records
				// error 7.
				if(args.isEmpty() == true)
					error(7);
			}
			else {
				error(7);
				skip(Symbol.COMMA, Symbol.IDENTIFIER);
			}
			if(symbol == Symbol.COMMA)
				getSymbol();
			else
				done = true;
		} while(!done);
		// Arguments are stored only on a clean parse, so test.args stays unset after any error.
		if(noErrors() == true)
			test.args = args.toArray(new String[0]);
	}

	/**
	 * Builds the substitution as a QList of type 1 (sequence) or, when | appears, type 2
	 * (alternatives), where a one-symbol sequence is stored as its bare QSym. For example "a b |
	 * c?" gives alternatives [sequence [a, b], c with quantifier 1].
	 */
	public void parseTemplate (Rule rule) throws ParserException {
		boolean done = false;
		QList alternatives = null, sequence;

		do {
			sequence = null;

			do {
				boolean computeBaseForm;
				// A leading $ sets computeBaseForm on the following symbol.
				if (symbol == Symbol.DOLLAR) {
					computeBaseForm = true;
					getSymbol();
				} else
					computeBaseForm = false;
				if (symbol == Symbol.IDENTIFIER) {
					QSym sym = new QSym (identifier);
					sym.computeBaseForm = computeBaseForm;
					if (sequence == null)
						sequence = new QList(1);
					sequence.add(sym);
					getSymbol();
					// Quantifiers: ? sets 1, * sets 2, + sets 3; none leaves the QSym default.
					if (symbol == Symbol.QMARK) {
						getSymbol();
						sym.quantifier = 1;
					}
					else if (symbol == Symbol.STAR) {
						getSymbol();
						sym.quantifier = 2;
					}
					else if (symbol == Symbol.PLUS) {
						getSymbol();
						sym.quantifier = 3;
					}
				}
				else {
					error (3);
					skip (Symbol.IDENTIFIER);
				}
			} while(symbol == Symbol.IDENTIFIER || symbol == Symbol.DOLLAR);

			if (symbol == Symbol.OR) {
				getSymbol();
				if(alternatives == null)
					alternatives = new QList(2);
				if(sequence.size() > 1) 
					alternatives.add(sequence);
				else
					alternatives.add(sequence.getFirst());
			}
			else if (symbol == Symbol.SCOLON) 
				done = true;
		} while(done == false);
		// The last sequence has no trailing | and is added here.
		if(alternatives != null) 
			if(sequence.size() > 1) 
				alternatives.add(sequence);
			else
				alternatives.add(sequence.getFirst());
		// Without alternatives the plain sequence is kept even when it holds one symbol.
		rule.subst = (alternatives == null)? sequence: alternatives;
	}
	
	public void parsePatterns () {
		OrTemplate ot = new OrTemplate ();
		
		try {
			// Each pattern gets its own reader; getNextChar resumes correctly because the previous
			// pattern ended at EOF with loadNewLine set.
			for (String pat: patterns) {
				reader = new BufferedReader(new StringReader(pat));
				ot.add(parsePattern ());
				reader.close();
			}
			if(noErrors()) 
				template = ot;
			else
				template = null;
		} catch (IOException exception) {
			template = null;
		} catch (ParserException exception) {
			template = null;
		} 
		reportErrors();
	}
	
	public void parseSinglePattern () {
		try {
			reader = new BufferedReader(new StringReader(string));
			Template temp = parsePattern ();
			reader.close();
			if(noErrors()) 
				template = temp;
			else
				template = null;
		} catch (IOException exception) {
			template = null;
		} catch (ParserException exception) {
			template = null;
		} 
		reportErrors();
	}
	
	public Template parsePattern () throws ParserException {
		return parsePatternList (Symbol.EMPTY);
	}
	
	/**
	 * Parses until stopSym: EMPTY for a whole pattern, RPAR or RBRCT for a group. The first
	 * getSymbol reads the first token of a pattern or consumes the opening bracket of a group.
	 * Sequences become AndTemplates and | alternatives an OrTemplate, with one-element sequences
	 * unwrapped.
	 */
	public Template parsePatternList (Symbol stopSym) throws ParserException {
		CompoundTemplate alternatives, sequence;
		Template temp;
		
		getSymbol();
		alternatives = null;
		do {
			boolean afterHash;
			sequence = null;
			do {
				if (symbol == Symbol.LBRCT) {
					temp = parsePatternList (Symbol.RBRCT);
					// Square brackets mark the group optional with quantifier 1; parentheses only
					// group.
					temp.setQuantifier(1);
					if(sequence == null)
						sequence = new AndTemplate (temp);
					else
						sequence.add(temp);
				}
				else if (symbol == Symbol.LPAR) {
					temp = parsePatternList (Symbol.RPAR);
					if(sequence == null)
						sequence = new AndTemplate (temp);
					else
						sequence.add(temp);
				}
				else {
					if (symbol == Symbol.HASH) {
						afterHash = true;
						getSymbol();
					}
					else
						afterHash = false;
					if (symbol == Symbol.IDENTIFIER) {
						if(afterHash) {
							// Only "#adjp" is recognised after a hash; other names yield nothing
							// and are dropped without an error, and so is an alternative of them
							// alone.
							if(identifier.equals("adjp"))
								temp = Template.adjp;
							else
								temp = null;
						}
						else
							temp = new FormTemplate (identifier);
						getSymbol();
						if(temp != null) {
							if(sequence == null)
								sequence = new AndTemplate (temp);
							else
								sequence.add(temp);
						}
					}
					else {
						error (3);
						skip(Symbol.IDENTIFIER);
					}
				}
			} while(symbol == Symbol.IDENTIFIER || symbol == Symbol.HASH || symbol == Symbol.LPAR || symbol == Symbol.LBRCT); 
			if (symbol == Symbol.OR) {
				getSymbol();
				if(alternatives == null)
					alternatives = new OrTemplate ();
				// A sequence made only of dropped hash names contributes nothing; continue jumps
				// to the loop condition.
				if(sequence == null)
					continue;
				if(sequence.size() > 1) 
					alternatives.add(sequence);
				else
					alternatives.add(sequence.getFirst());
			}
		} while(symbol != stopSym);
		// Consumes the closing bracket or parenthesis of a group, leaving the next symbol read for
		// the caller.
		if(stopSym != Symbol.EMPTY)
			getSymbol();
		if(alternatives != null && sequence != null)
			if(sequence.size() > 1) 
				alternatives.add(sequence);
			else
				alternatives.add(sequence.getFirst());
		return (alternatives == null)? sequence: alternatives;
	}
	
	public void getSymbol () throws ParserException {
		if(grammarFile != null)
			getSymGrammar();
		else
			getSymPattern();
	}
	
	/**
	 * Grammar identifiers start with an ASCII letter and may go on with digits, underscore and
	 * hyphen; "!" must be followed by = or ~, else the symbol is UNKNOWN.
	 */
	public void getSymGrammar () throws ParserException {
		int ch;

		ch = SPACE;
		while(Character.isWhitespace(ch))
			ch = getNextChar();
		// getNextChar has already advanced past ch, so this is ch's own column; e.g. for "  abc"
		// reading 'a' leaves charCount 3 and scanPos 2.
		scanPos = charCount-1;
		if(isLetter(ch)) {
			buffer.setLength(0);
			while(isIdentifierChar(ch)) {
				buffer.append((char)ch);
				ch = getNextChar();
			}
			identifier = buffer.toString();
			symbol = Symbol.IDENTIFIER;
			// Pushes back the character that ended the identifier so the next call sees it; EOL
			// and EOF come from no line position and so are not pushed back.
			if(ch != SPACE && ch != EOF && ch != EOL)
				charCount--;
		}
		else if (ch == EXCLM) {
			ch = getNextChar();
			if(ch == EQ)
				symbol = Symbol.NEQ;
			else if(ch == TILDE) 
				symbol = Symbol.NMATCH;
			else
				symbol = Symbol.UNKNOWN;
		}
		else if (ch == QUOTE)
			getString();
		else if (ch == DOLLAR)
			symbol = Symbol.DOLLAR;
		else if (ch == EOF)
			symbol = Symbol.EMPTY;
		else if (ch == EQ)
			symbol = Symbol.EQ;
		else if (ch == QMARK)
			symbol = Symbol.QMARK;
		else if (ch == STAR)
			symbol = Symbol.STAR;
		else if (ch == PLUS)
			symbol = Symbol.PLUS;
		else if (ch == COLON)
			symbol = Symbol.COLON;
		else if (ch == SCOLON)
			symbol = Symbol.SCOLON;
		else if (ch == LBRCT)
			symbol = Symbol.LBRCT;
		else if (ch == RBRCT)
			symbol = Symbol.RBRCT;
		else if (ch == COMMA)
			symbol = Symbol.COMMA;
		else if (ch == VBAR)
			symbol = Symbol.OR;
		else if (ch == TILDE)
			symbol = Symbol.MATCH;
		else
			symbol = Symbol.UNKNOWN;
	}

	/**
	 * Pattern identifiers are runs of Character.isLetter, so digits, underscores and hyphens end
	 * them; a double slash still starts a comment, as getNextChar handles it.
	 */
	public void getSymPattern () throws ParserException {
		int ch;

		ch = SPACE;
		while(Character.isWhitespace(ch))
			ch = getNextChar();
		scanPos = charCount-1;
		if(Character.isLetter(ch)) {
			buffer.setLength(0);
			while(Character.isLetter(ch)) {
				buffer.append((char)ch);
				ch = getNextChar();
			}
			identifier = buffer.toString();
			symbol = Symbol.IDENTIFIER;
			if(ch != SPACE && ch != EOF && ch != EOL)
				charCount--;
		}
		else if (ch == HASH)
			symbol = Symbol.HASH;
		else if (ch == EOF)
			symbol = Symbol.EMPTY;
		else if (ch == LPAR)
			symbol = Symbol.LPAR;
		else if (ch == RPAR)
			symbol = Symbol.RPAR;
		else if (ch == LBRCT)
			symbol = Symbol.LBRCT;
		else if (ch == RBRCT)
			symbol = Symbol.RBRCT;
		else if (ch == VBAR)
			symbol = Symbol.OR;
		else
			symbol = Symbol.UNKNOWN;
	}
	
	/**
	 * Reads a quoted string after the opening quote: backslash-quote gives a quote, backslash at
	 * line end joins the next line, and any other backslash pair is kept as both characters. A
	 * string not closed before the end of its line records error 6 at the current character and
	 * skips to ].
	 */
	public void getString () throws ParserException {
		int ch;
		buffer.setLength(0);
		do {
			ch = getNextChar();
			if(ch != QUOTE)
				buffer.append((char)ch);
			if(ch == BSLASH) {
				ch = getNextChar();
				if(ch == QUOTE) {
					buffer.setCharAt(buffer.length()-1, (char)ch);
					ch = SPACE;
				}
				else if (ch == EOL) {
					buffer.setLength(buffer.length()-1);
					ch = SPACE;
				}
				else
					buffer.append((char)ch);
			}
		} while(ch != QUOTE && ch != EOL && ch != EOF);
		if (ch == QUOTE) {
			string = buffer.toString();
			symbol = Symbol.STRING;
		}
		else {
			string = null;
			symbol = Symbol.UNKNOWN;
			error(6, line, lineCount, charCount);
			skip(Symbol.RBRCT);
		}
	}
	
	/**
	 * Reads line by line; an empty line returns EOL while leaving loadNewLine set, so the next
	 * call reads the following line. Running past the end of a line returns one EOL first and
	 * loads the next line on the following call.
	 */
	public int getNextChar () throws ParserException {
		try {
			int ch;
			if (loadNewLine == true) {
				String l = reader.readLine();
				if(l == null)
					return EOF;
				else if(l.isEmpty() == true)
					return EOL;
				line = l.toCharArray();
				lineCount++;
				charCount = 0;
				loadNewLine = false;
			}
			else if(line.length <= charCount) {
				loadNewLine = true;
				return EOL;
			}
			ch = line[charCount++];
			if(ch != SLASH)
				return ch;
			// a double slash starts a comment that runs to the end of the line
			int nch = (charCount < line.length)? line[charCount]: EOF;
			if(nch != SLASH)
				return ch;
			String l = reader.readLine();
			if(l == null)
				return EOF;
			line = l.toCharArray();
			lineCount++;
			charCount = 0;
			return EOL;
		}
		catch(IOException exception) {
			// error(String) always throws, so this return is never reached.
			error (exception.getMessage());
			return EOF;
		}
	}
	
	public boolean isLetter(int ch) {
		if(ch >= 'A' && ch <= 'Z' || ch >= 'a' && ch <= 'z')
			return true;
		else
			return false;
	}
	
	public boolean isDigit(int ch) {
		if(ch >= '0' && ch <= '9')
			return true;
		else
			return false;
	}
	
	public boolean isIdentifierChar(int ch) {
		if(isLetter(ch) == true || isDigit(ch) == true || ch == '_' || ch == '-')
			return true;
		else
			return false;
	}

	/**
	 * Advances until the current symbol is in list or input ends; callers use it to resynchronise
	 * after an error.
	 */
	public void skip (Symbol... list) throws ParserException {
		while(belongs(symbol, list) == false && symbol != Symbol.EMPTY)
			getSymbol();
	}
	
	public boolean belongs (Symbol symbol, Symbol[] list) {
		for (Symbol s: list)
			if (s == symbol)
				return true;
		return false;
	}

	/**
	 * Errors while at end of input record error 1 and abort with ParserException. Otherwise only
	 * the first error at a given line and column is kept, so skip loops that hit the same token
	 * again add nothing.
	 */
	public void error (int err, char[] line, int lineCount, int scanPos) throws ParserException {
		if(symbol == Symbol.EMPTY) {
			errors.add(new ParserError (1));
			throw new ParserException ();
		}
			
		for (ParserError e: errors)
			if(e.lineNo == lineCount && e.pos == scanPos)
				return;
		errors.add(new ParserError(err, line, lineCount, scanPos));
	}

	public void error (String msg) throws ParserException {
		errors.add(new ParserError(msg));
		throw new ParserException ();
	}
	
	public void error (int err) throws ParserException {
		error(err, line, lineCount, scanPos);
	}
	
	public Template getTemplate () {
		return template;
	}
	
	public boolean noErrors () {
		if(errors.size() == 0)
			return true;
		else
			return false;
	}
	
	/**
	 * Compilation needs a single head; findHead records error 11 and returns null for
	 * self-reference or when every rule is referenced.
	 */
	public Template compileRules () throws ParserException  {
		Rule head = findHead ();
		return compile (head);
	}
	
	public Template compile (Rule rule) throws ParserException {
		if(rule == null) 
			return null;
		LinkedList<String> stack = new LinkedList<String>();
		stack.add(rule.id);
		return compile (rule, stack);
	}
	
	public Template compile (Rule rule, LinkedList<String> stack) throws ParserException {
		Tester tester = tsym.get(rule.id);
		return compile(rule.subst, tester, stack);
	}
	
	/**
	 * Type 1 QLists become AndTemplates, all others OrTemplates; nested sequences inside
	 * alternatives get no tester of their own.
	 */
	public Template compile (QList subst, Tester tester, LinkedList<String> stack) throws ParserException {
		CompoundTemplate tmp;

		if (subst.type == 1)
			tmp = new AndTemplate ();
		else
			tmp = new OrTemplate ();
		tmp.setTester(tester);
		for (Object obj: subst.elements) 
			if (obj instanceof QSym) {
				QSym qs = (QSym)obj;
				Template t = compile (qs, stack);
				if (t == null)
					break;
				else
					tmp.add(t);
			}
			else {
				QList ql = (QList)obj;
				tmp.add(compile(ql, null, stack));
			}
		return tmp;
	}

	/**
	 * stack holds the rule ids on the current expansion path, so a repeated id means a cycle and
	 * records error 11. For example s: a; a: b; b: a; reaches a with stack [s, a, b]. Symbols
	 * without a rule compile to SimpleTemplate leaves, and the symbol's quantifier, tester and
	 * base-form flag are applied to whatever is built.
	 */
	public Template compile (QSym qs, LinkedList<String> stack) throws ParserException {
		Template tmp;
		Rule rule = findRule (qs.id);
		Tester tester = tsym.get(qs.id);
		if(stack.contains(qs.id)) {
			errors.add(new ParserError(11));
			throw new ParserException ();
		}
		if(rule == null) 
			tmp = new SimpleTemplate ();
		else {
			stack.add(qs.id);
			tmp = compile (rule, stack);
			stack.removeLast();
		}
		tmp.setQuantifier(qs.quantifier);
		tmp.setTester(tester);
		tmp.setComputeBaseForm(qs.computeBaseForm);
		return tmp;
	}
	
	public Rule findRule (String id) {
		for (Rule r: rules)
			if (r.id.equals(id))
				return r;
		return null;
	}
	
	/**
	 * A head is a rule whose id appears in no rule's substitution. Several heads are joined under
	 * a synthetic "root" rule whose type 2 substitution lists them, so they compile as an
	 * OrTemplate.
	 */
	public Rule findHead () {
		LinkedList<Rule> head = null;
		for (Rule r1: rules) {
			String sym = r1.id;
			boolean found = false;
			for (Rule r2: rules) {
				QList subst = r2.subst;
				if(subst.contains(sym) == false)
					continue;
				// A rule whose substitution names its own id is a direct cycle and stops the
				// search with error 11.
				if (r1 == r2) {
					errors.add(new ParserError(11));
					return null;
				}
				found = true;
				break;
			}
			if (noErrors() == true)
				if (found == false) {
					if(head == null)
						head = new LinkedList<Rule>();
					head.add(r1);
				}
		}
		if(noErrors() == true) {
			if(head == null) {
				errors.add(new ParserError (11));
				return null;
			}
			else if(head.size() == 1)
				return head.getFirst();
			else  {
				Rule root = new Rule ("root");
				QList subst = new QList(2);
				for (Rule r: head) {
					QSym qs = new QSym(r.id);
					subst.add(qs);
				}
				root.subst = subst;
				return root;
			}
		}
		return null;
	}
}
