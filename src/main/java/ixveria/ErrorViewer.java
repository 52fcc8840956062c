package ixveria;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * A window that lists error messages, one after another; it shows itself with the first one. It
 * belongs to no window, so it stays when the dialog that reported the errors closes, and a modal
 * dialog does not block it.
 */
public class ErrorViewer extends JDialog {
	private JTextArea text = new JTextArea(12, 60);

	/**
	 * owner only places the window; anything but a Component centres it on the screen.
	 */
	public ErrorViewer(Object owner) {
		setTitle("Errors");
		// Excluded from application modality, so the window stays usable while a modal dialog is
		// open.
		setModalExclusionType(ModalExclusionType.APPLICATION_EXCLUDE);
		text.setEditable(false);
		text.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		text.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		getContentPane().add(new JScrollPane(text), BorderLayout.CENTER);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		pack();
		setLocationRelativeTo((owner instanceof Component) ? (Component) owner : null);
	}

	public void showError(String message) {
		// The newline goes between messages only, never before the first.
		if (text.getDocument().getLength() > 0)
			text.append("\n");
		text.append(message);
		setVisible(true);
	}
}
