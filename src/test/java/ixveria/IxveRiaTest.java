/*
 * Tests the main window end to end and holds helpers the other test classes use. Windows are built
 * and driven on the AWT event thread through invokeAndWait. extract() starts an extraction there,
 * joins the engine thread, then flushes the event queue, so whatever the run queued for the event
 * thread is done before assertions read the status, table or terms. write() makes temporary UTF-8
 * files for corpora, grammars and saved results, and every test disposes the window it opened.
 */
package ixveria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.swing.AbstractButton;
import javax.swing.JTextField;

import org.junit.Test;

public class IxveRiaTest {
	/**
	 * Relative path: tests run from the directory that holds samples/.
	 */
	static final File CORPUS = new File("samples/corpus.txt");

	static IxveRia window() throws Exception {
		// A one-element array lets the anonymous Runnable hand the window back to the calling
		// thread.
		final IxveRia[] ria = new IxveRia[1];
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				ria[0] = new IxveRia();
			}
		});
		return ria[0];
	}

	/**
	 * Chooses the files and extracts as the window's buttons do, and waits for the results.
	 */
	static void extract(final IxveRia ria, final File... files) throws Exception {
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				ria.setSelectedFiles(files);
				ria.extract();
			}
		});
		// join waits for the engine thread the extraction started. The flush after it lets the
		// event thread finish what the run queued for it.
		ria.engine.join();
		flush();
	}

	static void onEventThread(Runnable runnable) throws Exception {
		EventQueue.invokeAndWait(runnable);
	}

	/**
	 * Waits until the event thread has done what was queued for it.
	 */
	static void flush() throws Exception {
		// invokeAndWait runs tasks in queue order, so this empty task returns only after every
		// event queued before it.
		onEventThread(new Runnable() {
			public void run() {
			}
		});
	}

	static Term term(IxveRia ria, String key) {
		// Linear search by key. It returns null when no term has the key, which tests use to check
		// that a term was filtered out.
		for (Term t : ria.terms)
			if (t.key.equals(key))
				return t;
		return null;
	}

	static File write(String text) throws Exception {
		File file = File.createTempFile("ixveria", ".txt");
		// Removed when the JVM exits.
		file.deleteOnExit();
		// Written explicitly as UTF-8, since the texts hold Polish letters.
		PrintWriter pw = new PrintWriter(file, "UTF8");
		pw.print(text);
		pw.close();
		return file;
	}

	@Test
	public void startOpensTheMainWindow() throws Exception {
		// Exactly one visible IxveRia is expected. Hidden frames left from other tests are not
		// counted, and each shown frame is disposed.
		IxveRia.main(new String[0]);
		flush();
		int shown = 0;
		for (java.awt.Frame frame : java.awt.Frame.getFrames()) {
			if (frame instanceof IxveRia && frame.isVisible()) {
				shown++;
				frame.dispose();
			}
		}
		assertEquals(1, shown);
	}

	@Test
	public void extractionShowsCountsAndTermsRankedByCValue() throws Exception {
		IxveRia ria = window();
		extract(ria, CORPUS);
		// The status line and the table agree: 44 terms, 44 rows.
		assertEquals("12 sentences, 86 tokens, 44 terms", ria.status.getText());
		assertEquals(44, ria.table.getRowCount());
		// Column 2 holds the simplified form, and column 3 holds the C-value as text with two
		// decimals.
		assertEquals("dane", ria.table.getValueAt(0, 2));
		assertEquals("6.75", ria.table.getValueAt(0, 3));
		// C-values must be non-increasing down the list; equal values may come in any order.
		for (int i = 1; i < ria.terms.length; i++)
			assertTrue(ria.terms[i - 1].cvalue >= ria.terms[i].cvalue);

		// selecting a term shows its forms
		final int row = Arrays.asList(ria.terms).indexOf(term(ria, "pamięć operacyjny komputer"));
		final IxveRia window = ria;
		// Showing the window lets layout give the forms panel's scroll pane a real height.
		onEventThread(new Runnable() {
			public void run() {
				window.setVisible(true);
				window.table.setRowSelectionInterval(row, row);
			}
		});
		flush();
		// the forms panel's scroll pane is laid out below the table
		assertTrue(ria.formsPanel.getParent().getParent().getHeight() > 0);
		// Selecting the row fills the forms panel, so its preferred height is above zero.
		assertTrue(ria.formsPanel.getPreferredSize().height > 0);
		// however narrow the panel, its height holds all the forms drawn with their counts
		onEventThread(new Runnable() {
			public void run() {
				FormsPanel panel = window.formsPanel;
				// Checks 25 widths from 60 to 300. The panel is painted into a 1000-pixel-high
				// image, and every pixel from calcHeight's result down must stay white. calcHeight
				// thus never falls short of what paint draws.
				for (int width = 60; width <= 300; width += 10) {
					panel.setSize(width, 1000);
					int height = panel.calcHeight(window.terms[row].getForms());
					BufferedImage image = new BufferedImage(width, 1000, BufferedImage.TYPE_INT_RGB);
					panel.paint(image.getGraphics());
					for (int y = height; y < 1000; y++)
						for (int x = 0; x < width; x++)
							assertEquals(Color.white.getRGB(), image.getRGB(x, y));
				}
			}
		});
		ria.dispose();
	}

	@Test
	public void xcesTeiAndFoldersGiveTheSameTerms() throws Exception {
		IxveRia ria = window();
		// XCES and TEI encodings of one corpus must give the same counts and C-values.
		extract(ria, new File("samples/corpus-xces.xml"));
		assertEquals("6 sentences, 46 tokens, 26 terms", ria.status.getText());
		Term xces = term(ria, "pamięć operacyjny komputer");
		assertEquals(2, xces.freq_s);

		extract(ria, new File("samples/corpus-tei.xml"));
		assertEquals("6 sentences, 46 tokens, 26 terms", ria.status.getText());
		// A delta of 0: the two C-values must be equal, not just close.
		assertEquals(xces.cvalue, term(ria, "pamięć operacyjny komputer").cvalue, 0);

		// a token with no chosen interpretation ends at its </tok>
		extract(ria, write(new String(Files.readAllBytes(new File("samples/corpus-xces.xml").toPath()), "UTF8")
			.replace("<orth>zarządza</orth><lex disamb=\"1\">", "<orth>zarządza</orth><lex>")));
		// With no disamb="1", the token has no chosen lex, yet all counts still match.
		assertEquals("6 sentences, 46 tokens, 26 terms", ria.status.getText());

		// a folder is walked into its sub-folders, and a file of unknown format is skipped
		File dir = Files.createTempDirectory("corpus").toFile();
		// The corpus sits one level down in sub/, with a plain-text notes.txt beside it. The
		// counts equal those of the XCES file alone.
		File sub = new File(dir, "sub");
		sub.mkdir();
		Files.copy(new File("samples/corpus-xces.xml").toPath(), new File(sub, "corpus.xml").toPath());
		Files.write(new File(dir, "notes.txt").toPath(), "not a corpus\n".getBytes());
		extract(ria, dir);
		assertEquals("6 sentences, 46 tokens, 26 terms", ria.status.getText());
		ria.dispose();
	}

	@Test
	public void cancelStopsTheRunWithNoTerms() throws Exception {
		// This window is built directly, not through window(). Its report override cancels the
		// engine each time the extraction reports a file and count.
		IxveRia ria = new IxveRia() {
			@Override
			public void report(String fileName, int count) {
				engine.cancel();
			}
		};
		extract(ria, CORPUS);
		// Only the end of the status line is checked: a cancelled run ends with no terms and an
		// empty table.
		assertTrue(ria.status.getText().endsWith(" 0 terms"));
		assertEquals(0, ria.table.getRowCount());
		ria.dispose();
	}

	@Test
	public void filtersChangeTheResults() throws Exception {
		IxveRia ria = window();
		Preferences prefs = ria.getPreferences();
		// The lists come from the sample files. The compound prepositions are also parsed into the
		// template kept in prefs.compoundPrepositions.
		prefs.stopWords = new LinkedList<String>(Files.readAllLines(new File("samples/stopwords.txt").toPath()));
		prefs.compPreps = new LinkedList<String>(Files.readAllLines(new File("samples/compound-prepositions.txt").toPath()));
		Parser parser = new Parser(prefs.compPreps, null);
		parser.parse();
		prefs.compoundPrepositions = parser.getTemplate();
		prefs.commonTerms = new LinkedList<CommonTerm>(Arrays.asList(new CommonTerm("użytkownik", "użytkownik"),
			new CommonTerm("dane użytkownika", "dane użytkownik")));
		extract(ria, CORPUS);
		assertNull(term(ria, "nowoczesny system operacyjny"));
		// system operacyjny has freq_s 3 here, against 2 in the unfiltered run in TermTest.
		assertEquals(3, term(ria, "system operacyjny").freq_s);
		assertNull(term(ria, "błąd jądro system operacyjny"));
		assertNotNull(term(ria, "jądro system operacyjny"));
		assertNull(term(ria, "podstawa dane użytkownik"));
		assertNull(term(ria, "pomoc sieć komputerowy"));
		assertEquals(1, term(ria, "sieć komputerowy").freq_s);
		assertNull(term(ria, "dane użytkownik"));
		assertNull(term(ria, "użytkownik"));

		// The lists stay in prefs; clearing the three flags is enough for the next extraction to
		// apply none of them.
		prefs.checkStopWords = false;
		prefs.removeCompoundPreps = false;
		prefs.removeCommonTerms = false;
		extract(ria, CORPUS);
		assertNotNull(term(ria, "nowoczesny system operacyjny"));
		assertNotNull(term(ria, "podstawa dane użytkownik"));
		assertNotNull(term(ria, "dane użytkownik"));
		ria.dispose();
	}

	@Test
	public void savingWritesTheChosenFields() throws Exception {
		IxveRia ria = window();
		extract(ria, CORPUS);
		Preferences prefs = ria.getPreferences();
		// saveFreqs is left as it was, and the Freq_s column in the header shows it is on.
		prefs.saveRank = false;
		prefs.saveCV = false;
		prefs.saveFreqin = false;
		prefs.saveCount = true;
		prefs.saveBF = true;
		prefs.saveLen = true;
		File file = write("");
		ria.saveResults(file);
		List<String> lines = Files.readAllLines(file.toPath());
		// One header line plus the 44 terms of the sample corpus.
		assertEquals(45, lines.size());
		assertEquals("#\tTerm (simplified form)\tTerm (base form)\tLength\tFreq_s", lines.get(0));
		// Rank 1 is dane, the top term by C-value.
		assertEquals("1\tdane\tdane\t1\t3", lines.get(1));

		prefs.saveCount = false;
		prefs.saveBF = false;
		prefs.saveLen = false;
		prefs.saveFreqs = false;
		// With every other field off, only the simplified form and the forms list remain. Each
		// form carries a bracketed pair of counts.
		prefs.saveAllForms = true;
		ria.saveResults(file);
		lines = Files.readAllLines(file.toPath());
		assertEquals("Term (simplified form)\tForms", lines.get(0));
		assertTrue(lines.contains("dysk twardy\tdysku twardego[0,2], Dysk twardy[1,0]"));
		ria.dispose();
	}

	private static Object field(Options options, String name) throws Exception {
		// Reads a private Options field, so these tests depend on those field names.
		Field field = Options.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(options);
	}

	/**
	 * Options' OK raises just the flags of the settings that changed.
	 */
	@Test
	@SuppressWarnings("unchecked")
	public void optionsRaiseOnlyTheNeededWork() throws Exception {
		IxveRia ria = window();
		Preferences prefs = ria.getPreferences();
		// The dialog is never shown. Each savePreferences call applies its current fields to prefs
		// and sets the work flags.
		Options options = new Options(ria);
		((JTextField) field(options, "minfrq")).setText("5");
		options.savePreferences();
		// A frequency limit only changes what is shown, so repaint alone is raised.
		assertTrue(prefs.repaint);
		assertFalse(prefs.extract || prefs.compare || prefs.recalculateForms || prefs.reloadContrastiveTerms);
		assertEquals(5, prefs.minfrq);

		// A second call with nothing changed raises no flag, so each call clears the flags left by
		// the previous one.
		options.savePreferences();
		assertFalse(prefs.repaint || prefs.extract || prefs.compare || prefs.recalculateForms);

		((javax.swing.JCheckBox) field(options, "calculateBaseForms")).setSelected(false);
		// Turning base forms off asks only for the forms to be recalculated. Collecting all forms,
		// below, needs a new extraction.
		options.savePreferences();
		assertTrue(prefs.recalculateForms);
		assertFalse(prefs.extract || prefs.compare || prefs.repaint);

		((javax.swing.JCheckBox) field(options, "collectAllForms")).setSelected(true);
		options.savePreferences();
		assertTrue(prefs.extract);

		((javax.swing.JCheckBox) field(options, "applyContrastiveRanking")).setSelected(true);
		// Turning contrastive ranking on asks for comparison without extraction; turning it off
		// again only repaints.
		options.savePreferences();
		assertTrue(prefs.compare);
		assertFalse(prefs.extract);
		((javax.swing.JCheckBox) field(options, "applyContrastiveRanking")).setSelected(false);
		options.savePreferences();
		assertTrue(prefs.repaint);

		Field cp = Options.class.getDeclaredField("cp");
		cp.setAccessible(true);
		// Setting the private cp list acts as an edited compound-preposition list. OK then parses
		// it into a template and asks for extraction.
		cp.set(options, new LinkedList<String>(Arrays.asList("na podstawie")));
		options.savePreferences();
		assertTrue(prefs.extract);
		assertNotNull(prefs.compoundPrepositions);

		// a list edited in the dialog changes prefs only on OK, and then asks for an extraction
		prefs.stopWords = new LinkedList<String>(Arrays.asList("nowoczesny"));
		// The fresh dialog holds its own sw list, so an entry added there does not reach prefs
		// until savePreferences.
		options = new Options(ria);
		((LinkedList<String>) field(options, "sw")).add("błąd");
		assertEquals(Arrays.asList("nowoczesny"), prefs.stopWords);
		options.savePreferences();
		assertTrue(prefs.extract);
		assertEquals(Arrays.asList("nowoczesny", "błąd"), prefs.stopWords);

		// Clear drops the entry being edited with the list
		((AbstractButton) field(options, "addSWButton")).doClick();
		((AbstractButton) field(options, "clearSWButton")).doClick();
		((AbstractButton) field(options, "addSWButton")).doClick();
		// Only the second Add's empty entry is left.
		assertEquals(Arrays.asList(""), field(options, "sw"));

		// a C-value limit with a fraction is read back where the decimal separator is a comma
		Locale locale = Locale.getDefault();
		// Under a German locale, 2.5 is shown as 2,5. No repaint afterwards means the value read
		// back equals the one set. finally restores the default locale for later tests.
		Locale.setDefault(Locale.GERMANY);
		try {
			prefs.mincvalue = 2.5;
			new Options(ria).savePreferences();
		}
		finally {
			Locale.setDefault(locale);
		}
		assertFalse(prefs.repaint);
		ria.dispose();
	}

	/**
	 * Options > Grammar > Change grammar...: a grammar with errors leaves the built-in one, a good
	 * one is selected and used by the next extraction.
	 */
	@Test
	public void customGrammarFromOptions() throws Exception {
		IxveRia ria = window();
		Options options = new Options(ria);
		Object panel = field(options, "grammarPanel");
		// changeGrammar is looked up on the grammar panel's runtime class and called by
		// reflection. It returns true for the sample grammar.
		java.lang.reflect.Method change = panel.getClass().getMethod("changeGrammar", File.class);
		change.setAccessible(true);
		// The broken grammar prints its parse error, captured here. After OK, neither the
		// custom-grammar flag nor an extraction is set.
		assertTrue(GrammarTest.errorsOf(change, panel, write("np : noun ;\nnoun [foo=bar] ;\n")).contains("unknown test"));
		options.savePreferences();
		assertFalse(ria.getPreferences().useCustomGrammar || ria.getPreferences().extract);
		// An identity check: the built-in template object itself is still in use.
		assertTrue(ria.getSearchTemplate() == Template.searchTemplate);

		assertTrue((Boolean) change.invoke(panel, new File("samples/grammar.txt")));
		options.savePreferences();
		assertTrue(ria.getPreferences().useCustomGrammar && ria.getPreferences().extract);
		assertFalse(ria.getSearchTemplate() == Template.searchTemplate);
		// The sample grammar yields the same counts as the built-in one, as GrammarTest also
		// expects for its phrases.
		extract(ria, CORPUS);
		assertEquals("12 sentences, 86 tokens, 44 terms", ria.status.getText());
		ria.dispose();
	}
}
