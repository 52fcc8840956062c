/*
 * A modal options dialog that edits a working copy of the application's Preferences across four
 * tabs: filter lists (stop words, compound prepositions, common terms), grammar, search settings
 * and the fields to save. The constructor copies the lists, paths and template out of prefs, and
 * arrangeComponents builds the tab panels. Those panels read prefs for their initial control
 * states, and their listeners change only the working copies and the controls. doDialog shows this
 * panel in a new modal JDialog and returns OK only after the OK button has run savePreferences.
 * savePreferences writes each changed setting back into prefs and raises the flags extract,
 * compare, repaint, recalculateForms and reloadContrastiveTerms, which tell the caller what must
 * be recomputed. The three list tables share one model class and one editor class, and these pick
 * their list by comparing their table with swTable, cpTable or ctTable.
 */
package ixveria;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Holds the tab pane and the Cancel/OK row. doDialog wraps it in a JDialog, so all listeners that
 * use dialog expect doDialog to have run first.
 */
public class Options extends JPanel
{
/**
 * doDialog returns this value when OK committed the settings; Cancel or closing the window leaves
 * the -1 that doDialog starts with.
 */
public static final int OK =1;

/**
 * Text shown in the grammar name label whenever the built-in template is in use, both at startup
 * and after changeGrammar(false).
 */
private static final String BUILT_IN="built-in";

/**
 * The help texts below the search options: NO_NPMI_INFO while NPMI is off, METHOD1_INFO,
 * METHOD2_INFO and METHOD3_INFO for the chosen NPMI method, as setInfo() picks them.
 */
private static final String NO_NPMI_INFO=
	"<html>Find all places where the phrase can be divided according to the grammar rules.</html>";

/**
 * Each help text is wrapped in html tags so the info label renders it as HTML rather than as a
 * single plain line.
 */
private static final String METHOD1_INFO=
	"<html>"+
	"Always divide the phrase at the weakest connection point indicated by the "+
	"lowest NPMI value. Continue this process for the resulting subphrases even "+
	"if they do not conform to the grammar rules."+
	"</html>";

private static final String METHOD2_INFO=
	"<html>"+
	"Try to divide the phrase into subphrases so as to at least one of them safisfies "+
	"the grammar rules. Choose the weakest possible connection point according to NPMI "+
	"value to do the split. Continue this process for the resulting subphrases. If the "+
	"phrase cannot be split in such a way, use Method 1."+
	"</html>";

private static final String METHOD3_INFO=
	"<html>"+
	"Try to divide the phrase into subphrases so as to at least one of them safisfies "+
	"the grammar rules. Prefer cases where both phrases obtained after splitting are "+
	"accepted by the given grammar. This preference is expressed by the 'Preference "+
	"factor'. Choose the weakest possible connection point according to NPMI value to "+
	"do the split. Continue this process for the resulting subphrases. If the phrase "+
	"cannot be split in such a way, use Method 2."+
	"</html>";

/**
 * Supplies the Preferences object, the name of the contrastive corpus and the corpus chooser
 * opened by the Select button on the Search tab.
 */
private IxveRia controller;
/**
 * Within this class only savePreferences writes to prefs; every other handler works on the working
 * fields and controls, so Cancel leaves prefs as it was.
 */
private Preferences prefs;
/**
 * These start as copies of the lists held in prefs, so that only OK changes prefs and a changed
 * list is told from the one in prefs. A null list means no entries; an empty list is always
 * replaced by null.
 */
private LinkedList<String> sw;
private LinkedList<String> cp;
/**
 * Each CommonTerm is rebuilt from bf and sf rather than shared. The cell editor changes sf and bf
 * of the term objects in place, and without the copy those edits would reach prefs.commonTerms
 * before OK.
 */
private LinkedList<CommonTerm> ct;
/**
 * Path of the custom grammar last parsed without error. It is set only in changeGrammar(File), and
 * savePreferences copies it to prefs when it is non-null and differs.
 */
private String grammarPath;
/**
 * Set by the Select button only when the controller then reports a corpus name; it goes to prefs
 * at OK if non-null and changed.
 */
private String contrastiveDataPath;
/**
 * Used only once, to show the file name when the custom grammar is on as the dialog opens.
 */
private File grammarFile;
/**
 * Grammar template to hand to prefs at OK: the one from prefs at start, Template.searchTemplate
 * after choosing built-in, or the template parsed from a chosen file.
 */
private Template template;

/**
 * Created by doDialog and null before it. It serves as owner for the ErrorViewer and Parser
 * instances created by the handlers, so those handlers run only while the dialog is shown.
 */
private JDialog dialog;

private JTabbedPane tabbedPane;
private JTabbedPane innerTabbedPane;
private StopWordsPanel stopWordsPanel;
private CompPrepPanel compPrepPanel;
private CommonTermsPanel commonTermsPanel;
private GrammarPanel grammarPanel;
private SearchPanel searchPanel;
private SavePanel savePanel;

/**
 * The table model and editor compare their own table against these three fields to decide which
 * list they read and change, so the fields must be assigned before a model is installed.
 */
private JTable swTable;
private JTable cpTable;
private JTable ctTable;

private JCheckBox applyContrastiveRanking;
private JCheckBox topRankedOnly;
private JCheckBox frequentOnly;
private JCheckBox useCValues;
private JCheckBox NPMI;
private JCheckBox checkSW;
private JCheckBox removeCP;
private JCheckBox removeCT;
private JCheckBox mergeSW;
private JCheckBox mergeCP;
private JCheckBox mergeCT;
private JCheckBox showSimplifiedForms;
private JCheckBox calculateBaseForms;
private JCheckBox collectAllForms;

private JCheckBox countBox;
private JCheckBox rankBox;
private JCheckBox sfBox;
private JCheckBox bfBox;
private JCheckBox cvalueBox;
private JCheckBox compBox;
private JCheckBox lenBox;
private JCheckBox freqsBox;
private JCheckBox freqinBox;
private JCheckBox contextBox;
private JCheckBox saveAllFormsBox;

private JRadioButton standardGrammarButton;
private JRadioButton customGrammarButton;
private JRadioButton LLButton;
private JRadioButton TFITFButton;
private JRadioButton CSmwButton;
private JRadioButton TWButton;
private JRadioButton method1Button;
private JRadioButton method2Button;
private JRadioButton method3Button;

private JButton okButton;
private JButton cancelButton;
private JButton loadSWButton;
private JButton saveSWButton;
private JButton clearSWButton;
private JButton loadCPButton;
private JButton saveCPButton;
private JButton clearCPButton;
private JButton loadCTButton;
private JButton saveCTButton;
private JButton clearCTButton;
private JButton changeGrammar;
private JButton selectContrastiveData;
private JButton selectAllButton;
private JButton selectCCButton;
private JButton clearButton;

private PictButton addSWButton;
private PictButton removeSWButton;
private PictButton addCPButton;
private PictButton removeCPButton;
private PictButton addCTButton;
private PictButton removeCTButton;

private JTextField mincvalue;
private JTextField minfrq;
private JTextField alpha;
private JTextField beta;
private JTextField factor;

private JLabel grammarName;
private JLabel factorLabel;
private JLabel percentLabel;
private JLabel info;
private JLabel contrastiveDataLabel;
private JLabel contrastiveDataName;

private JLabel TWLabel;
private JLabel DRLabel;
private JLabel DCLabel;

/**
 * Reset to -1 by doDialog and set to OK only by the OK handler. doDialog reads it after the modal
 * setVisible call returns.
 */
private int answer;

/**
 * The working copies must exist before arrangeComponents runs, because the panels read sw, cp, ct
 * and grammarFile to set their buttons and labels.
 */
public Options(IxveRia controller)
	{
	super(new BorderLayout());
	setBorder(BorderFactory.createEmptyBorder(16,16,16,16));
	this.controller=controller;
	prefs=controller.getPreferences();
	if (prefs.stopWords!=null) sw=new LinkedList<String>(prefs.stopWords);
	if (prefs.compPreps!=null) cp=new LinkedList<String>(prefs.compPreps);
	if (prefs.commonTerms!=null)
		{
		ct=new LinkedList<CommonTerm>();
		for (CommonTerm t:prefs.commonTerms) ct.add(new CommonTerm(t.bf,t.sf));
		}
	contrastiveDataPath=prefs.contrastiveDataPath;
	grammarPath=prefs.grammarPath;
	template=prefs.template;
	// grammarFile exists only to show a name. A null path leaves it null, and the grammar panel
	// then reads its name only when prefs.useCustomGrammar is true.
	if (grammarPath==null) grammarFile=null;
	else grammarFile=new File(grammarPath);
	arrangeComponents();
	}

/**
 * Builds the tabs in a fixed order: Filters (with its inner tabs), Grammar, Search and Save. Each
 * panel constructor assigns the outer control fields that savePreferences and the other panels'
 * listeners read later, so all four must be built before OK can be pressed.
 */
public void arrangeComponents()
	{
	Box hbox=Box.createHorizontalBox();
	hbox.setBorder(BorderFactory.createEmptyBorder(8,0,0,0));
	
	tabbedPane=new JTabbedPane();
	innerTabbedPane=new JTabbedPane();
	tabbedPane.setFocusable(false);
	innerTabbedPane.setFocusable(false);
	stopWordsPanel=new StopWordsPanel();
	innerTabbedPane.addTab("Stop Words",stopWordsPanel);
	compPrepPanel=new CompPrepPanel();
	innerTabbedPane.addTab("Compound Prepositions",compPrepPanel);
	commonTermsPanel=new CommonTermsPanel();
	innerTabbedPane.addTab("Common Terms",commonTermsPanel);
	tabbedPane.addTab("Filters",innerTabbedPane);
	grammarPanel=new GrammarPanel();
	tabbedPane.addTab("Grammar",grammarPanel);
	searchPanel=new SearchPanel();
	tabbedPane.addTab("Search",searchPanel);
	savePanel=new SavePanel();
	tabbedPane.addTab("Save",savePanel);
	add(tabbedPane,BorderLayout.CENTER);
	
	hbox.add(Box.createHorizontalGlue());
	cancelButton=new JButton("Cancel");
	hbox.add(cancelButton);
	hbox.add(Box.createHorizontalStrut(16));
	okButton=new JButton("OK");
	hbox.add(okButton);
	//make buttons to be of the same height
	Dimension dim=cancelButton.getPreferredSize();
	okButton.setPreferredSize(dim);
	add(hbox,BorderLayout.SOUTH);
	
	// A cell still being edited holds text that is not yet in the lists. Committing it first runs
	// the editor's checks, and a refused entry (a compound preposition that does not parse)
	// returns false and keeps the dialog open.
	okButton.addActionListener(new ActionListener()
		{
		public void actionPerformed(ActionEvent event)
			{
			boolean ok;
			//if a table cell is being edited, complete editing
			if (swTable.isEditing())
				ok=swTable.getCellEditor().stopCellEditing();
			else if (cpTable.isEditing())
				ok=cpTable.getCellEditor().stopCellEditing();
			else if (ctTable.isEditing())
				ok=ctTable.getCellEditor().stopCellEditing();
			else ok=true;
			// savePreferences runs before answer is set and the dialog hidden. If it throws, for
			// example NumberFormatException from a numeric field, answer stays -1 and the dialog
			// stays visible. Hiding the modal dialog is what lets doDialog's setVisible call
			// return.
			if (ok)
				{
				savePreferences();
				answer=OK;
				dialog.setVisible(false);
				}
			}
		});

	// Hides the dialog without touching prefs; answer keeps the -1 set by doDialog, and any edits
	// to the working lists are not copied.
	cancelButton.addActionListener(new ActionListener()
		{
		public void actionPerformed(ActionEvent event)
			{
			dialog.setVisible(false);
			}
		});
	}

/**
 * Compares every control and working copy with prefs, stores the new value and raises the flag
 * naming the work it forces. extract is raised for filter, grammar and NPMI changes, compare for
 * contrastive ranking inputs, repaint for display thresholds and recalculateForms for the
 * base-form switch. All flags start false, so only changes made in this call raise them.
 */
public void savePreferences()
	{
	//assume that a result is not obtained (in case of an exception)
	prefs.reloadContrastiveTerms=false;
	prefs.recalculateForms=false;
	prefs.repaint=false;
	prefs.compare=false;
	prefs.extract=false;
	
	//Search
	boolean f;
	// Switching corpus comparison on needs the corpora compared (compare); switching it off only
	// needs the view redrawn (repaint).
	f=applyContrastiveRanking.isSelected();
	if (f!=this.prefs.applyContrastiveRanking)
		{
		this.prefs.applyContrastiveRanking=f;
		if (f) this.prefs.compare=true;
		else this.prefs.repaint=true;
		}
	f=topRankedOnly.isSelected();
	if (f!=this.prefs.applyContrastiveRankingForTopRankedTerms)
		{
		this.prefs.applyContrastiveRankingForTopRankedTerms=f;
		this.prefs.repaint=true;
		}
	f=frequentOnly.isSelected();
	if (f!=this.prefs.applyContrastiveRankingForFrequentTerms)
		{
		this.prefs.applyContrastiveRankingForFrequentTerms=f;
		this.prefs.repaint=true;
		}
	f=useCValues.isSelected();
	if (f!=this.prefs.useCValues)
		{
		this.prefs.useCValues=f;
		// A new C-value setting only matters while contrastive ranking is on. The check reads
		// prefs after the update above, so turning ranking on and changing this box in the same
		// session still sets compare.
		if (this.prefs.applyContrastiveRanking) this.prefs.compare=true;
		}
	f=NPMI.isSelected();
	if (f!=this.prefs.useNPMIMethod)
		{
		this.prefs.useNPMIMethod=f;
		this.prefs.extract=true;
		}
	f=checkSW.isSelected();
	if (f!=this.prefs.checkStopWords)
		{
		this.prefs.checkStopWords=f;
		this.prefs.extract=true;
		}
	// The merge boxes and the simplified-form box are stored without raising any flag. They only
	// steer later Load clicks and how the common-terms table is shown.
	this.prefs.mergeSW=mergeSW.isSelected();
	f=removeCP.isSelected();
	if (f!=this.prefs.removeCompoundPreps)
		{
		this.prefs.removeCompoundPreps=f;
		this.prefs.extract=true;
		}
	this.prefs.mergeCP=mergeCP.isSelected();
	f=removeCT.isSelected();
	if (f!=this.prefs.removeCommonTerms)
		{
		this.prefs.removeCommonTerms=f;
		this.prefs.extract=true;
		}
	this.prefs.mergeCT=mergeCT.isSelected();
	this.prefs.showSimplifiedForms=showSimplifiedForms.isSelected();
	// The custom radio button decides useCustomGrammar, since the two grammar buttons share one
	// ButtonGroup and exactly one of them is selected.
	f=customGrammarButton.isSelected();
	if (f!=this.prefs.useCustomGrammar)
		{
		this.prefs.useCustomGrammar=f;
		this.prefs.extract=true;
		}
	f=calculateBaseForms.isSelected();
	if (f!=this.prefs.calculateBaseForms)
		{
		this.prefs.calculateBaseForms=f;
		this.prefs.recalculateForms=true;
		}
	f=collectAllForms.isSelected();
	if (f!=this.prefs.collectAllForms)
		{
		this.prefs.collectAllForms=f;
		this.prefs.extract=true;
		}
	//contrastive ranking method:
	//1 - corpora-comparing log-likelihood (LL)
	//2 - Term Frequency Inverse Term Frequency (TFITF)
	//3 - Contrastive Selection of multi-word terms (CSmw)
	//4 - Term Weight (TW)
	//if a method is changed, corpora are to be compared again
	int m;
	// Example: with TWButton selected the first three tests fail and m becomes 4. The else also
	// yields 4 if no button in the group is selected.
	if (LLButton.isSelected()) m=1;
	else if (TFITFButton.isSelected()) m=2;
	else if (CSmwButton.isSelected()) m=3;
	else m=4;
	if (m!=this.prefs.contrastiveRankingMethod)
		{
		this.prefs.contrastiveRankingMethod=m;
		this.prefs.compare=true;
		}
	//useNPMIMethod+NPMIMethod
	if (method1Button.isSelected()) m=1;
	else if (method2Button.isSelected()) m=2;
	else m=3;
	if (m!=this.prefs.NPMIMethod)
		{
		this.prefs.NPMIMethod=m;
		this.prefs.extract=true;
		}
	
	//FILTERS
	//clear stopWordSet
	this.prefs.stopWordSet=null;
	//stopWords (LinkedList of Strings)
	//compare prefs.stopWords with sw
	f=compareLists(this.prefs.stopWords,sw);
	if (!f)
		{
		// prefs takes the working list object itself, which is null when every entry was removed.
		this.prefs.stopWords=sw;
		this.prefs.extract=true;
		}
	//prefs.compoundPrepositions is created
	//from prefs.compPreps, not from cp
	//that is why cp and prefs.compPreps are compared, not
	//prefs.compPreps and prefs.compoundPrepositions
	//compPreps (LinkedList of Strings)
	f=compareLists(this.prefs.compPreps,cp);
	if (!f)
		{
		this.prefs.compPreps=cp;
		this.prefs.extract=true;
		// Entries loaded from a file are not parsed one by one, so the whole list is parsed here
		// with the dialog as owner. The resulting template becomes prefs.compoundPrepositions, and
		// an empty list clears it.
		if (cp!=null)
			{
			Parser parser=new Parser(cp,dialog);
			parser.parse();
			this.prefs.compoundPrepositions=parser.getTemplate();
			}
		else this.prefs.compoundPrepositions=null;
		}
	//clear commonTermSet
	this.prefs.commonTermSet=null;
	//commonTerms (LinkedList of CommonTerms)
	f=compareLists(this.prefs.commonTerms,ct);
	if (!f)
		{
		this.prefs.commonTerms=ct;
		this.prefs.extract=true;
		}
	// If a grammar is changed, the file is to be re-read.
	// In order to show the filename in the grammar window,
	// the file name should be kept in prefs.
	// Since custom grammar file name can differ even if the grammar is
	// in fact the same, the file names are compared, not grammar templates.
	// If the name has changed, set flag 'extract' to true and
	// replace old grammar file name with the new one.
	if (grammarPath!=null)
		if (!grammarPath.equals(this.prefs.grammarPath))
			{
			this.prefs.grammarPath=grammarPath;
			if (this.prefs.useCustomGrammar) this.prefs.extract=true;
			}
	// If contrastive data are changed, the file is to be re-read
	if (contrastiveDataPath!=null)
		if (!contrastiveDataPath.equals(this.prefs.contrastiveDataPath))
			{
			this.prefs.contrastiveDataPath=contrastiveDataPath;
			if (this.prefs.applyContrastiveRanking)
				{
				this.prefs.reloadContrastiveTerms=true;
				this.prefs.compare=true;
				}
			}
	//the template is stored whether it has changed or not
	this.prefs.template=template;

	//---tables---
	double x;
	// The numeric fields are parsed with Double.parseDouble and Integer.parseInt. Text that does
	// not parse throws here, after the earlier settings and flags have already been written to
	// prefs.
	x=Double.parseDouble(mincvalue.getText());
	if (x!=this.prefs.mincvalue)
		{
		this.prefs.mincvalue=x;
		this.prefs.repaint=true;
		}
	x=Double.parseDouble(alpha.getText());
	if (x!=this.prefs.alpha)
		{
		this.prefs.alpha=x;
		this.prefs.compare=true;
		}	
	x=Double.parseDouble(beta.getText());
	if (x!=this.prefs.beta)
		{
		this.prefs.beta=x;
		this.prefs.compare=true;
		}	
	m=Integer.parseInt(minfrq.getText());
	if (m!=this.prefs.minfrq)
		{
		this.prefs.minfrq=m;
		this.prefs.repaint=true;
		}

	// The preference factor is a whole-number percent. Changing it forces extraction only when
	// NPMI is on with Method 3, the only method whose help text mentions the factor; both tests
	// read the values just stored above.
	m=Integer.parseInt(factor.getText());
	if (m!=this.prefs.NPMIfactor)
		{
		this.prefs.NPMIfactor=m;
		//if NPMI and method3 are used, re-calculate everything
		if (this.prefs.useNPMIMethod)
			if (this.prefs.NPMIMethod==3)
				this.prefs.extract=true;
		}
	
	//---fields to be saved---
	prefs.saveCount=countBox.isSelected();
	prefs.saveRank=rankBox.isSelected();
	prefs.saveSF=sfBox.isSelected();
	prefs.saveBF=bfBox.isSelected();
	prefs.saveCV=cvalueBox.isSelected();
	prefs.saveComp=compBox.isSelected();
	prefs.saveLen=lenBox.isSelected();
	prefs.saveFreqs=freqsBox.isSelected();
	prefs.saveFreqin=freqinBox.isSelected();
	prefs.saveContext=contextBox.isSelected();
	prefs.saveAllForms=saveAllFormsBox.isSelected();
	}

/**
 * The same reference, including both null, counts as equal; exactly one null or different sizes
 * counts as different. Otherwise the lists are equal when list1 contains every element of list2,
 * so order is ignored. Example: [a, b] against [b, a] has equal sizes and containsAll succeeds, so
 * the result is true.
 */
public boolean compareLists(LinkedList<?> list1,LinkedList<?> list2)
	{
	if (list1==list2) return true;
	if (list1==null || list2==null) return false;
	if (list1.size()!=list2.size()) return false;
	if (list1.containsAll(list2)) return true;
	else return false;
	}

/**
 * Before doDialog has run, dialog is null and this does nothing.
 */
public void dispose()
	{
	if (dialog!=null) dialog.dispose();
	}

/**
 * Each call builds a new modal JDialog around this panel. setVisible blocks until OK, Cancel or
 * the window's close box hides it; HIDE_ON_CLOSE makes closing behave like Cancel. OK is the
 * default button, so Enter triggers the OK handler. setLocationRelativeTo(null) centres the dialog
 * on the screen.
 */
public int doDialog()
	{
	answer=-1;
	dialog=new JDialog();
	dialog.setModal(true);
	dialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
	dialog.setTitle("Options");
	dialog.setResizable(false);
	dialog.getContentPane().add(this);
	dialog.getRootPane().setDefaultButton(okButton);
	dialog.pack();
	dialog.setLocationRelativeTo(null);
	dialog.setVisible(true);
	return answer;
	}

// *****
// *** Stop words
// *****

private class StopWordsPanel extends JPanel
	{
	public StopWordsPanel()
		{
		super(new BorderLayout());
		setBorder(BorderFactory.createEmptyBorder(16,16,16,16));
		arrangeComponents();
		}
	
