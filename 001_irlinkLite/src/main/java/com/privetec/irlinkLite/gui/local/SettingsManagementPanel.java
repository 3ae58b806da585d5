/*
 * A settings panel that shows the local preferences held in the shared configuration profile's
 * localSettings map, lets the user edit them and writes them back. setModel fetches the profile
 * from VirtualControl and fills the check boxes, combo boxes and filter table from its string
 * values. commit copies the widget state back into that map, so setModel must run before commit or
 * either button is used. The save button commits, persists and can also back up to a chosen file.
 * The load button restores from a file and then shuts the application down so the restored
 * settings apply on the next start.
 */
package com.privetec.irlinkLite.gui.local;

import com.privetec.irlinkLite.gui.osd.OsdManager;
import com.privetec.irlinkLite.virtualControl.VirtualControl;
import com.privetec.shared.etc.IRLinkUtilities;
import com.privetec.shared.gui.CustomSwing.AiredLF.AiredCheckBoxUI;
import com.privetec.shared.gui.processing.InfoModel;
import com.privetec.shared.gui.processing.ModelAware;
import com.privetec.shared.gui.sysTray.TrayIcon;
import com.privetec.shared.hardware.HardwareProfile;
import com.privetec.shared.virtualControl.ConfigProfile;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FilenameFilter;
import java.util.Locale;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.plaf.ButtonUI;
import javax.swing.table.DefaultTableModel;

/**
 * Acts as the ActionListener for its own two buttons. Any action that is not from the save button
 * is treated as a load.
 */
public class SettingsManagementPanel extends JPanel implements ModelAware, ActionListener {

