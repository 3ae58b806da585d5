/*
 * Builds a Swing info panel that shows the program version, the installed remote control and
 * signal receiver names, the JVM version and the working directory, and offers buttons to copy
 * these details, check for updates, open proxy settings and, in some key states, register. The
 * constructor lays out caption/value rows in a grid, setModel fills the two hardware labels, and
 * actionPerformed dispatches on the event source. The update check runs on a background thread
 * while a modal progress dialog holds the event thread. The worker queues the dialog's hide on the
 * event thread before it shows its own result dialogs.
 */
package com.privetec.irlinkLite.gui.local;

import com.privetec.irlinkLite.Main;
import com.privetec.shared.etc.IRLinkUtilities;
import com.privetec.shared.gui.CustomSwing.component.HyperLink;
import com.privetec.shared.gui.CustomSwing.component.MultiLineLabel;
import com.privetec.shared.gui.EnterKeyDialog;
import com.privetec.shared.gui.processing.InfoModel;
import com.privetec.shared.gui.processing.ModelAware;
import com.privetec.shared.hardware.HardwareProfile;
import com.privetec.shared.virtualControl.config.KeyManager;
import com.privetec.shared.virtualControl.config.SettingsManager;
import com.privetec.shared.webService.webUpdate.LookupKey;
import com.privetec.shared.webService.webUpdate.VersionChecker;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.xml.sax.SAXException;

/**
 * Simple info panel. Shows program name, version and etc.
 */
public class AboutPanel extends JPanel implements ModelAware, ActionListener {

    /**
     * The remote-control and signal-receiver labels start empty and are filled only by setModel,
     * so copying before setModel has run puts empty values into the report.
     */
    private JLabel lblIRLinkInfo;
    private JLabel lblSRInfo;
    private JLabel lblRCInfo;

    /**
     * btnRegistration is created only in the registration branch of the constructor and stays null
     * otherwise, so the identity test against it in actionPerformed then never matches.
     */
    private JButton btnRegistration;
    private JButton btnCopy;
    private JButton btnUpdate;
    private JButton proxySettingsButton;

    public AboutPanel() {
        super();
        setLayout(new GridBagLayout());

        // The version comes from the "irlink.version" system property; if that property is unset,
        // getProperty returns null and the label shows no text.
        this.lblIRLinkInfo = new JLabel(System.getProperty("irlink.version"));
        this.lblSRInfo = new JLabel();
        this.lblRCInfo = new JLabel();
        this.btnCopy = new JButton(IRLinkUtilities.guiResourceBundle.getString("app.gui.about.copy.text"));
        this.btnUpdate = new JButton(IRLinkUtilities.guiResourceBundle.getString("app.gui.about.update.text"));
        this.proxySettingsButton = new JButton("Настроить");

        setOpaque(false);
        this.btnCopy.addActionListener(this);
        this.btnUpdate.addActionListener(this);
        proxySettingsButton.addActionListener(this);

        GridBagLayout layout = (GridBagLayout) getLayout();
        // Only the third column takes extra width. Row 1 takes a fifth share of extra height and
        // row 7, the button row, takes the full share; the NORTHWEST anchor keeps its buttons at
        // the top of that tall row.
        layout.columnWeights = new double[]{0, 0.0, 1.0};
        layout.rowWeights = new double[]{0, 0.2, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0};

        // Row 0 holds the descriptive text across all three columns; each row below pairs a
        // caption in column 0 with a value spanning columns 1 and 2.
        MultiLineLabel lblInfo = new MultiLineLabel();
        lblInfo.setText(IRLinkUtilities.guiResourceBundle.getString("app.gui.about.allabout.text"));
        add(lblInfo,
                new GridBagConstraints(0, 0, 3, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
                        new Insets(20, 8, 5, 5), 0, 0));

        this.add(new JLabel(IRLinkUtilities.guiResourceBundle.getString("app.gui.about.version.text")),
                new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.SOUTHEAST, GridBagConstraints.HORIZONTAL,
                        new Insets(20, 8, 5, 5), 0, 0));
        this.add(this.lblIRLinkInfo,
                new GridBagConstraints(1, 1, 2, 1, 0, 0, GridBagConstraints.SOUTHEAST, GridBagConstraints.HORIZONTAL,
                        new Insets(20, 8, 5, 5), 0, 0));