	/**
	 * Builds the check box, the one-column table and the button rows, then wires the handlers. The
	 * final lines set the Clear and Save buttons from whether sw is null.
	 */
	public void arrangeComponents()
		{
		Box hbox=Box.createHorizontalBox();
		checkSW=new JCheckBox("Check for stop words:");
		hbox.add(checkSW);
		hbox.add(Box.createHorizontalGlue());
		add(hbox,BorderLayout.NORTH);
		
		swTable=new JTable();
		// swTable is already assigned, so the model's table == swTable test selects the stop-word
		// list.
		swTable.setModel(new SWCPCTTableModel(swTable));	
		swTable.setShowHorizontalLines(false);
		swTable.setShowVerticalLines(false);
		// With the header hidden and one column, the table reads as a plain list; cell selection
		// still lets several rows be picked for removal.
		swTable.setCellSelectionEnabled(true);
		swTable.setTableHeader(null);

		TableColumnModel columnModel=swTable.getColumnModel();
		TableColumn column=columnModel.getColumn(0);
		//alternating row colors and selection colors
		column.setCellRenderer(new RowRenderer());
		column.setCellEditor(new SWCPCTTableEditor(swTable));

		JScrollPane sp=new JScrollPane(swTable);
		sp.setBorder(BorderFactory.createLineBorder(Color.lightGray));
		add(sp,BorderLayout.CENTER);
	
		Box vbox=Box.createVerticalBox();
		vbox.add(Box.createVerticalStrut(2));
		hbox=Box.createHorizontalBox();
		addSWButton=new PictButton("plus.png",true);
		addSWButton.setBorder(BorderFactory.createLineBorder(Color.lightGray));
		hbox.add(addSWButton);
		removeSWButton=new PictButton("minus.png",true);
		// Stays disabled until the selection listener sees a selected row, so the remove handler
		// always has at least one row to work on.
		removeSWButton.setEnabled(false);
		removeSWButton.setBorder(BorderFactory.createLineBorder(Color.lightGray));
		hbox.add(removeSWButton);
		hbox.add(Box.createHorizontalGlue());
		vbox.add(hbox);
		vbox.add(Box.createVerticalStrut(8));
		hbox=Box.createHorizontalBox();

		JLabel label=new JLabel(" and merge ");
		loadSWButton=new JButton("Load...");
		mergeSW=new JCheckBox();
		mergeSW.setSelected(prefs.mergeSW);
		saveSWButton=new JButton("Save...");
		clearSWButton=new JButton("Clear");
		hbox.add(loadSWButton);
		hbox.add(label);
		hbox.add(mergeSW);
		hbox.add(Box.createHorizontalStrut(8));
		hbox.add(saveSWButton);
		hbox.add(Box.createHorizontalStrut(8));
		hbox.add(Box.createHorizontalGlue());
		hbox.add(clearSWButton);
		vbox.add(hbox);
		add(vbox,BorderLayout.SOUTH);

		swTable.getSelectionModel().addListSelectionListener(new ListSelectionListener()
			{
			public void valueChanged(ListSelectionEvent event)
				{
				int row=swTable.getSelectedRow();
				removeSWButton.setEnabled(row>=0);
				}
			});

		// Commits any open edit first; if the editor refuses it, nothing is added. Otherwise an
		// empty entry is appended and opened for editing. Example: with 3 entries, row 3 is added
		// and edited, and if it is left empty the editor's stopEditing removes it again.
		addSWButton.addActionListener(new ActionListener()
			{
			public void actionPerformed(ActionEvent event)
				{
				boolean ok;
				if (swTable.isEditing())
					ok=swTable.getCellEditor().stopCellEditing();
				else ok=true;
				if (ok)
					{
					SWCPCTTableModel model=(SWCPCTTableModel)swTable.getModel();
					if (sw==null) sw=new LinkedList<String>();
					int row=sw.size();
					sw.add("");
					model.fireTableRowsInserted(row,row);
					swTable.scrollRectToVisible(swTable.getCellRect(row,0,true));
					swTable.editCellAt(row,0);
					// sw cannot be null at this point, so both buttons end up enabled.
					clearSWButton.setEnabled(sw!=null);
					saveSWButton.setEnabled(sw!=null);
					}
				}
			});
		
		// getSelectedRows returns rows in ascending order, and each removal shifts later entries
		// down by one, hence row[i]-i. Example: rows 2 and 5 selected: index 2 is removed, then
		// index 5-1=4, which held the original row 5.
		removeSWButton.addActionListener(new ActionListener()
			{
			public void actionPerformed(ActionEvent event)
				{
				SWCPCTTableModel model=(SWCPCTTableModel)swTable.getModel();
				int row[]=swTable.getSelectedRows();
				if (row!=null)
					{
					for (int i=0;i<row.length;i++)
						{
						sw.remove(row[i]-i);
						if (sw.size()==0) sw=null;
						}
					model.fireTableRowsDeleted(row[0],row[row.length-1]);
					}
				clearSWButton.setEnabled(sw!=null);
				saveSWButton.setEnabled(sw!=null);
				}
			});
		
		// With merge on, the open cell is committed so its text is kept alongside the loaded
		// words. Without merge the list is about to be replaced, so the edit is cancelled.
		loadSWButton.addActionListener(new ActionListener()
			{
			public void actionPerformed(ActionEvent event)
				{
				boolean ok;
				if (swTable.isEditing())
					{
					//if the content of the current cell should be kept,
					//complete editing
					if  (mergeSW.isSelected())
						ok=swTable.getCellEditor().stopCellEditing();
					//otherwise cancel editing
					else
						{
						swTable.getCellEditor().cancelCellEditing();
						ok=true;
						}
					}
				else ok=true;
				if (ok)
					{
					JFileChooser chooser=new JFileChooser();
					chooser.setDialogTitle("Load Stop Words");
					chooser.setMultiSelectionEnabled(false);
					if (chooser.showOpenDialog(Options.this)==JFileChooser.APPROVE_OPTION)
						{
						File file=chooser.getSelectedFile();
						try (BufferedReader reader=new BufferedReader(new InputStreamReader(
								new FileInputStream(file),"UTF8")))
							{
							String line;
							// This runs only after the file has opened, so a file that cannot be
							// opened leaves the current list untouched.
							if (!mergeSW.isSelected()) sw=null;
							do
								{
								line=reader.readLine();
								if (line!=null)
									{
									// Lines are trimmed, blank lines skipped and entries already
									// present skipped, including those kept by merging. Example: a
									// file holding "the", " a ", "" and "the" yields [the, a].
									line=line.trim();
									if (!line.isEmpty())
										{
										if (sw==null)
											sw=new LinkedList<String>();
										if (!sw.contains(line))
											sw.add(line);
										}
									}
								} while (line!=null);
							}
						catch (IOException e)
							{
							ErrorViewer viewer=new ErrorViewer(dialog);
							viewer.showError(e.toString());
							}
						// The table is refreshed even after a read error, so it shows whatever sw
						// holds, possibly a partly read file.
						SWCPCTTableModel model=(SWCPCTTableModel)swTable.getModel();
						model.fireTableDataChanged();
						}
					}
				clearSWButton.setEnabled(sw!=null);
				saveSWButton.setEnabled(sw!=null);
				}
			});

		// Commits the open edit, then writes one entry per line in UTF-8, the same layout the Load
		// handler reads back.
		saveSWButton.addActionListener(new ActionListener()
			{
			public void actionPerformed(ActionEvent event)
				{
				boolean ok;
				if (swTable.isEditing())
					ok=swTable.getCellEditor().stopCellEditing();
				else ok=true;
				if (ok)
					{
					JFileChooser chooser=new JFileChooser();
					chooser.setDialogTitle("Save Stop Words");
					chooser.setSelectedFile(new File("StopWords.txt"));
					if (chooser.showSaveDialog(Options.this)==JFileChooser.APPROVE_OPTION)
						{
						File file=chooser.getSelectedFile();
						try
							{
							PrintWriter pw=new PrintWriter(file,"UTF8");
							if (sw!=null)
								for (String s:sw) pw.println(s);
							pw.flush();
							pw.close();
							}
						catch (FileNotFoundException e)
							{
							ErrorViewer viewer=new ErrorViewer(dialog);
							viewer.showError(e.toString());
							}
						catch (UnsupportedEncodingException e)
							{
							ErrorViewer viewer=new ErrorViewer(dialog);
							viewer.showError(e.toString());
							}
						}
					}
				}
			});

		// The edit is cancelled first so the editor does not write into a list that is being
		// discarded. sw is non-null here because Clear is enabled only while sw is non-null.
		clearSWButton.addActionListener(new ActionListener()
			{
			public void actionPerformed(ActionEvent event)
				{
				SWCPCTTableModel model=(SWCPCTTableModel)swTable.getModel();
				// an entry being edited goes with the list
				if (swTable.isEditing()) swTable.getCellEditor().cancelCellEditing();
				int s=sw.size();
				sw=null;
				model.fireTableRowsDeleted(0,s);
				clearSWButton.setEnabled(false);
				saveSWButton.setEnabled(false);
				}
			});

		clearSWButton.setEnabled(sw!=null);
		saveSWButton.setEnabled(sw!=null);
		checkSW.setSelected(prefs.checkStopWords);
		}
	} // StopWordsPanel

// *****
// *** Compound Prepositions
// *****

private class CompPrepPanel extends JPanel
	{
	public CompPrepPanel()
		{
		super(new BorderLayout());
		setBorder(BorderFactory.createEmptyBorder(16,16,16,16));
		arrangeComponents();
		}
	
