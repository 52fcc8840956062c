package ixveria;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

/**
 * The main window: choose a corpus, extract its terms, show them ranked with their forms, rank
 * them against contrastive terms, and save them.
 */
public class IxveRia extends JFrame {

	/**
	 * Indexed by contrastiveRankingMethod - 1, so the method has to be 1 to 4.
	 */
	private static final String[] METHODS = { "LL", "TFITF", "CSmw", "TW" };

	/**
	 * The fields of a term as Options > Save names them; the header of a saved file.
	 */
	private static final String[] FIELDS = { "#", "Rank", "Term (simplified form)", "Term (base form)",
		"C-value", "LL/TFITF/CSmw/TW", "Length", "Freq_s", "Freq_in", "Context #" };
	/**
	 * Header of the extra column written when all forms are saved.
	 */
	private static final String FORMS = "Forms";
	/**
	 * The fields the table shows, the comparison value (5) only while the terms are compared.
	 */
	private static final int[] TABLE_FIELDS = { 0, 1, 3, 4, 5, 6, 7, 8, 9 };
	/**
	 * Locale.ROOT keeps '.' as the decimal separator, so loadContrastiveTerms can parse saved
	 * values with Double.parseDouble. For example, 3.0 prints as "3" and 1.23456 as "1.235".
	 */
	private static final DecimalFormat FORMAT = new DecimalFormat("0.###", DecimalFormatSymbols.getInstance(Locale.ROOT));

	private Preferences prefs = new Preferences();
	private File[] selectedFiles;
	ExtractorEngine engine;
	/**
	 * The terms as ranked, with each one's rank (equal values share a rank).
	 */
	Term[] terms;
	/**
	 * Parallel to terms; ranks[i] belongs to terms[i].
	 */
	private int[] ranks;
	/**
	 * Contrastive terms by simplified form: {frequency, C-value}.
	 */
	private HashMap<String, double[]> contrastiveTerms;
	private String contrastivePath;
	private String stage;

	private JButton openButton = new JButton("Open corpus...");
	private JButton extractButton = new JButton("Extract");
	private JButton cancelButton = new JButton("Cancel");
	private JButton optionsButton = new JButton("Options...");
	private JButton saveButton = new JButton("Save results...");
	JLabel status = new JLabel("Choose a corpus.");
	private JProgressBar progress = new JProgressBar(0, 100);
	private TermTableModel model = new TermTableModel();
	JTable table = new JTable(model);
	FormsPanel formsPanel = new FormsPanel();
	private JScrollPane formsScrollPane = new JScrollPane(formsPanel);