        this.add(new JLabel(IRLinkUtilities.guiResourceBundle.getString("app.gui.about.rc.text")),
                new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
                        new Insets(20, 8, 5, 5), 0, 0));
        this.add(this.lblRCInfo, new GridBagConstraints(1, 2, 2, 1, 0, 0, GridBagConstraints.EAST,
                GridBagConstraints.HORIZONTAL, new Insets(20, 8, 5, 5), 0, 0));

        this.add(new JLabel(IRLinkUtilities.guiResourceBundle.getString("app.gui.about.sr.text")),
                new GridBagConstraints(0, 3, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
                        new Insets(20, 8, 5, 5), 0, 0));
        this.add(this.lblSRInfo, new GridBagConstraints(1, 3, 2, 1, 0, 0, GridBagConstraints.EAST,
                GridBagConstraints.HORIZONTAL, new Insets(20, 8, 5, 5), 0, 0));

        this.add(new JLabel(IRLinkUtilities.guiResourceBundle.getString("app.gui.about.java.text")),
                new GridBagConstraints(0, 4, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
                        new Insets(20, 8, 5, 5), 0, 0));
        this.add(new JLabel(System.getProperty("java.vm.version")),
                new GridBagConstraints(1, 4, 2, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
                        new Insets(20, 8, 5, 5), 0, 0));

        this.add(new JLabel(IRLinkUtilities.guiResourceBundle.getString("app.gui.about.dir.text")),
                new GridBagConstraints(0, 5, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
                        new Insets(20, 8, 5, 5), 0, 0));
        this.add(new JLabel(System.getProperty("user.dir")),
                new GridBagConstraints(1, 5, 2, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
                        new Insets(20, 8, 5, 5), 0, 0));

        this.add(new JLabel("Настройка связи с интернетом"),
                new GridBagConstraints(0, 6, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
                        new Insets(20, 8, 5, 5), 0, 0));
        // Fill NONE with a WEST anchor keeps the proxy button at its preferred size, aligned left
        // in its two-column span.
        this.add(proxySettingsButton,
                new GridBagConstraints(1, 6, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(20, 8, 5, 5), 0, 0));


        this.add(btnUpdate,
                new GridBagConstraints(0, 7, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                        new Insets(20, 8, 5, 5), 0, 0));
        this.add(btnCopy,
                new GridBagConstraints(1, 7, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                        new Insets(20, 8, 5, 5), 0, 0));

        // Both conditions must hold for the registration button and the purchase link to be added.
        // The button goes in column 2 of row 6, and the link spans columns 0 and 1 of row 7 with a
        // smaller top inset than the other cells.
        if (KeyManager.shouldCheckKey() && KeyManager.isKeyFree()) {
            btnRegistration = new JButton(IRLinkUtilities.guiResourceBundle.getString("app.gui.about.registration.text"));
            btnRegistration.addActionListener(this);
            this.add(btnRegistration, new GridBagConstraints(2, 6, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                    new Insets(20, 8, 5, 5), 0, 0));
            this.add(new HyperLink(IRLinkUtilities.headlessResourceBundle.
                    getString("app.shared.gui.enterkeydialog.buy"),
                    IRLinkUtilities.headlessResourceBundle.
                            getString("app.shared.gui.enterkeydialog.buy.url")), new GridBagConstraints(0, 7, 2, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                    new Insets(5, 8, 5, 5), 0, 0));
        }
    }

    /**
     * An object cannot be put into the model based on this panel
     */
    public InfoModel commit() {
        // Returning null means nothing edited on this panel is written back into a model.
        return null;
    }

    /**
     * Sets the view to the corresponding model
     */
    public void setModel(InfoModel infoModel) {

        // The InfoModel argument is ignored; both names are read from the hardware profile on
        // every call, so calling again refreshes the labels. The installed remote control and
        // signal receiver are dereferenced directly, so both must be present.
        String rcName = HardwareProfile.getHardwareProfile().getInstalledRemoteControl().getName();
        String srName = HardwareProfile.getHardwareProfile().getInstalledSignalReceiver().getName();

        // Appending a String to a StringBuilder turns null into the text "null", so a device
        // without a name shows "null" rather than failing.
        this.lblRCInfo.setText(new StringBuilder(32).append(rcName).toString());
        this.lblSRInfo.setText(new StringBuilder(32).append(srName).toString());
    }

    /**
     * Обработчик нажатий
     */
    public void actionPerformed(ActionEvent ae) {

        // Copy builds a newline-terminated plain-text report. Each line is a localized caption
        // followed directly by its value, so any spacing comes from the resource text. The OS name
        // is included even though the panel does not display it. The clipboard owner is null, so
        // nothing is notified when other content replaces it.
        if (ae.getSource() == btnCopy) {
            StringBuilder info = new StringBuilder(64);
            info.append("IRLink.3 (").append(IRLinkUtilities.guiResourceBundle.getString("app.gui.about.version.text")).
                    append(this.lblIRLinkInfo.getText()).append(")\n").
                    append(IRLinkUtilities.guiResourceBundle.getString("app.gui.about.rc.text")).
                    append(this.lblRCInfo.getText()).append("\n").
                    append(IRLinkUtilities.guiResourceBundle.getString("app.gui.about.sr.text")).
                    append(this.lblSRInfo.getText()).append("\n").
                    append("Java ").append(System.getProperty("java.vm.version")).append("\n").
                    append(IRLinkUtilities.guiResourceBundle.getString("app.gui.about.os.text")).
                    append(System.getProperty("os.name")).append("\n").
                    append(IRLinkUtilities.guiResourceBundle.getString("app.gui.about.dir.text")).
                    append(System.getProperty("user.dir")).append("\n");
            StringSelection selection = new StringSelection(info.toString());
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, null);

        } else if (ae.getSource() == btnUpdate) {

            try {
                // Before the update check, a paid key that LookupKey reports as not genuine is
                // cleared and the empty key is saved to key.xml under the all-users application
                // data folder. Any exception here is swallowed, so the update check still goes
                // ahead.
                if (KeyManager.isKeyPayed() && !LookupKey.isKeyGenuine(KeyManager.getKey())) {
                    KeyManager keyManager = new KeyManager();
                    KeyManager.setKey("");
                    keyManager.saveKey(SettingsManager.getAllUsersAppData() + "/IRLink/key.xml");
                }
            } catch (Exception e) {
            }

            // The progress dialog is built on the event thread, before the worker starts, so both
            // the worker and the modal show below use the same instance.
            final JDialog dlg = createProcessMonitor();
            // hidden on the event thread, so the hide runs only once the modal show has begun
            final Runnable hideDlg = new Runnable() {
                public void run() {
                    dlg.setVisible(false);
                }
            };
            // Runs off the event thread: it disables the button and registers the installation's
            // relative directories and files with the VersionChecker. The paths use Windows
            // separators.
            Runnable updateAction = new Runnable() {
                public void run() {
                    btnUpdate.setEnabled(false);
                    VersionChecker versionChecker = new VersionChecker("IRLink.Lite");
                    versionChecker.addDirectoryForMonitoring("", false);
                    versionChecker.addDirectoryForMonitoring("plugins", false);
                    versionChecker.addDirectoryForMonitoring("signalReceiver", false);
                    versionChecker.addDirectoryForMonitoring("remoteControl", false);

                    versionChecker.addFileForMonitoring("help\\irlink.lite.chm");
                    versionChecker.addDirectoryForMonitoring("irlink.lite\\images", true);
                    versionChecker.addDirectoryForMonitoring("irlink.lite\\resources", false);
                    versionChecker.addDirectoryForMonitoring("irlink.lite\\skins", true);
                    versionChecker.addFileForMonitoring("irlink.lite\\irlink.lite.exe");
                    versionChecker.addFileForMonitoring("irlink.lite\\irlink.lite.jar");
                    versionChecker.addFileForMonitoring("irlink.lite\\IRLinkOSD.exe");
                    versionChecker.addFileForMonitoring("irlink.lite\\windows.dll");
                    versionChecker.addFileForMonitoring("irlink.lite\\osdManager.dll");
                    versionChecker.addDirectoryForMonitoring("irlink.plugin", true);
                    try {
                        // The hide is queued before any result dialog, on the success path and on
                        // both error paths, so the progress dialog closes while the worker's
                        // message box appears.
                        boolean isFresh = versionChecker.isUpdateAvailable();
                        SwingUtilities.invokeLater(hideDlg);
                        if (isFresh) {
                            if (JOptionPane.showOptionDialog(JOptionPane.getFrameForComponent(AboutPanel.this),
                                    IRLinkUtilities.headlessResourceBundle.getString("app.run.update.is.text"),
                                    IRLinkUtilities.headlessResourceBundle.getString("app.run.update.is.cap"),
                                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE,
                                    null, null, null) == JOptionPane.OK_OPTION) {

                                // Only OK starts the web installer and shuts the application down
                                // through Main.die; Cancel leaves the program running.
                                versionChecker.startWebInstaller();
                                Main.die();
                            }

                        } else {
                            JOptionPane.showMessageDialog(JOptionPane.getFrameForComponent(AboutPanel.this),
                                    IRLinkUtilities.headlessResourceBundle.getString("app.run.update.fresh.text"),
                                    IRLinkUtilities.headlessResourceBundle.getString("app.run.update.fresh.cap"),
                                    JOptionPane.INFORMATION_MESSAGE);
                        }
                    } catch (IOException e) {
                        // An IOException from the check is reported as a connection error.
                        SwingUtilities.invokeLater(hideDlg);
                        JOptionPane.showMessageDialog(JOptionPane.getFrameForComponent(AboutPanel.this),
                                IRLinkUtilities.headlessResourceBundle.getString("app.run.update.connection.text"),
                                IRLinkUtilities.headlessResourceBundle.getString("app.run.update.connection.cap"),
                                JOptionPane.ERROR_MESSAGE);
                        e.printStackTrace();
                    } catch (SAXException e) {
                        // A SAXException is reported as an error reading the update data.
                        SwingUtilities.invokeLater(hideDlg);
                        JOptionPane.showMessageDialog(JOptionPane.getFrameForComponent(AboutPanel.this),
                                IRLinkUtilities.headlessResourceBundle.getString("app.run.update.read.text"),
                                IRLinkUtilities.headlessResourceBundle.getString("app.run.update.read.cap"),
                                JOptionPane.ERROR_MESSAGE);
                        e.printStackTrace();
                    } finally {
                        // Re-enables the button once the try block ends, whether the check
                        // succeeded or failed with one of the two caught exceptions.
                        btnUpdate.setEnabled(true);
                    }
                }
            };
            // The thread must start before setVisible(true), because the modal show blocks this
            // handler until the worker's queued hide runs; if the order were reversed, the worker
            // would never start and the dialog would stay open.
            new Thread(updateAction).start();
            dlg.setVisible(true);

        } else if (ae.getSource() == btnRegistration) {
            // Reached only when the registration button exists; the key entry dialog opens here.
            new EnterKeyDialog().setVisible(true);
        } else if (ae.getSource() == proxySettingsButton) {
            // The cast requires the panel's window ancestor to be a Frame; a JDialog ancestor
            // would throw ClassCastException.
            new ProxySettingsPanel((Frame) SwingUtilities.getWindowAncestor(this)).setVisible(true);
        }
    }

    /**
     * Builds the modal update progress dialog, owned by the panel's frame and centered on it. If
     * the panel is not yet in a window, the owner is null and setLocationRelativeTo(null) centers
     * the dialog on the screen. The same Frame cast applies as for the proxy settings window.
     */
    private JDialog createProcessMonitor() {

        JDialog dlg = new JDialog((Frame) SwingUtilities.getWindowAncestor(this), true);
        dlg.setSize(350, 100);
        dlg.setResizable(false);
        dlg.setLocationRelativeTo((Frame) SwingUtilities.getWindowAncestor(this));
        // The user cannot close the progress dialog; only the hides the worker queues dismiss
        // it.
        dlg.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        dlg.setTitle(IRLinkUtilities.guiResourceBundle.getString("app.gui.about.dialog.update.text"));
        GridBagLayout layout = new GridBagLayout();
        layout.columnWeights = new double[]{1.0};
        // The message row keeps its preferred height, and the progress bar's row takes all extra
        // vertical space, with the bar anchored to the lower right and a wider right inset.
        layout.rowWeights = new double[]{0.0, 1.0};
        dlg.setLayout(layout);

        MultiLineLabel label = new MultiLineLabel();
        label.setText(IRLinkUtilities.guiResourceBundle.getString("app.gui.about.dialog.connection.text"));

        JProgressBar progressBar = new JProgressBar();
        // The indeterminate mode is used because the check reports no progress while it runs.
        progressBar.setIndeterminate(true);

        dlg.add(label,
                new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                        GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        dlg.add(progressBar,
                new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.SOUTHEAST,
                        GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 20), 0, 0));
        return dlg;
    }
}