	/**
	 * Same layout and handlers as the stop-word panel, working on cp and cpTable. Entries typed
	 * into a cell are checked by the Parser in the editor, while the whole list is parsed again at
	 * OK.
	 */
	public void arrangeComponents()
		{
		Box hbox=Box.createHorizontalBox();
		removeCP=new JCheckBox("Remove compound prepositions:");
		hbox.add(removeCP);
		hbox.add(Box.createHorizontalGlue());
		add(hbox,BorderLayout.NORTH);
		
		cpTable=new JTable();
		cpTable.setModel(new SWCPCTTableModel(cpTable));	
		cpTable.setShowHorizontalLines(false);
		cpTable.setShowVerticalLines(false);
		cpTable.setCellSelectionEnabled(true);
		cpTable.setTableHeader(null);
		
		TableColumnModel columnModel=cpTable.getColumnModel();
		TableColumn column=columnModel.getColumn(0);
		//alternating row colors and selection colors
		column.setCellRenderer(new RowRenderer());
		column.setCellEditor(new SWCPCTTableEditor(cpTable));
		
		JScrollPane sp=new JScrollPane(cpTable);
		sp.setBorder(BorderFactory.createLineBorder(Color.lightGray));
		add(sp,BorderLayout.CENTER);

		Box vbox=Box.createVerticalBox();
		vbox.add(Box.createVerticalStrut(2));
		hbox=Box.createHorizontalBox();
		addCPButton=new PictButton("plus.png",true);
		addCPButton.setBorder(BorderFactory.createLineBorder(Color.lightGray));
		hbox.add(addCPButton);
		removeCPButton=new PictButton("minus.png",true);
		removeCPButton.setEnabled(false);
		removeCPButton.setBorder(BorderFactory.createLineBorder(Color.lightGray));
		hbox.add(removeCPButton);
		hbox.add(Box.createHorizontalGlue());
		vbox.add(hbox);
		vbox.add(Box.createVerticalStrut(8));
		hbox=Box.createHorizontalBox();
		
		JLabel label=new JLabel(" and merge ");
		loadCPButton=new JButton("Load...");
		mergeCP=new JCheckBox();
		mergeCP.setSelected(prefs.mergeCP);
		saveCPButton=new JButton("Save...");
		clearCPButton=new JButton("Clear");
		hbox.add(loadCPButton);
		hbox.add(label);
		hbox.add(mergeCP);
		hbox.add(Box.createHorizontalStrut(8));
		hbox.add(saveCPButton);
		hbox.add(Box.createHorizontalStrut(8));
		hbox.add(Box.createHorizontalGlue());
		hbox.add(clearCPButton);
		vbox.add(hbox);
		add(vbox,BorderLayout.SOUTH);
		
		cpTable.getSelectionModel().addListSelectionListener(new ListSelectionListener()
			{
			public void valueChanged(ListSelectionEvent event)
				{
				int row=cpTable.getSelectedRow();
				removeCPButton.setEnabled(row>=0);
				}
			});
		
		// Commits the open edit, appends an empty entry and starts editing it; an entry left empty
		// is removed when editing stops.
		addCPButton.addActionListener(new ActionListener()
			{
			public void actionPerformed(ActionEvent event)
				{
				boolean ok;
				if (cpTable.isEditing())
					ok=cpTable.getCellEditor().stopCellEditing();
				else ok=true;
				if (ok)
					{
					SWCPCTTableModel model=(SWCPCTTableModel)cpTable.getModel();
					if (cp==null) cp=new LinkedList<String>();
					int row=cp.size();
					cp.add("");
					model.fireTableRowsInserted(row,row);
					cpTable.scrollRectToVisible(cpTable.getCellRect(row,0,true));					
					cpTable.editCellAt(row,0);
					clearCPButton.setEnabled(cp!=null);
					saveCPButton.setEnabled(cp!=null);
					}
				}
			});

		// Removes the selected rows in ascending order, with row[i]-i making up for the shift
		// caused by each earlier removal; the last removal turns an empty list into null.
		removeCPButton.addActionListener(new ActionListener()
			{
			public void actionPerformed(ActionEvent event)
				{
				SWCPCTTableModel model=(SWCPCTTableModel)cpTable.getModel();
				int row[]=cpTable.getSelectedRows();
				if (row!=null)
					{
					for (int i=0;i<row.length;i++)
						{
						cp.remove(row[i]-i);
						if (cp.size()==0) cp=null;
						}
					model.fireTableRowsDeleted(row[0],row[row.length-1]);
					}
				clearCPButton.setEnabled(cp!=null);
				saveCPButton.setEnabled(cp!=null);
				}
			});
		
		loadCPButton.addActionListener(new ActionListener()
			{
			public void actionPerformed(ActionEvent event)
				{
				boolean ok;
				if (cpTable.isEditing())
					{
					//if the content of the current cell should be kept,
					//complete editing
					if  (mergeCP.isSelected())
						ok=cpTable.getCellEditor().stopCellEditing();
					//otherwise cancel editing
					else
						{
						cpTable.getCellEditor().cancelCellEditing();
						ok=true;
						}
					}
				else ok=true;
				if (ok)
					{
					JFileChooser chooser=new JFileChooser();
					chooser.setDialogTitle("Load Compound Prepositions");
					chooser.setMultiSelectionEnabled(false);
					if (chooser.showOpenDialog(Options.this)==JFileChooser.APPROVE_OPTION)
						{
						File file=chooser.getSelectedFile();
						// Unlike the stop-word loader, the list is dropped before the file is
						// opened. When merge is off, a file that cannot be opened therefore still
						// leaves the list empty.
						if (!mergeCP.isSelected()) cp=null;
						try (BufferedReader reader=new BufferedReader(new InputStreamReader(
								new FileInputStream(file),"UTF8")))
							{
							String line;
							do
								{
								line=reader.readLine();
								if (line!=null)
									{
									// Trimmed, blank lines skipped and duplicates dropped. Loaded
									// lines are not parsed here; an entry the grammar does not
									// accept surfaces only when savePreferences parses the whole
									// list.
									line=line.trim();
									if (!line.isEmpty())
										{
										if (cp==null) cp=new LinkedList<String>();
										if (!cp.contains(line)) cp.add(line);
										}
									}
								} while (line!=null);
							}
						catch (IOException e)
							{
							ErrorViewer viewer=new ErrorViewer(dialog);
							viewer.showError(e.toString());
							}
						SWCPCTTableModel model=(SWCPCTTableModel)cpTable.getModel();
						model.fireTableDataChanged();
						}
					}
				clearCPButton.setEnabled(cp!=null);
				saveCPButton.setEnabled(cp!=null);
				}
			});
		
		saveCPButton.addActionListener(new ActionListener()
			{
			public void actionPerformed(ActionEvent event)
				{
				boolean ok;
				if (cpTable.isEditing())
					ok=cpTable.getCellEditor().stopCellEditing();
				else ok=true;
				if (ok)
					{
					JFileChooser chooser=new JFileChooser();
					chooser.setDialogTitle("Save Compound Prepositions");
					chooser.setSelectedFile(new File("CompoundPrepositions.txt"));
					if (chooser.showSaveDialog(Options.this)==JFileChooser.APPROVE_OPTION)
						{
						File file=chooser.getSelectedFile();
						try
							{
							PrintWriter pw=new PrintWriter(file,"UTF8");
							if (cp!=null)
								for (String s:cp) pw.println(s);
							pw.flush();
							pw.close();
							}
						catch (FileNotFoundException e)
							{
							ErrorViewer viewer=new ErrorViewer(dialog);
							viewer.showError(e.toString());
							}
						catch (UnsupportedEncodingException e)
							{
							ErrorViewer viewer=new ErrorViewer(dialog);
							viewer.showError(e.toString());
							}
						}
					}
				}
			});
		
		// Cancels any open edit before dropping the list, then disables Clear and Save because no
		// entries remain.
		clearCPButton.addActionListener(new ActionListener()
			{
			public void actionPerformed(ActionEvent event)
				{
				SWCPCTTableModel model=(SWCPCTTableModel)cpTable.getModel();
				// an entry being edited goes with the list
				if (cpTable.isEditing()) cpTable.getCellEditor().cancelCellEditing();
				int s=cp.size();
				cp=null;
				model.fireTableRowsDeleted(0,s);
				clearCPButton.setEnabled(false);
				saveCPButton.setEnabled(false);
				}
			});
		
		clearCPButton.setEnabled(cp!=null);
		saveCPButton.setEnabled(cp!=null);
		removeCP.setSelected(prefs.removeCompoundPreps);
		}
	} // CompPrepPanel

// *****
// *** Common Terms
// *****

private class CommonTermsPanel extends JPanel
	{
	public CommonTermsPanel()
		{
		super(new BorderLayout());
		setBorder(BorderFactory.createEmptyBorder(16,16,16,16));
		arrangeComponents();
		}
	
