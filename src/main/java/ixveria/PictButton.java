package ixveria;

import javax.swing.ImageIcon;
import javax.swing.JButton;

/**
 * A small button that shows an icon from the program's resources.
 */
public class PictButton extends JButton {

	public PictButton(String image, boolean rollover) {
		// Resolved from the classpath root; getResource returns null for a missing image.
		super(new ImageIcon(PictButton.class.getResource("/" + image)));
		setRolloverEnabled(rollover);
		// Not focusable, so clicking it leaves focus where it was.
		setFocusable(false);
	}
}