	public static void main(String[] args) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				new IxveRia().setVisible(true);
			}
		});
	}

	public IxveRia() {
		super("IxveRia");
		setDefaultCloseOperation(EXIT_ON_CLOSE);

		JToolBar toolBar = new JToolBar();
		toolBar.setFloatable(false);
		add(toolBar, BorderLayout.NORTH);

		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		formsPanel.setScrollPane(formsScrollPane);
		formsScrollPane.setVisible(false);
		formsScrollPane.setPreferredSize(new Dimension(0, 120));
		JPanel center = new JPanel(new BorderLayout());
		center.add(new JScrollPane(table), BorderLayout.CENTER);
		center.add(formsScrollPane, BorderLayout.SOUTH);
		add(center, BorderLayout.CENTER);

		JPanel statusBar = new JPanel(new BorderLayout(8, 0));
		statusBar.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
		statusBar.add(status, BorderLayout.CENTER);
		progress.setVisible(false);
		statusBar.add(progress, BorderLayout.EAST);
		add(statusBar, BorderLayout.SOUTH);
		setRunning(false);

		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent event) {
				int row = table.getSelectedRow();
				// The table neither sorts nor filters, so a view row is an index into terms.
				formsPanel.setData((row >= 0) ? terms[row] : null);
				// the scroll pane is a validate root, so its showing or hiding lays out nothing else
				formsScrollPane.getParent().revalidate();
			}
		});
		ActionListener listener = new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				Object source = event.getSource();
				// Cancel is enabled only while running, and engine is set before then.
				if (source == openButton)
					openCorpus();
				else if (source == extractButton)
					extract();
				else if (source == cancelButton)
					engine.cancel();
				else if (source == optionsButton)
					options();
				else
					saveResults();
			}
		};
		for (JButton button : new JButton[] { openButton, extractButton, cancelButton, optionsButton, saveButton }) {
			toolBar.add(button);
			button.addActionListener(listener);
		}
		setSize(900, 650);
		setLocationRelativeTo(null);
	}

	private void setRunning(boolean running) {
		openButton.setEnabled(!running);
		// Extract needs a chosen corpus, and Save needs at least one term.
		extractButton.setEnabled(!running && selectedFiles != null);
		cancelButton.setEnabled(running);
		optionsButton.setEnabled(!running);
		saveButton.setEnabled(!running && terms != null && terms.length > 0);
		progress.setVisible(running);
	}

	// *****
	// *** Corpus and extraction
	// *****

	public void openCorpus() {
		JFileChooser chooser = new JFileChooser();
		chooser.setDialogTitle("Open Corpus");
		chooser.setMultiSelectionEnabled(true);
		chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
			setSelectedFiles(chooser.getSelectedFiles());
	}

	public void setSelectedFiles(File[] files) {
		selectedFiles = files;
		String names = "";
		for (File file : files)
			names += (names.isEmpty() ? "" : ", ") + file.getName();
		status.setText("Corpus: " + names);
		setRunning(false);
	}

	public File[] getSelectedFiles() {
		return selectedFiles;
	}

	/**
	 * Starts a new extraction over the chosen corpus; its end comes back through showResults.
	 */
	public void extract() {
		// Cleared first, so the old results leave the table and Save stays disabled until
		// showResults.
		terms = null;
		model.fireTableDataChanged();
		engine = new ExtractorEngine(this);
		setRunning(true);
		engine.start();
	}

	public void changeProgress(int stage) {
		// 0 means reading; any other stage is reported as collecting terms.
		this.stage = (stage == 0) ? "Reading" : "Collecting terms";
	}

	public void report(String fileName, int count) {
		showProgress(stage + " " + fileName + ": " + count + " phrases", -1);
	}

	public void report(int count, float value) {
		showProgress(stage + ": " + count + " terms", value);
	}

	public void report(int processed, int max, float value) {
		showProgress(stage + ": " + processed + " of " + max, value);
	}

	/**
	 * Shows the progress from the extraction's thread; a negative value leaves the bar running
	 * without a measure.
	 */
	private void showProgress(final String text, final float value) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				status.setText(text);
				progress.setIndeterminate(value < 0);
				// For example, 0.42 shows as 42 on a 0 to 100 bar.
				progress.setValue(Math.round(value * 100));
			}
		});
	}

	/**
	 * Each file, and each %% line of a text file, starts a new document.
	 */
	public int changeDocID(int docID) {
		return docID + 1;
	}

	public void showResults(final int nsent, final int ntok, final int nterms) {
		// Read on the calling thread, before the rest is handed to the event thread.
		final Term[] found = engine.getTerms();
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				// A null result becomes an empty array, so the table, compare and rank need no
				// null checks.
				terms = (found == null) ? new Term[0] : found;
				// Forms come first so the names are current when shown. compare has to run before
				// rank, which sorts by the comparison value.
				recalculateForms();
				compare();
				rank();
				status.setText(nsent + " sentences, " + ntok + " tokens, " + nterms + " terms");
				setRunning(false);
			}
		});
	}

	/**
	 * Base forms are calculated only while the preference is on; without them a term shows its
	 * simplified form.
	 */
	public void recalculateForms() {
		for (Term term : terms) {
			if (prefs.calculateBaseForms)
				term.calcBaseForm();
			else
				term.baseForm = null;
		}
	}

	// *****
	// *** Settings the extraction reads
	// *****

	public Preferences getPreferences() {
		return prefs;
	}

	public Set<String> getStopWords() {
		// Built once from stopWords and cached in prefs. Whoever changes stopWords has to set
		// stopWordSet back to null, or the old set is used.
		if (!prefs.checkStopWords || prefs.stopWords == null)
			return null;
		if (prefs.stopWordSet == null)
			prefs.stopWordSet = new HashSet<String>(prefs.stopWords);
		return prefs.stopWordSet;
	}

	public Template getCompoundPrepositions() {
		return prefs.removeCompoundPreps ? prefs.compoundPrepositions : null;
	}

	public Set<String> getCommonTerms() {
		if (!prefs.removeCommonTerms || prefs.commonTerms == null)
			return null;
		// Common terms are matched by simplified form only. The cache follows the same rule as
		// stopWordSet.
		if (prefs.commonTermSet == null) {
			prefs.commonTermSet = new HashSet<String>();
			for (CommonTerm term : prefs.commonTerms)
				prefs.commonTermSet.add(term.sf);
		}
		return prefs.commonTermSet;
	}

	public Template getSearchTemplate() {
		return prefs.template;
	}

	public boolean useNPMIMethod() {
		return prefs.useNPMIMethod;
	}

	public int NPMIMethod() {
		return prefs.NPMIMethod;
	}

	public float NPMIfactor() {
		// Stored as a percentage: 120 gives 1.2.
		return prefs.NPMIfactor / 100f;
	}

	/**
	 * Per-document counts are always kept, so that TW can be chosen without a new extraction.
	 */
	public boolean useDocID() {
		return true;
	}

	public boolean collectAllForms() {
		return prefs.collectAllForms;
	}

	/**
	 * Opens Options and, on OK, does what the changed settings need.
	 */
	public void options() {
		Options options = new Options(this);
		int answer = options.doDialog();
		// After the dialog closes, && binds before ||. Terms are reloaded on OK when asked to, and
		// on any answer when the chosen path differs from the loaded one.
		options.dispose();
		// a contrastive selection made in a cancelled dialog is undone too
		if (answer == Options.OK && prefs.reloadContrastiveTerms || !Objects.equals(prefs.contrastiveDataPath, contrastivePath))
			loadContrastiveTerms(prefs.contrastiveDataPath);
		if (answer != Options.OK)
			return;
		// A new extraction redoes forms, comparison and ranking through showResults, so the other
		// flags are skipped.
		if (prefs.extract && selectedFiles != null) {
			extract();
		}
		else if (terms != null) {
			// Ranking also refreshes the table, so any change that affects what is shown ends in
			// rank().
			if (prefs.recalculateForms)
				recalculateForms();
			if (prefs.compare)
				compare();
			if (prefs.compare || prefs.repaint || prefs.recalculateForms)
				rank();
		}
	}

	// *****
	// *** Contrastive ranking
	// *****

	/**
	 * Lets the user choose a results file saved from another corpus and loads it; returns its
	 * path, or null when cancelled or unreadable.
	 */
	public String openContrastiveCorpus() {
		// The old terms are dropped first, so cancelling leaves none loaded and returns null.
		loadContrastiveTerms(null);
		JFileChooser chooser = new JFileChooser();
		chooser.setDialogTitle("Select Contrastive Terms");
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
			loadContrastiveTerms(chooser.getSelectedFile().getPath());
		return contrastivePath;
	}

	public String getContrastiveCorpusName() {
		return (contrastivePath == null) ? null : new File(contrastivePath).getName();
	}

	/**
	 * Reads a results file: its header names the columns; it needs the simplified forms and
	 * Freq_s. A term's frequency is Freq_s plus Freq_in where that column is saved.
	 */
	public void loadContrastiveTerms(String path) {
		// Cleared before reading, so a failed read leaves no contrastive terms rather than the
		// previous ones.
		contrastiveTerms = null;
		contrastivePath = null;
		if (path == null)
			return;
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF8"));
			try {
				String line = reader.readLine();
				// An empty file has no header and fails the column check below.
				List<String> header = Arrays.asList((line == null) ? new String[0] : line.split("\t"));
				int sf = header.indexOf(FIELDS[2]);
				int cv = header.indexOf(FIELDS[4]);
				int fs = header.indexOf(FIELDS[7]);
				int fi = header.indexOf(FIELDS[8]);
				if (sf < 0 || fs < 0)
					throw new IOException(path + ": no columns " + FIELDS[2] + " and " + FIELDS[7]);
				HashMap<String, double[]> map = new HashMap<String, double[]>();
				while ((line = reader.readLine()) != null) {
					String[] f = line.split("\t");
					// A short line or a non-number throws a RuntimeException, caught below, and
					// the whole file is rejected. For example, Freq_s 3 and Freq_in 2 give a
					// frequency of 5.
					double freq = Double.parseDouble(f[fs]) + ((fi < 0) ? 0 : Double.parseDouble(f[fi]));
					// When a simplified form appears twice, the later line wins.
					map.put(f[sf], new double[] { freq, (cv < 0) ? 0 : Double.parseDouble(f[cv]) });
				}
				// Stored only after the whole file is read, so a partial map is never used.
				contrastiveTerms = map;
				contrastivePath = path;
			}
			finally {
				reader.close();
			}
		}
		catch (IOException | RuntimeException e) {
			ErrorViewer viewer = new ErrorViewer(this);
			viewer.showError(e.toString());
		}
	}

	/**
	 * True when the terms are ranked against contrastive terms.
	 */
	private boolean compared() {
		return prefs.applyContrastiveRanking && contrastiveTerms != null;
	}

	/**
	 * Gives each term its comparison value. a and b are the term's frequencies (or C-values) in
	 * this corpus and in the contrastive one, where an absent term has 0; N1 and N2 are their sums
	 * over all terms of each corpus.
	 */
	public void compare() {
		if (!compared())
			return;
		int method = prefs.contrastiveRankingMethod;
		// TW always uses frequencies, whatever useCValues says.
		boolean useCValues = prefs.useCValues && method != 4;
		double n1 = 0;
		double n2 = 0;
		for (Term term : terms)
			n1 += useCValues ? term.cvalue : term.frequency();
		for (double[] v : contrastiveTerms.values())
			n2 += v[useCValues ? 1 : 0];
		for (Term term : terms) {
			double[] v = contrastiveTerms.get(term.getSimplifiedForm());
			double a = useCValues ? term.cvalue : term.frequency();
			// For example, b = 0 and N2 = 999 give rf2 = 1/1000.
			double b = (v == null) ? 0 : v[useCValues ? 1 : 0];
			// the relative frequency in the contrastive corpus, add-one smoothed for absent terms
			double rf2 = (b + 1) / (n2 + 1);
			switch (method) {
			// With a = 10, b = 0 and N1 = N2 = 100: E1 = 5, so LL = 2 * 10 ln 2 ≈ 13.86. A zero
			// count adds 0, its limit.
			case 1:
				// LL = 2 (a ln(a/E1) + b ln(b/E2)), E1 = N1 (a+b) / (N1+N2), E2 = N2 (a+b) / (N1+N2)
				double e1 = n1 * (a + b) / (n1 + n2);
				double e2 = n2 * (a + b) / (n1 + n2);
				term.comparison = 2 * (((a > 0) ? a * Math.log(a / e1) : 0) + ((b > 0) ? b * Math.log(b / e2) : 0));
				break;
			// For example, a = 5 and rf2 = 1/1000 give 5 ln 1000 ≈ 34.5.
			case 2:
				// TFITF = a ln(1 / rf2)
				term.comparison = a * Math.log(1 / rf2);
				break;
			// A term with a = 1 gets 0, since ln 1 = 0.
			case 3:
				// CSmw = ln(a) (a/N1) / rf2, with ln(a) taken as 0 for a below 1
				term.comparison = Math.log(Math.max(a, 1)) * (a / n1) / rf2;
				break;
			default:
				// TW = alpha DR + beta DC; DR = (a/N1) / max(a/N1, b/N2); DC = -sum p ln p, p the
				// term's share of its occurrences in each document of this corpus
				double dr = (a / n1) / Math.max(a / n1, (n2 > 0) ? b / n2 : 0);
				// DR is 1 when the term is relatively at least as frequent here as there. An empty
				// contrastive corpus (N2 = 0) counts b/N2 as 0.
				double dc = 0;
				for (DocFreq df : term.getDocFreqs()) {
					// For counts 3 and 1 in two documents, p is 0.75 and 0.25 and DC ≈ 0.562. A
					// term in a single document gets DC = 0.
					double p = (double) df.freq / term.frequency();
					dc -= p * Math.log(p);
				}
				term.comparison = prefs.alpha * dr + prefs.beta * dc;
			}
		}
	}

	private boolean withinLimits(Term term) {
		// Both limits are strict: with minfrq 1, a term seen once is outside them.
		return (!prefs.applyContrastiveRankingForTopRankedTerms || term.cvalue > prefs.mincvalue)
			&& (!prefs.applyContrastiveRankingForFrequentTerms || term.frequency() > prefs.minfrq);
	}

	/**
	 * Orders the terms by C-value; when they are compared, the terms within the limits come
	 * first, ordered by their comparison value. Then shows them.
	 */
	public void rank() {
		final boolean compared = compared();
		final Comparator<Term> byValue = new Comparator<Term>() {
			public int compare(Term t1, Term t2) {
				// Terms within the limits come before all others, but only while compared.
				if (compared && withinLimits(t1) != withinLimits(t2))
					return withinLimits(t1) ? -1 : 1;
				if (compared && withinLimits(t1))
					return Double.compare(t2.comparison, t1.comparison);
				return Double.compare(t2.cvalue, t1.cvalue);
			}
		};
		Arrays.sort(terms, new Comparator<Term>() {
			public int compare(Term t1, Term t2) {
				int c = byValue.compare(t1, t2);
				// Equal values are ordered by key, so the order repeats across runs; equal values
				// still share a rank.
				return (c == 0) ? t1.key.compareTo(t2.key) : c;
			}
		});
		ranks = new int[terms.length];
		// Values 9, 7, 7, 4 give ranks 1, 2, 2, 4.
		for (int i = 0; i < terms.length; i++)
			ranks[i] = (i > 0 && byValue.compare(terms[i - 1], terms[i]) == 0) ? ranks[i - 1] : i + 1;
		// The column count depends on compared(), so the whole structure is rebuilt. That resets
		// column widths, so the term column's width is set after.
		model.fireTableStructureChanged();
		table.getColumnModel().getColumn(2).setPreferredWidth(400);
	}

	// *****
	// *** Table and saving
	// *****

	private Object field(int row, int field) {
		Term term = terms[row];
		switch (field) {
		case 0:
			// The position is 1-based and unique, unlike the rank.
			return row + 1;
		case 1:
			return ranks[row];
		case 2:
			return term.getSimplifiedForm();
		case 3:
			return term.getName();
		case 4:
			return FORMAT.format(term.cvalue);
		case 5:
			// Empty when not compared, so a saved Comparison column can hold empty cells.
			return compared() ? FORMAT.format(term.comparison) : "";
		case 6:
			return term.len;
		case 7:
			return term.freq_s;
		case 8:
			return term.freq_in;
		default:
			return term.contexts();
		}
	}

	public void saveResults() {
		JFileChooser chooser = new JFileChooser();
		chooser.setDialogTitle("Save Results");
		chooser.setSelectedFile(new File("Terms.txt"));
		if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
			try {
				saveResults(chooser.getSelectedFile());
			}
			catch (IOException e) {
				ErrorViewer viewer = new ErrorViewer(this);
				viewer.showError(e.toString());
			}
		}
	}

	/**
	 * Writes a header line and a line for each term as ranked, the chosen fields separated by tabs.
	 */
	public void saveResults(File file) throws IOException {
		// Has to stay in the order of FIELDS and of the cases in field().
		boolean[] chosen = { prefs.saveCount, prefs.saveRank, prefs.saveSF, prefs.saveBF, prefs.saveCV,
			prefs.saveComp, prefs.saveLen, prefs.saveFreqs, prefs.saveFreqin, prefs.saveContext };
		// Written as UTF8, the encoding loadContrastiveTerms reads, so a saved file can serve as
		// contrastive terms.
		PrintWriter pw = new PrintWriter(file, "UTF8");
		// Row -1 writes the header from FIELDS, the names loadContrastiveTerms looks for.
		for (int row = -1; row < terms.length; row++) {
			String line = "";
			for (int i = 0; i < FIELDS.length; i++)
				if (chosen[i])
					line += (line.isEmpty() ? "" : "\t") + ((row < 0) ? FIELDS[i] : field(row, i));
			if (prefs.saveAllForms) {
				line += "\t";
				// Forms are joined by ", ", each followed directly by its occurences() text. The
				// first form is found by identity.
				if (row < 0)
					line += FORMS;
				else
					for (Form form : terms[row].getForms())
						line += ((form == terms[row].getForms().getFirst()) ? "" : ", ") + form + form.occurences();
			}
			pw.println(line);
		}
		pw.close();
	}

	/**
	 * The table shows the term as base form or simplified form, and the comparison value only
	 * while the terms are compared.
	 */
	private class TermTableModel extends AbstractTableModel {

		private int field(int column) {
			int field = TABLE_FIELDS[column];
			// Without comparison, fields from 5 on shift up one. Columns 0 to 7 then show fields
			// 0, 1, 3, 4, 6, 7, 8, 9.
			return (field >= 5 && !compared()) ? field + 1 : field;
		}

		public int getRowCount() {
			return (terms == null) ? 0 : terms.length;
		}

		public int getColumnCount() {
			// Must agree with field(): the last TABLE_FIELDS entry is used only while compared.
			return compared() ? 9 : 8;
		}

		public String getColumnName(int column) {
			int field = field(column);
			if (field == 3)
				return "Term";
			// Named after the method in use, not the generic saved header.
			if (field == 5)
				return METHODS[prefs.contrastiveRankingMethod - 1];
			return FIELDS[field];
		}

		public Object getValueAt(int row, int column) {
			return IxveRia.this.field(row, field(column));
		}
	}
}