	/**
	 * Same layout as the other list panels plus a box that switches the table between simplified
	 * and base forms. Each row is one CommonTerm whose shown text depends on that box.
	 */
	public void arrangeComponents()
		{
		Box hbox=Box.createHorizontalBox();
		removeCT=new JCheckBox("Remove common terms:");
		hbox.add(removeCT);
		hbox.add(Box.createHorizontalGlue());
		add(hbox,BorderLayout.NORTH);
		
		ctTable=new JTable();
		ctTable.setModel(new SWCPCTTableModel(ctTable));	
		ctTable.setShowHorizontalLines(false);
		ctTable.setShowVerticalLines(false);
		ctTable.setCellSelectionEnabled(true);
		ctTable.setTableHeader(null);
		
		TableColumnModel columnModel=ctTable.getColumnModel();
		TableColumn column=columnModel.getColumn(0);
		//alternating row colors and selection colors
		column.setCellRenderer(new RowRenderer());
		column.setCellEditor(new SWCPCTTableEditor(ctTable));
		
		JScrollPane sp=new JScrollPane(ctTable);
		sp.setBorder(BorderFactory.createLineBorder(Color.lightGray));
		add(sp,BorderLayout.CENTER);

		Box vbox=Box.createVerticalBox();
		vbox.add(Box.createVerticalStrut(2));
		hbox=Box.createHorizontalBox();
		addCTButton=new PictButton("plus.png",true);
		addCTButton.setBorder(BorderFactory.createLineBorder(Color.lightGray));
		hbox.add(addCTButton);
		removeCTButton=new PictButton("minus.png",true);
		removeCTButton.setEnabled(false);
		removeCTButton.setBorder(BorderFactory.createLineBorder(Color.lightGray));
		hbox.add(removeCTButton);
		hbox.add(Box.createHorizontalGlue());
		showSimplifiedForms=new JCheckBox("Show simplified forms");
		showSimplifiedForms.setSelected(prefs.showSimplifiedForms);
		hbox.add(showSimplifiedForms);
		vbox.add(hbox);
		vbox.add(Box.createVerticalStrut(8));
		hbox=Box.createHorizontalBox();

		JLabel label=new JLabel(" and merge ");
		loadCTButton=new JButton("Load...");
		mergeCT=new JCheckBox();
		mergeCT.setSelected(prefs.mergeCT);
		saveCTButton=new JButton("Save...");
		clearCTButton=new JButton("Clear");
		hbox.add(loadCTButton);
		hbox.add(label);
		hbox.add(mergeCT);
		hbox.add(Box.createHorizontalStrut(8));
		hbox.add(saveCTButton);
		hbox.add(Box.createHorizontalStrut(8));
		hbox.add(Box.createHorizontalGlue());
		hbox.add(clearCTButton);
		vbox.add(hbox);
		add(vbox,BorderLayout.SOUTH);
		
		ctTable.getSelectionModel().addListSelectionListener(new ListSelectionListener()
			{
			public void valueChanged(ListSelectionEvent event)
				{
				int row=ctTable.getSelectedRow();
				removeCTButton.setEnabled(row>=0);
				}
			});
		
		addCTButton.addActionListener(new ActionListener()
			{
			public void actionPerformed(ActionEvent event)
				{
				boolean ok;
				if (ctTable.isEditing())
					ok=ctTable.getCellEditor().stopCellEditing();
				else ok=true;
				if (ok)
					{
					SWCPCTTableModel model=(SWCPCTTableModel)ctTable.getModel();
					if (ct==null) ct=new LinkedList<CommonTerm>();
					int row=ct.size();
					// A new term starts without forms. When its edit is committed, the editor
					// fills the form that is not shown from the one that was typed.
					ct.add(new CommonTerm());
					model.fireTableRowsInserted(row,row);
					ctTable.scrollRectToVisible(ctTable.getCellRect(row,0,true));					
					ctTable.editCellAt(row,0);
					clearCTButton.setEnabled(ct!=null);
					saveCTButton.setEnabled(ct!=null);
					}
				}
			});

		removeCTButton.addActionListener(new ActionListener()
			{
			public void actionPerformed(ActionEvent event)
				{
				SWCPCTTableModel model=(SWCPCTTableModel)ctTable.getModel();
				int row[]=ctTable.getSelectedRows();
				if (row!=null)
					{
					for (int i=0;i<row.length;i++)
						{
						ct.remove(row[i]-i);
						if (ct.size()==0) ct=null;
						}
					model.fireTableRowsDeleted(row[0],row[row.length-1]);
					}
				clearCTButton.setEnabled(ct!=null);
				saveCTButton.setEnabled(ct!=null);
				}
			});
		
		loadCTButton.addActionListener(new ActionListener()
			{
			public void actionPerformed(ActionEvent event)
				{
				boolean ok;
				if (ctTable.isEditing())
					{
					//if the content of the current cell should be kept,
					//complete editing
					if  (mergeCT.isSelected())
						ok=ctTable.getCellEditor().stopCellEditing();
					//otherwise cancel editing
					else
						{
						ctTable.getCellEditor().cancelCellEditing();
						ok=true;
						}
					}
				else ok=true;
				if (ok)
					{
					JFileChooser chooser=new JFileChooser();
					chooser.setDialogTitle("Load Common Terms");
					chooser.setMultiSelectionEnabled(false);
					if (chooser.showOpenDialog(Options.this)==JFileChooser.APPROVE_OPTION)
						{
						File file=chooser.getSelectedFile();
						try (BufferedReader reader=new BufferedReader(new InputStreamReader(
								new FileInputStream(file),"UTF8")))
							{
							String line;
							String bf;
							String sf;
							int index;
							// Unlike the other loaders, duplicate common terms are not filtered;
							// each non-blank line adds a term.
							if (!mergeCT.isSelected()) ct=null;
							do
								{
								line=reader.readLine();
								if (line!=null)
									{
									line=line.trim();
									if (!line.isEmpty())
										{
										bf=null;
										sf=null;
										if (ct==null) ct=new LinkedList<CommonTerm>();
										//if line is "A B [C D]" then sf="A B", bf="C D"
										//if line is "A B" then both sf and bf are "A B"
										index=line.indexOf("[");
										// Example: "big cats [big cat]" gives sf "big cats" and bf
										// "big cat". The replace removes every closing bracket
										// after the opening one. A line without a bracket uses the
										// whole line for both forms.
										if (index<0) sf=bf=line;
										else
											{
											sf=line.substring(0,index).trim();
											bf=line.substring(index+1).replace("]","").trim();
											}
										ct.add(new CommonTerm(bf,sf));
										}
									}
								} while (line!=null);
							}
						catch (IOException e)
							{
							ErrorViewer viewer=new ErrorViewer(dialog);
							viewer.showError(e.toString());
							}
						SWCPCTTableModel model=(SWCPCTTableModel)ctTable.getModel();
						model.fireTableDataChanged();
						}
					}
				clearCTButton.setEnabled(ct!=null);
				saveCTButton.setEnabled(ct!=null);
				}
			});
		
		// Each term is written as sf, a tab and [bf]. The Load handler reads this back, because it
		// splits at the bracket and trims the tab off sf.
		saveCTButton.addActionListener(new ActionListener()
			{
			public void actionPerformed(ActionEvent event)
				{
				boolean ok;
				if (ctTable.isEditing())
					ok=ctTable.getCellEditor().stopCellEditing();
				else ok=true;
				if (ok)
					{
					JFileChooser chooser=new JFileChooser();
					chooser.setDialogTitle("Save Common Terms");
					chooser.setSelectedFile(new File("CommonTerms.txt"));
					if (chooser.showSaveDialog(Options.this)==JFileChooser.APPROVE_OPTION)
						{
						File file=chooser.getSelectedFile();
						try
							{
							PrintWriter pw=new PrintWriter(file,"UTF8");
							if (ct!=null)
								for (CommonTerm t:ct)
									{
									pw.print(t.sf);
									pw.print("\t");
									pw.println("["+t.bf+"]");
									}
							pw.flush();
							pw.close();
							}
						catch (FileNotFoundException e)
							{
							ErrorViewer viewer=new ErrorViewer(dialog);
							viewer.showError(e.toString());
							}
						catch (UnsupportedEncodingException e)
							{
							ErrorViewer viewer=new ErrorViewer(dialog);
							viewer.showError(e.toString());
							}
						}
					}
				}
			});
		
		clearCTButton.addActionListener(new ActionListener()
			{
			public void actionPerformed(ActionEvent event)
				{
				SWCPCTTableModel model=(SWCPCTTableModel)ctTable.getModel();
				// an entry being edited goes with the list
				if (ctTable.isEditing()) ctTable.getCellEditor().cancelCellEditing();
				int s=ct.size();
				ct=null;
				model.fireTableRowsDeleted(0,s);
				clearCTButton.setEnabled(false);
				saveCTButton.setEnabled(false);
				}
			});
		
		// By the time this fires the box has already flipped, so the text in an open cell belongs
		// to the form shown before the click. stopCellEditing(false) tells the editor to store it
		// in the other form, and the refresh then shows the newly chosen form.
		showSimplifiedForms.addActionListener(new ActionListener()
			{
			public void actionPerformed(ActionEvent event)
				{
				boolean ok=true;
				if (ctTable.isEditing())
					{
					SWCPCTTableEditor editor=(SWCPCTTableEditor)ctTable.getCellEditor();
					ok=editor.stopCellEditing(false);
					}
				if (ok)
					{
					SWCPCTTableModel model=(SWCPCTTableModel)ctTable.getModel();
					model.fireTableDataChanged();
					}
				}
			});
		
		clearCTButton.setEnabled(ct!=null);
		saveCTButton.setEnabled(ct!=null);
		removeCT.setSelected(prefs.removeCommonTerms);
		}
	} // CommonTermsPanel

// *****
// *** Grammar
// *****

private class GrammarPanel extends JPanel
	{
	public GrammarPanel()
		{
		setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));
		setBorder(BorderFactory.createEmptyBorder(16,16,16,16));
		arrangeComponents();
		}
	
	public void arrangeComponents()
		{
		// The two grammar buttons form one group, so exactly one stays selected, and
		// savePreferences reads only the custom one.
		ButtonGroup group=new ButtonGroup();
		JLabel label;
		
		Box hbox=Box.createHorizontalBox();
		standardGrammarButton=new JRadioButton("Use built-in grammar");
		standardGrammarButton.setSelected(!prefs.useCustomGrammar);
		group.add(standardGrammarButton);
		hbox.add(standardGrammarButton);
		hbox.add(Box.createHorizontalGlue());
		add(hbox);
		
		hbox=Box.createHorizontalBox();
		customGrammarButton=new JRadioButton("Use custom grammar");
		customGrammarButton.setSelected(prefs.useCustomGrammar);
		group.add(customGrammarButton);
		hbox.add(customGrammarButton);
		hbox.add(Box.createHorizontalGlue());
		add(hbox);
		
		add(Box.createVerticalStrut(16));
	
		hbox=Box.createHorizontalBox();
		label=new JLabel("Grammar: ");
		hbox.add(label);
		grammarName=new JLabel();
		hbox.add(grammarName);
		hbox.add(Box.createHorizontalGlue());
		add(hbox);
		
		add(Box.createVerticalStrut(16));

		hbox=Box.createHorizontalBox();
		calculateBaseForms=new JCheckBox("Calculate base forms");
		calculateBaseForms.setSelected(prefs.calculateBaseForms);
		hbox.add(calculateBaseForms);
		hbox.add(Box.createHorizontalGlue());
		add(hbox);

		hbox=Box.createHorizontalBox();
		collectAllForms=new JCheckBox("Collect all analyzed forms of terms");
		collectAllForms.setSelected(prefs.collectAllForms);
		hbox.add(collectAllForms);
		hbox.add(Box.createHorizontalGlue());
		add(hbox);
		
		add(Box.createVerticalGlue());

		hbox=Box.createHorizontalBox();
		changeGrammar=new JButton("Change grammar...");
		hbox.add(Box.createHorizontalGlue());
		hbox.add(changeGrammar);
		add(hbox);
		
		// Opens a file chooser; a file that parses becomes the custom grammar, and cancelling
		// changes nothing.
		changeGrammar.addActionListener(new ActionListener()
			{
			public void actionPerformed(ActionEvent event)
				{
				changeGrammar();
				}
			});
		
		standardGrammarButton.addActionListener(new ActionListener()
			{
			public void actionPerformed(ActionEvent event)
				{
				changeGrammar(false);
				}
			});
		
		// Tries the last parsed path again, or asks for a file when there is none. If that fails,
		// the built-in grammar is selected again.
		customGrammarButton.addActionListener(new ActionListener()
			{
			public void actionPerformed(ActionEvent event)
				{
				changeGrammar(true);
				}
			});
		
		// The file name comes from grammarFile, built from prefs.grammarPath in the constructor.
		standardGrammarButton.setSelected(!prefs.useCustomGrammar);
		customGrammarButton.setSelected(prefs.useCustomGrammar);
		if (prefs.useCustomGrammar) grammarName.setText(grammarFile.getName());
		else grammarName.setText(BUILT_IN);
		}

	/**
	 * Cancelling the chooser leaves grammarPath, template and the buttons as they are.
	 */
	public void changeGrammar()
		{
		JFileChooser chooser=new JFileChooser();
		chooser.setDialogTitle("Choose Grammar");
		chooser.setMultiSelectionEnabled(false);
		if (chooser.showOpenDialog(Options.this)==JFileChooser.APPROVE_OPTION)
			changeGrammar(chooser.getSelectedFile());
		}
	
	/**
	 * Sets the buttons first, then settles the template. For custom, the path is re-parsed or
	 * asked for, and a failure calls this method again with false. Example: clicking custom with
	 * no path and cancelling the chooser returns false, so built-in is reselected and the label
	 * reads built-in.
	 */
	public void changeGrammar(boolean f)
		{
		customGrammarButton.setSelected(f);
		standardGrammarButton.setSelected(!f);
		if (f)
			{
			if (!changeGrammar(grammarPath)) changeGrammar(false);
			}
		else
			{
			grammarName.setText(BUILT_IN);
			template=Template.searchTemplate;
			}
		}

	/**
	 * Only a file that parses to a template replaces grammarPath and template, and selects the
	 * custom grammar. A parse failure reverts to the built-in grammar and returns false.
	 */
	public boolean changeGrammar(File file)
		{
		// The dialog is passed to the Parser as owner. A null template from getTemplate is taken
		// as a failed parse.
		Parser parser=new Parser(file,dialog);
		parser.parse();
		Template tmp=parser.getTemplate();
		if (tmp!=null)
			{
			grammarPath=file.getPath();
			template=tmp;
			grammarName.setText(file.getName());
			customGrammarButton.setSelected(true);
			return true;
			}
		else changeGrammar(false);
		return false;
		}
	
	/**
	 * Called only with grammarPath, so a null path means no grammar has been parsed yet. Success
	 * is then judged by whether the chooser led to a parsed file that set grammarPath.
	 */
	public boolean changeGrammar(String path)
		{
		if (path==null)
			{
			changeGrammar();
			if (grammarPath!=null) return true;
			return false;
			}
		return changeGrammar(new File(path));
		}
	} // GrammarPanel

