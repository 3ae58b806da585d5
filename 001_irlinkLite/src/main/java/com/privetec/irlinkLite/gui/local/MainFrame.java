/*
 * The frame puts the installed remote's view in a holder on the left and a card stack on the
 * right, with one toggle button per panel above it. Each button carries its panel index as its
 * action command, which actionPerformed passes to selectPanel. currentPanel is the state shared by
 * selectPanel and setVisible: it decides which panel is committed and which is given
 * setModel(null). Closing the window goes through the overridden setVisible(false), so closing
 * also commits, saves and restores the OSD.
 */
package com.privetec.irlinkLite.gui.local;

import com.privetec.irlinkLite.virtualControl.VirtualControl;
import com.privetec.shared.etc.ExceptionReport;
import com.privetec.shared.etc.IRLinkUtilities;
import com.privetec.shared.gui.processing.ModelAware;
import com.privetec.shared.gui.sysTray.TrayIcon;
import com.privetec.shared.hardware.HardwareProfile;
import com.privetec.shared.hardware.remoteControl.RemoteControlView;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.WindowConstants;

/**
 * The configuration window: the installed remote control on the left, and on the right the five
 * panels chosen with the toggle buttons above them. Showing it binds the current panel to the
 * live settings; hiding it commits that panel, saves everything and brings the OSD back.
 */
public class MainFrame extends JFrame implements ActionListener {

	public static final Insets NULL_INSETS = new Insets(0, 0, 0, 0);

	/**
	 * Index i is both the resource key of button i and the card name of panels[i], so this order
	 * must match the panels array built in the constructor.
	 */
	private static final String[] PANEL_TITLES = {"app.gui.mainframe.rc.text", "app.gui.mainframe.sr.text",
			"app.gui.mainframe.actions.text", "app.gui.mainframe.settings.text", "app.gui.mainframe.about.text"};

	public RemoteControlView remoteControlView;

	private JPanel remoteControlHolder = new JPanel(new BorderLayout());
	private CardLayout cardLayout = new CardLayout();
	private JPanel cards = new JPanel(cardLayout);
	private ModelAware[] panels;
	/**
	 * Starting at 0 presses the first button (i == currentPanel), and CardLayout shows the first
	 * card added, so the two agree.
	 */
	private int currentPanel = 0;

	public MainFrame() {
		super(IRLinkUtilities.guiResourceBundle.getString("app.gui.mainframe.title") + " " + System.getProperty("irlink.version"));
		// Without DO_NOTHING_ON_CLOSE the frame would be hidden without the commit and save in
		// setVisible(false); the listener sends the close box through that path.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				setVisible(false);
			}
		});

		panels = new ModelAware[] {new RemoteControlManagement(), new SignalReceiverManagement(),
				new ActionsManagementPanel(), new SettingsManagementPanel(), new AboutPanel()};

		// One row with any number of columns, so the buttons share the width equally with a
		// 2-pixel gap.
		JPanel buttons = new JPanel(new GridLayout(1, 0, 2, 0));
		ButtonGroup group = new ButtonGroup();
		for (int i = 0; i < panels.length; i++) {
			JToggleButton button = new JToggleButton(IRLinkUtilities.guiResourceBundle.getString(PANEL_TITLES[i]), i == currentPanel);
			button.setActionCommand(String.valueOf(i));
			button.addActionListener(this);
			group.add(button);
			buttons.add(button);
			// Each panel must also be a Component to join the card stack; any other panel makes
			// this cast throw ClassCastException.
			cards.add((Component) panels[i], PANEL_TITLES[i]);
		}

		JPanel right = new JPanel(new BorderLayout(0, 5));
		right.add(buttons, BorderLayout.NORTH);
		right.add(cards, BorderLayout.CENTER);

		// Read once here; updateRemoteControl swaps it later.
		remoteControlView = HardwareProfile.getHardwareProfile().getInstalledRemoteControl().getView();
		remoteControlHolder.add(remoteControlView, BorderLayout.CENTER);

		JPanel content = new JPanel(new BorderLayout(10, 0));
		content.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		content.add(remoteControlHolder, BorderLayout.WEST);
		content.add(right, BorderLayout.CENTER);
		setContentPane(content);
		setSize(1100, 680);
		setLocationRelativeTo(null);
	}

	public void actionPerformed(ActionEvent e) {
		selectPanel(Integer.parseInt(e.getActionCommand()));
	}

	/**
	 * Commits the panel being left and binds the chosen one before it is shown.
	 */
	void selectPanel(int index) {
		// Clicking the pressed button again would otherwise commit and rebind the same panel.
		if (index == currentPanel)
			return;
		// The commit must come before currentPanel changes, or the new panel would be committed
		// instead of the one being left.
		panels[currentPanel].commit();
		currentPanel = index;
		panels[index].setModel(null);
		cardLayout.show(cards, PANEL_TITLES[index]);
	}

	public void updateRemoteControl(RemoteControlView view) {
		remoteControlHolder.remove(remoteControlView);
		remoteControlView = view;
		remoteControlHolder.add(view, BorderLayout.CENTER);
		// A container that is already shown is not laid out again after remove and add, so
		// revalidate and repaint are needed.
		remoteControlHolder.revalidate();
		remoteControlHolder.repaint();
	}

	@Override
	public void setVisible(boolean visible) {
		if (visible) {
			// Not guarded by isVisible, so showing an already visible frame binds the current
			// panel again.
			super.setVisible(true);
			TrayIcon.getInstance().show("config");
			panels[currentPanel].setModel(null);
		} else if (isVisible()) {
			// Committing first puts the open panel's edits into what saveAll writes.
			panels[currentPanel].commit();
			super.setVisible(false);
			VirtualControl.getVirtualControl().saveAll();
			// Opening the window closed the OSD (VirtualControl.configWindowOpened); it comes back
			// with the skin and visibility just set.
			try {
				VirtualControl.getVirtualControl().initOSD();
			} catch (Exception e) {
				// A failed initOSD is reported but still lets the tray state reset.
				ExceptionReport.ShowExceptionReport(e);
			}
			TrayIcon.getInstance().resetState();
		}
	}
}
