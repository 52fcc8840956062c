/*
 * Swing panel that shows a term's forms as wrapped text under a shaded "Forms:" header, each form
 * followed by its occurrence counts. setData stores the term, shows or hides the enclosing scroll
 * pane, and schedules a size calculation on the event queue. calcHeight repeats the line-wrapping
 * steps of paintElements without drawing, so the preferred height matches what gets painted and
 * the scroll pane can scroll it. The two methods must change together.
 */
package ixveria;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.LinkedList;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class FormsPanel extends JPanel {
	
	private static final Color HEADER_COLOR = new Color(255, 255, 225);
	private Term term = null;
	private JScrollPane scrollPane;
	/**
	 * Last computed content height, used as the preferred height.
	 */
	private int height;

	public FormsPanel() {
		super();
		setBackground(Color.white);
	}

	public void setScrollPane(JScrollPane scrollPane) {	this.scrollPane = scrollPane; }
	
	/**
	 * Requires setScrollPane to have been called first; scrollPane is dereferenced here. Sizing and
	 * repainting are deferred to the event queue.
	 */
	public void setData(Term term) {
		this.term = term;
		if (term != null) {
			if (!scrollPane.isVisible())
				scrollPane.setVisible(true);
		} else {
			scrollPane.setVisible(false);
		}
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				calcSize();
				invalidate();
				repaint();
			}
		});
	}
	
	public void reset() {
		setData(null);
	}
	
	public void calcSize() {
		if (term == null)
			height = 0;
		else	
			height = calcHeight(term.getForms());			
		// The scroll pane uses this preferred height to size its scrollable area.
		setPreferredSize(new Dimension(0, height));		
	}
	
	public int calcHeight(LinkedList<Form> elements) {
		// Uses the panel's own Graphics for font metrics, so the panel must be displayable; this
		// Graphics is disposed at the end.
		Graphics graphics = getGraphics();
		int x = 4, w = getWidth() - 4;
		
		graphics.setFont(CommonResources.boldFont);
		FontMetrics fm = graphics.getFontMetrics();

		// Header band height is the bold line height plus 4, matching the rectangle filled in
		// paintElements.
		int height = fm.getHeight() + 4;

		graphics.setFont(CommonResources.plainFont);
		fm = graphics.getFontMetrics();

		if (elements != null) {
			String c = ",";
			int sp = fm.stringWidth(" ");
			Form last = elements.getLast();
			for (Form form : elements) {
				String str = form.toString();
				String[] strings = str.split(" ");
				if (form == last) c = "";
				for (String s : strings) {
					// The identity check matches only the array's last element, so the counts and
					// the separating comma attach to the form's last word. For example, "red wine"
					// with counts [2,1] is measured as "red" and "wine[2,1],".
					if (s == strings[strings.length-1]) s += form.occurences()+c;
					int sw = fm.stringWidth(s);
					// A word that would pass the right margin w starts a new line at x = 4. A
					// trailing space that does not fit also wraps to a new line.
					if (x + sw > w) {
						x = 4;
						height += fm.getHeight();
					}
					x += sw;
					if (x + sp > w) {
						x = 4;
						height += fm.getHeight();
					} else {
						x += sp;
					}
				}
			}
			// Adds the last line's height plus a 2-pixel bottom margin.
			height += fm.getHeight()+2;
		} else {
			height += fm.getHeight();
		}
		graphics.dispose();
		return height;
	}
	
	@Override
	public void paintComponent(Graphics graphics) {
		super.paintComponent(graphics);
		Graphics2D g = (Graphics2D)graphics;
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		if (term != null) {
			paintElements(graphics, term.getForms(), "Forms:");
		} 
	}
	
	public void paintElements(Graphics graphics, LinkedList<Form> elements, String header) {
		int w = getWidth();
		
		graphics.setFont(CommonResources.boldFont);
		FontMetrics fm = graphics.getFontMetrics();
		
		// draw header
		int x = 4, y = 2;
		graphics.setColor(HEADER_COLOR);
		graphics.fillRect(0, 0, w, fm.getHeight() + 4);
		graphics.setColor(Color.black);
		graphics.drawString(header, x, y + fm.getAscent());
		graphics.setColor(Color.lightGray);
		y += fm.getHeight() + 2;
		graphics.drawLine(0, y, w, y);
		// Sets the right wrapping margin 4 pixels in from the edge, as in calcHeight.
		w -= 4;

		// draw forms
		graphics.setColor(Color.black);
		graphics.setFont(CommonResources.plainFont);
		fm = graphics.getFontMetrics();
		
		if (elements != null) {
			String c = ",";
			int sp = fm.stringWidth(" ");
			Form last = elements.getLast();
			for (Form form : elements) {
				String str = form.toString();
				String o = form.occurences();
				String[] strings = str.split(" ");
				if (form == last) c = "";
				for (String s : strings) {
					// The occurrence counts are attached to the last word of each form, as in
					// calcHeight.
					if (s == strings[strings.length-1]) s += o+c;
					int sw = fm.stringWidth(s);
					if (x+sw > w) {
						x = 4;
						y += fm.getHeight();
					}
					graphics.drawString(s, x, y + fm.getAscent());
					x += sw;
					if (x + sp > w) {
						x = 4;
						y += fm.getHeight();
					} else {
						x += sp;
					}
				}
			}
		} else {
			graphics.drawString("none", x, y + fm.getAscent());
		}
	}
	
}