// *****
// *** Search
// *****

private class SearchPanel extends JPanel
	{
	public SearchPanel()
		{
		super(new BorderLayout());
		setBorder(BorderFactory.createEmptyBorder(16,16,16,16));
		arrangeComponents();
		
		// The enabled states and the info text are first set on a later event-queue pass, after
		// the whole Options panel is built. Until then every search control is enabled and the
		// info label is empty.
		EventQueue.invokeLater(new Runnable()
			{
			public void run()
				{
				adjustContrastiveControls();
				adjustNPMIControls();
				}
			});		
		}

	public void arrangeComponents()
		{
		Box vbox=Box.createVerticalBox();
		Box vboxi=Box.createVerticalBox();
		Box hbox=Box.createHorizontalBox();
		Box hboxi=Box.createHorizontalBox();
		Box indent=Box.createHorizontalBox();
		JPanel p=new JPanel(new GridBagLayout());
		GridBagConstraints constr=new GridBagConstraints();
		ButtonGroup group=new ButtonGroup();
		// Shows at most two decimals with no trailing zeros. Replacing the comma keeps the text
		// readable by Double.parseDouble under locales whose decimal mark is a comma, for example
		// 0.5 formatted as "0,5".
		DecimalFormat format=new DecimalFormat("#.##");
		Dimension dim;		
		
		// REMAINDER ends a grid row after the component. gridwidth is set to 1 below so each
		// threshold check box and its field share one row.
		constr.anchor=GridBagConstraints.WEST;
		constr.gridwidth=GridBagConstraints.REMAINDER;

		applyContrastiveRanking=new JCheckBox("Compare corpora using:");
		applyContrastiveRanking.setSelected(prefs.applyContrastiveRanking);
		hbox.add(applyContrastiveRanking);
		hbox.add(Box.createHorizontalGlue());
		vbox.add(hbox);

		//indent
		hbox=Box.createHorizontalBox();
		// A fixed 32-pixel strut whose maximum size equals its preferred size, so the box layout
		// cannot stretch the indent.
		indent.add(Box.createHorizontalStrut(32));
		dim=indent.getPreferredSize();
		indent.setMaximumSize(dim);
		hbox.add(indent);
		
		LLButton=new JRadioButton("Corpora-comparing log-likelihood (LL),");
		// Buttons are selected by method numbers 1 to 4, the same numbering savePreferences uses
		// when it reads them back.
		LLButton.setSelected(prefs.contrastiveRankingMethod==1);
		group.add(LLButton);
		p.add(LLButton,constr);
		
		TFITFButton=new JRadioButton("Term Frequency Inverse Term Frequency (TFITF),");
		TFITFButton.setSelected(prefs.contrastiveRankingMethod==2);
		group.add(TFITFButton);
		p.add(TFITFButton,constr);

		CSmwButton=new JRadioButton("Contrastive Selection of multi-word terms (CSmw),");
		CSmwButton.setSelected(prefs.contrastiveRankingMethod==3);
		group.add(CSmwButton);
		p.add(CSmwButton,constr);
		
		TWButton=new JRadioButton("Term Weight");
		TWButton.setSelected(prefs.contrastiveRankingMethod==4);
		hboxi.setAlignmentY(0.5f);
		group.add(TWButton);
		hboxi.add(TWButton);
		
		TWLabel=new JLabel(" (TW = ");
		hboxi.add(TWLabel);
		
		alpha=new JTextField(4);
		alpha.setText(format.format(prefs.alpha).replace(",","."));
		dim=alpha.getPreferredSize();
		alpha.setMaximumSize(dim);
		hboxi.add(alpha);
		
		// The labels around the alpha and beta fields spell out the formula TW = alpha × DR + beta
		// × DC.
		DRLabel=new JLabel(" \u00d7 DR + ");
		hboxi.add(DRLabel);
		
		beta=new JTextField(4);
		beta.setText(format.format(prefs.beta).replace(",","."));
		dim=beta.getPreferredSize();
		beta.setMaximumSize(dim);
		hboxi.add(beta);
		
		DCLabel=new JLabel(" \u00d7 DC),");
		hboxi.add(DCLabel);
		
		hboxi.add(Box.createHorizontalGlue());
		p.add(hboxi,constr);
		
		constr.gridwidth=1;
	
		topRankedOnly=new JCheckBox("for terms with C-value greater than ");
		topRankedOnly.setSelected(prefs.applyContrastiveRankingForTopRankedTerms);
		p.add(topRankedOnly,constr);
		constr.gridwidth=GridBagConstraints.REMAINDER;

		mincvalue=new JTextField(4);
		mincvalue.setText(format.format(prefs.mincvalue).replace(",","."));
		dim=mincvalue.getPreferredSize();
		mincvalue.setMaximumSize(dim);
		p.add(mincvalue,constr);
		
		constr.gridwidth=1;

		frequentOnly=new JCheckBox("for terms with frequency greater than ");
		frequentOnly.setSelected(prefs.applyContrastiveRankingForFrequentTerms);
		p.add(frequentOnly,constr);
		constr.gridwidth=GridBagConstraints.REMAINDER;

		minfrq=new JTextField(4);
		minfrq.setText(Integer.toString(prefs.minfrq));
		dim=minfrq.getPreferredSize();
		minfrq.setMaximumSize(dim);
		p.add(minfrq,constr);
		
		// Capping the grid at its preferred size keeps it from stretching inside the box.
		dim=p.getPreferredSize();
		p.setMaximumSize(dim);
		
		hbox.add(p);
		hbox.add(Box.createHorizontalGlue());
		vbox.add(hbox);
		
		hbox=Box.createHorizontalBox();
		useCValues=new JCheckBox("Use C-values instead of frequencies");
		useCValues.setSelected(prefs.useCValues);
		//useCValues must be disabled if TW is used
		useCValues.setEnabled(prefs.contrastiveRankingMethod!=4);
		hbox.add(useCValues);
		hbox.add(Box.createHorizontalGlue());
		vbox.add(hbox);
		
		vbox.add(Box.createVerticalStrut(16));

		hbox=Box.createHorizontalBox();
		contrastiveDataLabel=new JLabel("Contrastive terms: ");
		hbox.add(contrastiveDataLabel);
		
		contrastiveDataName=new JLabel();
		hbox.add(contrastiveDataName);
		// Without a stored path the label reads "not selected" in italics and is disabled;
		// otherwise it shows the name the controller reports.
		if (prefs.contrastiveDataPath==null)
			{
			contrastiveDataName.setFont(getFont().deriveFont(Font.ITALIC));
			contrastiveDataName.setText("not selected");
			contrastiveDataName.setEnabled(false);
			}
		else
			{
			contrastiveDataName.setFont(getFont().deriveFont(Font.PLAIN));
			contrastiveDataName.setText(controller.getContrastiveCorpusName());
			contrastiveDataName.setEnabled(true);
			}
		hbox.add(Box.createHorizontalGlue());
		
		selectContrastiveData=new JButton("Select");
		hbox.add(selectContrastiveData);
		
		vbox.add(hbox);		
		
		vbox.add(Box.createVerticalStrut(32));

		//---NPMI---
		hbox=Box.createHorizontalBox();
		// A second group, so the NPMI method buttons do not cancel the contrastive method buttons.
		group=new ButtonGroup();

		NPMI=new JCheckBox("Use NPMI method to search for nested terms");
		hbox.add(NPMI);
		hbox.add(Box.createHorizontalGlue());
		vbox.add(hbox);

		NPMI.setSelected(prefs.useNPMIMethod);

		hbox=Box.createHorizontalBox();
		indent=Box.createHorizontalBox();
		indent.add(Box.createHorizontalStrut(32));
		dim=indent.getPreferredSize();
		indent.setMaximumSize(dim);
		hbox.add(indent);
		
		vboxi=Box.createVerticalBox();
		hboxi=Box.createHorizontalBox();
		method1Button=new JRadioButton("Method 1");
		group.add(method1Button);
		hboxi.add(method1Button);
		hboxi.add(Box.createHorizontalGlue());
		vboxi.add(hboxi);

		// A stored method outside 1 to 3 leaves all three buttons unselected, which
		// savePreferences and setInfo both treat as Method 3.
		method1Button.setSelected(prefs.NPMIMethod==1);

		hboxi=Box.createHorizontalBox();
		method2Button=new JRadioButton("Method 2");
		group.add(method2Button);
		hboxi.add(method2Button);
		hboxi.add(Box.createHorizontalGlue());
		vboxi.add(hboxi);

		method2Button.setSelected(prefs.NPMIMethod==2);
		
		hboxi=Box.createHorizontalBox();
		hboxi.setAlignmentY(0.5f);
		method3Button=new JRadioButton("Method 3");
		group.add(method3Button);
		hboxi.add(method3Button);
		factorLabel=new JLabel("      Preference factor: ");
		hboxi.add(factorLabel);
		
		factor=new JTextField(3);
		dim=factor.getPreferredSize();
		factor.setMaximumSize(dim);
		factor.setText(Integer.toString(prefs.NPMIfactor));
		hboxi.add(factor);

		percentLabel=new JLabel("%");
		hboxi.add(percentLabel);
		hboxi.add(Box.createHorizontalGlue());
		vboxi.add(hboxi);
		
		method3Button.setSelected(prefs.NPMIMethod==3);

		hbox.add(vboxi);
		vbox.add(hbox);
		
		vbox.add(Box.createVerticalGlue());
		
		add(vbox,BorderLayout.CENTER);
		
		info=new JLabel();
		info.setFont(CommonResources.plainFont);
		add(info,BorderLayout.SOUTH);

		ActionListener listener;
		listener=new ActionListener()
			{
			public void actionPerformed(ActionEvent event)
				{
				adjustContrastiveControls();
				}
			};
		// Both boxes run the same refresh of every contrastive control.
		applyContrastiveRanking.addActionListener(listener);
		topRankedOnly.addActionListener(listener);
		
		listener=new ActionListener()
			{
			public void actionPerformed(ActionEvent event)
				{
				adjustCValuesControl();
				}
			};
		// Any change of ranking method re-checks whether the C-values box may be used.
		LLButton.addActionListener(listener);
		TFITFButton.addActionListener(listener);
		CSmwButton.addActionListener(listener);
		TWButton.addActionListener(listener);
		
		// The controller opens the corpus chooser and returns a path. The label follows the name
		// the controller then reports, and the path is kept for OK only when a name is available.
		selectContrastiveData.addActionListener(new ActionListener()
			{
			public void actionPerformed(ActionEvent event)
				{
				String path=controller.openContrastiveCorpus();
				if (controller.getContrastiveCorpusName()==null)
					{
					contrastiveDataName.setFont(getFont().deriveFont(Font.ITALIC));
					contrastiveDataName.setText("not selected");
					contrastiveDataName.setEnabled(false);
					}
				else
					{
					contrastiveDataName.setFont(getFont().deriveFont(Font.PLAIN));
					contrastiveDataName.setText(controller.getContrastiveCorpusName());
					contrastiveDataName.setEnabled(true);
					contrastiveDataPath=path;
					}
				}
			});

		// Turning NPMI on or off or choosing a method updates the method controls and the help
		// text.
		listener=new ActionListener()
			{
			public void actionPerformed(ActionEvent event)
				{
				adjustNPMIControls();
				}
			};
		NPMI.addActionListener(listener);
		method1Button.addActionListener(listener);
		method2Button.addActionListener(listener);
		method3Button.addActionListener(listener);
		}

	/**
	 * Every control under "Compare corpora" follows that check box. The C-values box is also
	 * disabled while TW is chosen, but its check mark is left as it is.
	 */
	public void adjustContrastiveControls()
		{
		boolean f=applyContrastiveRanking.isSelected();
		LLButton.setEnabled(f);
		TFITFButton.setEnabled(f);
		CSmwButton.setEnabled(f);
		TWButton.setEnabled(f);
		topRankedOnly.setEnabled(f);
		frequentOnly.setEnabled(f);
		useCValues.setEnabled(f && !TWButton.isSelected());
		mincvalue.setEnabled(f);
		minfrq.setEnabled(f);
		alpha.setEnabled(f);
		beta.setEnabled(f);
		TWLabel.setEnabled(f);
		DRLabel.setEnabled(f);
		DCLabel.setEnabled(f);
		}

	/**
	 * The method buttons, factor field and its labels follow the NPMI check box, then the help
	 * text is refreshed.
	 */
	public void adjustNPMIControls()
		{
		boolean f=NPMI.isSelected();
		method1Button.setEnabled(f);
		method2Button.setEnabled(f);
		method3Button.setEnabled(f);
		factor.setEnabled(f);
		factorLabel.setEnabled(f);
		percentLabel.setEnabled(f);
		setInfo();
		}

	/**
	 * Choosing TW clears and disables the C-values box. Any other method re-enables it without
	 * restoring an earlier check mark.
	 */
	public void adjustCValuesControl()
		{
		// "useCValues" is disabled/enabled depending on the rank method: TW or not TW
		if (TWButton.isSelected())
			{
			useCValues.setSelected(false);
			useCValues.setEnabled(false);
			}
		else useCValues.setEnabled(true);
		}

	/**
	 * Shows the help text for the current NPMI setting.
	 */
	public void setInfo()
		{
		if (NPMI.isSelected())
			{
			if (method1Button.isSelected()) info.setText(METHOD1_INFO);
			else if (method2Button.isSelected()) info.setText(METHOD2_INFO);
			else info.setText(METHOD3_INFO);
			}
		else info.setText(NO_NPMI_INFO);
		}
	} // SearchPanel

