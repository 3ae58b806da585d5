/*
 * The constructor styles the label as a link (underline, blue, hand cursor, target as tooltip) and
 * opens the target on a click. open sends http: and https: targets to the desktop browser when
 * browsing is supported; any other target, such as a file path, goes to Windows.launchApplication.
 * Any failure is shown in the exception report dialog.
 */
package com.privetec.shared.gui.CustomSwing.component;

import com.privetec.shared.etc.ExceptionReport;
import com.privetec.shared.etc.Windows;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JLabel;

/**
 * Underlined label that opens its target, a web address or a local file, when clicked.
 */
public class HyperLink extends JLabel {

	private String target;

	public HyperLink(String text, String target) {
		super(text);
		this.target = target;
		Map<TextAttribute, Object> attributes = new HashMap<TextAttribute, Object>();
		attributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
		// Deriving from the current font keeps its face and size and adds only the underline.
		setFont(getFont().deriveFont(attributes));
		setForeground(Color.BLUE);
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		setToolTipText(target);
		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				open();
			}
		});
	}

	private void open() {
		try {
			if ((target.startsWith("http:") || target.startsWith("https:")) && Desktop.isDesktopSupported()
					&& Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				Desktop.getDesktop().browse(new URI(target));
			} else {
				Windows.launchApplication(target, false);
			}
		} catch (Exception e) {
			// A malformed URI (URISyntaxException) ends here too; the click then does nothing
			// else.
			ExceptionReport.ShowExceptionReport(e);
		}
	}
}