    /**
     * cbSkinList is only created in the constructor, from OsdManager.getSkinList(). cbLangList is
     * filled with Locale objects by populateResourcesList.
     */
    private JComboBox cbSkinList, cbLangList = new JComboBox();
    private JCheckBox cbAutoStart = new JCheckBox(IRLinkUtilities.guiResourceBundle.getString("app.gui.settings.autostart.text"));
    private JCheckBox cbPlaySound = new JCheckBox(IRLinkUtilities.guiResourceBundle.getString("app.gui.settings.soundfeedback.text"));
    private JCheckBox cbIsOsdVisible = new JCheckBox(IRLinkUtilities.guiResourceBundle.getString("app.gui.settings.isosdvisible.text"));
    private JButton saveAllSettings = new JButton(IRLinkUtilities.guiResourceBundle.getString("app.gui.settings.saveSettings.button"));
    private JButton loadAllSettings = new JButton(IRLinkUtilities.guiResourceBundle.getString("app.gui.settings.loadSettings.button"));
    /**
     * Holds four rows in a fixed order: audio, video, photo and dvd. Column 0 is a label and
     * column 1 holds the editable extension text. commit and setModel both depend on this row
     * order.
     */
    private JTable fileFilterTable;
    /**
     * Assigned only in setModel, which takes it from VirtualControl rather than from the model
     * argument.
     */
    private ConfigProfile configProfile;
    /**
     * Shows each locale's language name in that language itself; for example, new Locale("de") is
     * shown as "Deutsch".
     */
    private ListCellRenderer localeRenderer = new DefaultListCellRenderer() {

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            Locale l = (Locale) value;
            setText(l.getDisplayLanguage(l));
            return this;
        }
    };

    public SettingsManagementPanel() {
        super(new GridBagLayout());

        setOpaque(false);

        cbSkinList = new JComboBox(OsdManager.getSkinList());
        cbLangList.setRenderer(localeRenderer);
        populateResourcesList();

        fileFilterTable = new JTable(new DefaultTableModel() {
            @Override
            public boolean isCellEditable(int row, int column) {
                // Only the extensions column can be edited; the media-kind labels are read-only.
                return (column == 0) ? false : true;
            }
        }) {
            @Override
            public Dimension getPreferredScrollableViewportSize() {
                // Limits the viewport height to the table's own preferred height, so a short table
                // reserves no blank space. For example, four rows at 16 pixels give min(64, 400) =
                // 64 against the default 400-pixel viewport.
                Dimension d = super.getPreferredScrollableViewportSize();
                return new Dimension(d.width, Math.min(getPreferredSize().height, d.height));
            }
        };
        ((DefaultTableModel) fileFilterTable.getModel()).setRowCount(4);
        ((DefaultTableModel) fileFilterTable.getModel()).setColumnCount(2);
        fileFilterTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        fileFilterTable.getColumnModel().getColumn(0).setHeaderValue(IRLinkUtilities.guiResourceBundle.getString("app.gui.settings.fileFilter.modeHeader"));
        fileFilterTable.getColumnModel().getColumn(1).setHeaderValue(IRLinkUtilities.guiResourceBundle.getString("app.gui.settings.fileFilter.extensions"));
        fileFilterTable.setToolTipText(IRLinkUtilities.guiResourceBundle.getString("app.gui.settings.fileFilter.tooltip"));

        saveAllSettings.addActionListener(this);
        saveAllSettings.setToolTipText(IRLinkUtilities.guiResourceBundle.getString("app.gui.settings.saveSettings.tooltip"));

        loadAllSettings.addActionListener(this);
        loadAllSettings.setToolTipText(IRLinkUtilities.guiResourceBundle.getString("app.gui.settings.loadSettings.tooltip"));

        cbAutoStart.setUI((ButtonUI) AiredCheckBoxUI.createUI(cbAutoStart));
        cbPlaySound.setUI((ButtonUI) AiredCheckBoxUI.createUI(cbPlaySound));
        cbIsOsdVisible.setUI((ButtonUI) AiredCheckBoxUI.createUI(cbPlaySound));
        
        // Column 1 takes all extra width. Extra height is shared by rows with nonzero weight: row
        // 9, which is empty and pushes the content up, and rows 7 and 8, whose constraints set
        // weighty to 1.
        GridBagLayout layout = (GridBagLayout) getLayout();
        layout.columnWeights = new double[]{0, 1};
        layout.rowWeights = new double[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 1};

        // Grid widths larger than the two weighted columns still only span the columns that exist.
        this.add(cbAutoStart, new GridBagConstraints(0, 0, 3, 1, 0, 0, GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL, new Insets(20, 8, 5, 5), 0, 0));
        this.add(cbPlaySound, new GridBagConstraints(0, 1, 3, 1, 0, 0, GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL, new Insets(20, 8, 5, 5), 0, 0));
        this.add(cbIsOsdVisible, new GridBagConstraints(0, 2, 5, 1, 0, 0, GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL, new Insets(20, 8, 5, 5), 0, 0));
        this.add(new JLabel(IRLinkUtilities.guiResourceBundle.getString("app.gui.settings.chooselang.text")), new GridBagConstraints(0, 3, 1, 1, 0, 0, GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL, new Insets(20, 8, 5, 5), 0, 0));
        this.add(cbLangList, new GridBagConstraints(1, 3, 1, 1, 0, 0, GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL, new Insets(10, 8, 5, 5), 0, 0));
        this.add(new JLabel(IRLinkUtilities.guiResourceBundle.getString("app.gui.settings.skinlist.text")), new GridBagConstraints(0, 4, 1, 1, 0, 0, GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL, new Insets(20, 8, 5, 5), 0, 0));
        this.add(cbSkinList, new GridBagConstraints(1, 4, 1, 1, 0, 0, GridBagConstraints.NORTHEAST, GridBagConstraints.BOTH, new Insets(20, 8, 5, 5), 0, 0));
        this.add(new JLabel(IRLinkUtilities.guiResourceBundle.getString("app.gui.settings.fileFilter.label")), new GridBagConstraints(0, 5, 2, 1, 0, 0, GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL, new Insets(20, 8, 5, 5), 0, 0));
        this.add(new JScrollPane(fileFilterTable), new GridBagConstraints(0, 6, 2, 1, 0, 0, GridBagConstraints.NORTHEAST, GridBagConstraints.BOTH, new Insets(0, 8, 5, 5), 0, 0));
        this.add(new JLabel(IRLinkUtilities.guiResourceBundle.getString("app.gui.settings.saveSettings.label")), new GridBagConstraints(0, 7, 1, 1, 0, 1, GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL, new Insets(20, 8, 5, 5), 0, 0));
        this.add(saveAllSettings, new GridBagConstraints(1, 7, 1, 1, 0, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(20, 8, 5, 5), 0, 0));
        this.add(new JLabel(IRLinkUtilities.guiResourceBundle.getString("app.gui.settings.loadSettings.label")), new GridBagConstraints(0, 8, 1, 1, 0, 1, GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL, new Insets(20, 8, 5, 5), 0, 0));
        this.add(loadAllSettings, new GridBagConstraints(1, 8, 1, 1, 0, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(20, 8, 5, 5), 0, 0));
    }

    /**
     * Scans a "resources" directory relative to the working directory for files named like
     * resources_headless_xx.properties. It adds one language-only Locale per file, in the order
     * File.list returns them.
     */
    private void populateResourcesList() {
        File dir = new File("resources");
        String[] filesList = dir.list(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.startsWith("resources_headless_") && name.endsWith("properties");
            }
        }
        );

        for (String fileName : filesList) {
            // two-letter language code follows the last underscore
            int pos = fileName.lastIndexOf('_');
            // Takes the two characters after the last underscore. For
            // "resources_headless_fr.properties", the last '_' is at index 18, so substring(19,
            // 21) gives "fr".
            String language = fileName.substring(pos + 1, pos + 3);
            Locale loc = new Locale(language);
            cbLangList.addItem(loc);
        }
    }

    @Override
    public InfoModel commit() {
        // The chosen skin is also stored in the static OsdManager.osdHome, so it takes effect
        // outside this panel as well as in the profile.
        OsdManager.osdHome = cbSkinList.getSelectedItem().toString();

        Locale selectedLocale = (Locale) (cbLangList.getSelectedItem());
        // Only the language code is stored, matching the language-only locales the list holds.
        configProfile.localSettings.put("locale", selectedLocale.getLanguage());
        configProfile.localSettings.put("skin", OsdManager.osdHome);
        configProfile.localSettings.put("irlink_lite_autostart", String.valueOf(cbAutoStart.isSelected()));
        configProfile.localSettings.put("playSounds", String.valueOf(cbPlaySound.isSelected()));
        configProfile.localSettings.put("osdVisible", String.valueOf(cbIsOsdVisible.isSelected()));

        DefaultTableModel model = ((DefaultTableModel) fileFilterTable.getModel());
        // Each filter is read from column 1 of its fixed row. A cell that was never edited keeps
        // whatever value setModel put there.
        configProfile.localSettings.put("audioFilter", (String) model.getValueAt(0, 1));
        configProfile.localSettings.put("videoFilter", (String) model.getValueAt(1, 1));
        configProfile.localSettings.put("photoFilter", (String) model.getValueAt(2, 1));
        configProfile.localSettings.put("dvdFilter", (String) model.getValueAt(3, 1));
        return null;
    }

    @Override
    public void setModel(InfoModel model) {
        // The model argument is ignored; the profile always comes from the VirtualControl
        // singleton.
        this.configProfile = VirtualControl.getVirtualControl().configProfile;
        this.cbSkinList.setSelectedItem(OsdManager.osdHome);
        // This selects the stored "locale" value, or the JVM default's language when none is
        // stored. The list holds language-only locales, so only the language is compared.
        String locale = configProfile.localSettings.get("locale");
        this.cbLangList.setSelectedItem(new Locale(locale != null ? locale : Locale.getDefault().getLanguage()));
        // Autostart and sound are checked only when their key is present and equals "true" in any
        // letter case. The OSD box does the reverse: it is checked when the key is missing and
        // unchecked only for a stored non-true value.
        this.cbAutoStart.setSelected(configProfile.localSettings.get("irlink_lite_autostart") != null && Boolean.valueOf(configProfile.localSettings.get("irlink_lite_autostart")));
        this.cbPlaySound.setSelected(configProfile.localSettings.get("playSounds") != null && Boolean.valueOf(configProfile.localSettings.get("playSounds")));
        this.cbIsOsdVisible.setSelected(configProfile.localSettings.get("osdVisible") == null || Boolean.valueOf(configProfile.localSettings.get("osdVisible")));

        DefaultTableModel tmodel = ((DefaultTableModel) fileFilterTable.getModel());

        // Removes every row, including the four blank rows created in the constructor, so repeated
        // setModel calls never stack duplicate rows.
        while (tmodel.getRowCount() > 0) {
            tmodel.removeRow(0);
        }

        // Adds the rows back in the order commit reads them, with localized labels and the stored
        // filter strings.
        tmodel.addRow(new Object[]{IRLinkUtilities.guiResourceBundle.getString("app.osd.menu.audio.text"), configProfile.localSettings.get("audioFilter")});
        tmodel.addRow(new Object[]{IRLinkUtilities.guiResourceBundle.getString("app.osd.menu.video.text"), configProfile.localSettings.get("videoFilter")});
        tmodel.addRow(new Object[]{IRLinkUtilities.guiResourceBundle.getString("app.osd.menu.img.text"), configProfile.localSettings.get("photoFilter")});
        tmodel.addRow(new Object[]{IRLinkUtilities.guiResourceBundle.getString("app.osd.menu.dvd.text"), configProfile.localSettings.get("dvdFilter")});

    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Commits the widgets and persists through saveAll before showing the file dialog.
        // Cancelling the dialog therefore still leaves the settings saved, and only the extra
        // backup file is skipped.
        if (e.getSource() == saveAllSettings) {
            commit();
            VirtualControl.getVirtualControl().saveAll();
            JFileChooser chooser = new JFileChooser();

            if (chooser.showSaveDialog(SwingUtilities.windowForComponent(this)) != JFileChooser.APPROVE_OPTION) {
                return;
            }

            VirtualControl.backupAllSettingToFile(chooser.getSelectedFile());
        } else {
            // This branch also runs for any other event source, though only the two buttons
            // register this listener.
            JFileChooser chooser = new JFileChooser();
            if (chooser.showOpenDialog(SwingUtilities.windowForComponent(this)) != JFileChooser.APPROVE_OPTION) {
                return;
            }

            // After restoring, the user is told a restart is needed. The signal receiver device is
            // then stopped and the tray icon removed before the JVM exits with status 1, so
            // nothing keeps running on the old settings.
            VirtualControl.restoreAllSettings(chooser.getSelectedFile());
            JOptionPane.showMessageDialog((Frame) SwingUtilities.getWindowAncestor(this), IRLinkUtilities.guiResourceBundle.getString("app.gui.sr.needtorestart.text"),
                    "IRLink", JOptionPane.ERROR_MESSAGE);
            HardwareProfile.getHardwareProfile().getInstalledSignalReceiver().stopDevice();
            TrayIcon.getInstance().destroy();
            System.exit(1);
        }
    }
}