// *****
// *** Save
// *****

private class SavePanel extends JPanel
	{
	public SavePanel()
		{
		super(new BorderLayout());
		setBorder(BorderFactory.createEmptyBorder(16,16,16,16));
		
		arrangeComponents();
		}
	
	/**
	 * One check box per output field, each started from the matching prefs.save field, plus three
	 * preset buttons. The sf/bf listener keeps at least one term form selected.
	 */
	public void arrangeComponents()
		{
		Box vbox=Box.createVerticalBox();
		Box hbox=Box.createHorizontalBox();
		
		JLabel label=new JLabel("Select fields to be saved:");
		vbox.add(label);
		vbox.add(Box.createVerticalStrut(8));
		countBox=new JCheckBox("#");
		countBox.setSelected(prefs.saveCount);
		vbox.add(countBox);
		rankBox=new JCheckBox("Rank");
		rankBox.setSelected(prefs.saveRank);
		vbox.add(rankBox);
		sfBox=new JCheckBox("Term (simplified form)");
		sfBox.setSelected(prefs.saveSF);
		vbox.add(sfBox);
		bfBox=new JCheckBox("Term (base form)");
		bfBox.setSelected(prefs.saveBF);
		vbox.add(bfBox);
		cvalueBox=new JCheckBox("C-value");
		cvalueBox.setSelected(prefs.saveCV);
		vbox.add(cvalueBox);
		compBox=new JCheckBox("LL/TFITF/CSmw/TW");
		compBox.setSelected(prefs.saveComp);
		vbox.add(compBox);
		lenBox=new JCheckBox("Length");
		lenBox.setSelected(prefs.saveLen);
		vbox.add(lenBox);
		freqsBox=new JCheckBox("Freq_s");
		freqsBox.setSelected(prefs.saveFreqs);
		vbox.add(freqsBox);
		freqinBox=new JCheckBox("Freq_in");
		freqinBox.setSelected(prefs.saveFreqin);
		vbox.add(freqinBox);
		contextBox=new JCheckBox("Context #");
		contextBox.setSelected(prefs.saveContext);
		vbox.add(contextBox);
		
		vbox.add(Box.createVerticalStrut(32));
		saveAllFormsBox=new JCheckBox("Save all forms (if available)");
		saveAllFormsBox.setSelected(prefs.saveAllForms);
		vbox.add(saveAllFormsBox);
		vbox.add(Box.createVerticalGlue());
		
		selectAllButton=new JButton("Select all fields");
		hbox.add(selectAllButton);
		hbox.add(Box.createHorizontalGlue());
		selectCCButton=new JButton("Select fields for corpora comparing");
		hbox.add(selectCCButton);
		hbox.add(Box.createHorizontalGlue());
		clearButton=new JButton("Clear");
		hbox.add(clearButton);
		
		add(vbox,BorderLayout.CENTER);
		add(hbox,BorderLayout.SOUTH);
		
		// When both term forms end up unchecked, the form to restore is chosen by the base-forms
		// box on the Grammar tab, read at click time. Example: unchecking sf while bf is off and
		// base forms are on checks bf again.
		ActionListener listener=new ActionListener()
			{
			public void actionPerformed(ActionEvent event)
				{
				// at least one of sf and bf must be always seleceted
				if (!sfBox.isSelected() && !bfBox.isSelected())
					if (calculateBaseForms.isSelected()) bfBox.setSelected(true);
					else sfBox.setSelected(true);	
				}
			};
		sfBox.addActionListener(listener);
		bfBox.addActionListener(listener);
		
		selectAllButton.addActionListener(new ActionListener()
			{
			public void actionPerformed(ActionEvent event)
				{
				countBox.setSelected(true);
				rankBox.setSelected(true);
				sfBox.setSelected(true);
				bfBox.setSelected(true);
				cvalueBox.setSelected(true);
				compBox.setSelected(true);
				lenBox.setSelected(true);
				freqsBox.setSelected(true);
				freqinBox.setSelected(true);
				contextBox.setSelected(true);
				saveAllFormsBox.setSelected(true);
				}
			});
		
		// Preset for corpus comparison: simplified form, C-value and the two frequency columns
		// only.
		selectCCButton.addActionListener(new ActionListener()
			{
			public void actionPerformed(ActionEvent event)
				{
				countBox.setSelected(false);
				rankBox.setSelected(false);
				sfBox.setSelected(true);
				bfBox.setSelected(false);
				cvalueBox.setSelected(true);
				compBox.setSelected(false);
				lenBox.setSelected(false);
				freqsBox.setSelected(true);
				freqinBox.setSelected(true);
				contextBox.setSelected(false);
				saveAllFormsBox.setSelected(false);
				}
			});
		
		// Clears every field but then restores one term form, as the sf/bf listener does.
		clearButton.addActionListener(new ActionListener()
			{
			public void actionPerformed(ActionEvent event)
				{
				countBox.setSelected(false);
				rankBox.setSelected(false);
				sfBox.setSelected(false);
				bfBox.setSelected(false);
				cvalueBox.setSelected(false);
				compBox.setSelected(false);
				lenBox.setSelected(false);
				freqsBox.setSelected(false);
				freqinBox.setSelected(false);
				contextBox.setSelected(false);
				// at least one of sf and bf must be always seleceted
				if (calculateBaseForms.isSelected()) bfBox.setSelected(true);
				else sfBox.setSelected(true);	
				saveAllFormsBox.setSelected(false);
				}
			});
		}
	} // SavePanel

