package ixveria;

import java.awt.Color;
import java.awt.Font;

/**
 * Fonts and colours shared by the windows.
 */
public class CommonResources {
	public static final Font plainFont = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
	/**
	 * Derived from plainFont, so it keeps the same family and size.
	 */
	public static final Font boldFont = plainFont.deriveFont(Font.BOLD);
	public static final Color VLIGHT_BLUE = new Color(235, 243, 255);
}