// *****
// *** Table classes
// *****

private class SWCPCTTableModel extends AbstractTableModel
	{
	/**
	 * Decides which list this model serves. Any table other than swTable and cpTable is served
	 * from ct.
	 */
	private JTable table;
	
	public SWCPCTTableModel(JTable table)
		{
		this.table=table;
		}
	
	public int getColumnCount()
		{
		return 1;
		}
	
	/**
	 * A null list is shown as zero rows, matching the rule that null means no entries.
	 */
	public int getRowCount()
		{
		if (table==swTable)
			{
			if (sw==null) return 0;
			else return sw.size();
			}
		else if (table==cpTable)
			{
			if (cp==null) return 0;
			else return cp.size();
			}
		else
			{
			if (ct==null) return 0;
			else return ct.size();
			}
		}
	
	/**
	 * Every cell can be edited; the editor decides whether a change is kept.
	 */
	public boolean isCellEditable(int row,int column)
		{
		return true;
		}
	
	/**
	 * The model keeps no data of its own and reads the lists on every call. For common terms the
	 * shown form depends on the check box at call time, so a refresh is all that switching forms
	 * needs.
	 */
	public Object getValueAt(int row,int column)
		{
		if (table==swTable)
			{
			if (sw==null) return null;
			else return sw.get(row);
			}
		else if (table==cpTable)
			{
			if (cp==null) return null;
			else return cp.get(row);
			}
		else
			{
			if (ct==null) return null;
			else if (showSimplifiedForms.isSelected()) return ct.get(row).sf;
			else return ct.get(row).bf;
			}
		}
	} // SWCPCTTableModel

/**
 * Shared by all three tables. It records the row and the starting text when editing begins, and on
 * stop it writes the new text into the matching list, removing the row when the text is empty.
 */
private class SWCPCTTableEditor extends DefaultCellEditor
	{
	int row;
	String value;
	JTextField textField;
	JTable table;
	
	public SWCPCTTableEditor(JTable table)
		{
		super(new JTextField());
		this.table=table;
		}
	
	/**
	 * Focus is requested on a later event-queue pass, so after editCellAt from the add handlers
	 * typing goes straight into the field.
	 */
	public Component getTableCellEditorComponent(JTable table,Object value,
		boolean isSelected,int row,int column)
		{
		textField=(JTextField)super.getTableCellEditorComponent(table,value,isSelected,row,column);
		textField.setBorder(BorderFactory.createLineBorder(Color.lightGray));
		this.row=row;
		this.value=textField.getText();
		EventQueue.invokeLater(new Runnable()
			{
			public void run()
				{
				textField.requestFocusInWindow();
				}
			});
		return textField;
		}
	
	/**
	 * JTable, the OK button and the list buttons stop editing through this method, which treats
	 * the text as the form currently shown.
	 */
	public boolean stopCellEditing()
		{
		return stopCellEditing(true);
		}
	
	//shownForm: true if the edited value belongs to the form currently selected
	//by 'Show simplified forms', false if that selection has just been switched
	public boolean stopCellEditing(boolean shownForm)
		{
		String newValue=textField.getText();
		boolean ok=stopEditing(newValue,shownForm);
		if (ok) return super.stopCellEditing();
		else return false;
		}
	
	/**
	 * Empty text removes the row and turns an emptied list into null. Unchanged text is left
	 * alone. Changed text replaces the entry, but a compound preposition must first parse. For a
	 * common term the edited form is set, and an empty other form is filled: sf is copied to bf,
	 * or sf is derived from bf with createSimplifiedForm.
	 */
	public boolean stopEditing(String newValue,boolean shownForm)
		{
		SWCPCTTableModel model=(SWCPCTTableModel)table.getModel();
		if (newValue.isEmpty())
			{
			if (table==swTable) sw.remove(row);
			else if (table==cpTable) cp.remove(row);
			else ct.remove(row);
			// Rows are reported deleted while the list is still non-null; the null conversion and
			// the button updates come after.
			model.fireTableRowsDeleted(row,row);
			if (table==swTable)
				{
				if (sw.size()==0) sw=null;
				clearSWButton.setEnabled(sw!=null);
				saveSWButton.setEnabled(sw!=null);
				}
			else if (table==cpTable)
				{
				if (cp.size()==0) cp=null;
				clearCPButton.setEnabled(cp!=null);
				saveCPButton.setEnabled(cp!=null);
				}
			else
				{
				if (ct.size()==0) ct=null;
				clearCTButton.setEnabled(ct!=null);
				saveCTButton.setEnabled(ct!=null);
				}
			}
		else
			{
			// Comparing with the text captured when editing began skips parsing and list writes
			// for untouched cells.
			if (!newValue.equals(value))
				{
				if (table==swTable)
					{
					model.setValueAt(newValue,row,0);
					sw.set(row,newValue);
					}
				else if (table==cpTable)
					{
					Parser parser=new Parser(newValue,dialog);
					parser.parse();
					// A failed parse selects the text and keeps focus in the field; returning
					// false stops the caller from ending the edit.
					if (parser.getTemplate()==null)
						{
						//if value is not correct, do not allow to lose focus
						textField.selectAll();
						textField.requestFocusInWindow();
						return false;
						}
					model.setValueAt(newValue,row,0);
					cp.set(row,newValue);
					}
				else
					{
					// The term object in ct is changed in place. ct holds copies from the
					// constructor, so prefs.commonTerms stays unchanged until OK.
					CommonTerm t=ct.get(row);
					model.setValueAt(newValue,row,0);
					// Example: sf is shown and the cell holds "cats" when the box is unchecked.
					// The listener calls with shownForm false while the box now reads unchecked,
					// so the else branch stores "cats" into sf, the form that was on screen.
					if (shownForm)
						{
						if (showSimplifiedForms.isSelected())
							{
							t.sf=newValue;
							if (t.bf.isEmpty()) t.bf=newValue;
							}
						else
							{
							t.bf=newValue;
							if (t.sf.isEmpty())
								t.sf=t.createSimplifiedForm(t.bf);
							}
						}
					else
						{
						if (showSimplifiedForms.isSelected())
							{
							t.bf=newValue;
							if (t.sf.isEmpty())
								t.sf=t.createSimplifiedForm(t.bf);
							}
						else
							{
							t.sf=newValue;
							if (t.bf.isEmpty())
							t.bf=newValue;
							}
						}
					ct.set(row,t);
					}
				}
			}
		return true;
		}
	} // SWCPCTTableEditor

/**
 * Selected cells take the look-and-feel selection colours. Other rows alternate, with even rows
 * (0, 2, 4...) in CommonResources.VLIGHT_BLUE and odd rows white. setValue shows a null value as
 * empty text.
 */
private class RowRenderer extends DefaultTableCellRenderer
	{
	public Component getTableCellRendererComponent(JTable table,Object value,
		boolean isSelected,boolean hasFocus,int row,int column)
		{
		setValue(value);
		if (isSelected)
			{
			setForeground(UIManager.getColor("Table.selectionForeground"));
			setBackground(UIManager.getColor("Table.selectionBackground"));
			}
		else
			{
			setForeground(Color.black);
			if (row%2==0) setBackground(CommonResources.VLIGHT_BLUE);
			else setBackground(Color.white);
			}
		return this;
		}
	} // RowRenderer

}
