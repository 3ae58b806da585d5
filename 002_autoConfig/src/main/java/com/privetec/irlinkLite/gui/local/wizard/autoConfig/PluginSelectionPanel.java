package com.privetec.irlinkLite.gui.local.wizard.autoConfig;

import com.privetec.irlinkLite.gui.local.model.AutoConfigModel;
import com.privetec.irlinkLite.plugin.PluginManager;
import com.privetec.irlinkLite.plugin.SessionPlugin;
import com.privetec.irlinkLite.virtualControl.VirtualControl;
import com.privetec.shared.etc.IRLinkUtilities;
import com.privetec.shared.gui.CustomSwing.component.MultiLineLabel;
import com.privetec.shared.gui.processing.InfoModel;
import com.privetec.shared.gui.wizard.WizardPanelDescriptor;
import com.privetec.shared.plugin.ApplicationPlugin;
import com.privetec.shared.virtualControl.ConfigDetails;
import com.privetec.shared.virtualControl.ConfigProfile;
import com.privetec.shared.virtualControl.KeyMapper;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Auto configuration panel.
 *
 */

public class PluginSelectionPanel extends WizardPanelDescriptor
{

    //  panel Identifier
    public static final String IDENTIFIER = "PLUGIN_SELECTION_PANEL";

    // media scheme ids: 3 audio, 2 video, 5 dvd, 4 photo, 6 tv
    private MediaSchemePanel audio = new MediaSchemePanel(3);
    private MediaSchemePanel video = new MediaSchemePanel(2);
    private MediaSchemePanel dvd = new MediaSchemePanel(5);
    private MediaSchemePanel photo = new MediaSchemePanel(4);
    private MediaSchemePanel tvfm = new MediaSchemePanel(6);
    private JCheckBox preserveSettings = new JCheckBox(IRLinkUtilities.guiResourceBundle.getString("app.gui.wizard.pluginselection.preserveSettings"));

    private AutoConfigModel model;
    private ConfigProfile configProfile;

    //  creates panel
    public PluginSelectionPanel()
    {
        super(new GridBagLayout());

        GridBagLayout layout = (GridBagLayout) getLayout();
        // Column 0 takes all extra width. The only weighted row is row 6, so any spare height goes
        // to the checkbox row and the scheme panels stay packed at the top.
        layout.columnWeights = new double[]{1.0, 0.0};
        layout.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0, 0.0};

        MultiLineLabel aboutLabel = new MultiLineLabel();
        aboutLabel.setText(IRLinkUtilities.guiResourceBundle.getString("app.gui.wizard.pluginselection.about.text"));

        add(aboutLabel, new GridBagConstraints(
                0, 0, 2, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 5, 0, 5), 0, 0));

        add(audio, new GridBagConstraints(
                0, 1, 2, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(10, 5, 0, 5), 0, 0));
        add(video, new GridBagConstraints(
                0, 2, 2, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(10, 5, 0, 5), 0, 0));
        add(dvd, new GridBagConstraints(
                0, 3, 2, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(10, 5, 0, 5), 0, 0));
        add(photo, new GridBagConstraints(
                0, 4, 2, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(10, 5, 0, 5), 0, 0));
        add(tvfm, new GridBagConstraints(
                0, 5, 2, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(10, 5, 0, 5), 0, 0));
        add(preserveSettings, new GridBagConstraints(
                0, 6, 2, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(10, 5, 0, 5), 0, 0));
    }

    @Override
    public void aboutToDisplayPanel(InfoModel model)
    {
        super.aboutToDisplayPanel(model);
        // The title is set on every display, after the base class has prepared the panel.
        wizard.setTitle(IRLinkUtilities.guiResourceBundle.getString("app.gui.wizard.pluginselection.title"));
    }

    // sets model
    public void setModel(InfoModel m)
    {
        this.model = (AutoConfigModel) m;
        configProfile = this.model.configProfile;

        // Each scheme combo is filled from the current plugin list and the saved configs of this
        // profile.
        audio.init();
        video.init();
        dvd.init();
        photo.init();
        tvfm.init();

        // Preserving settings is the default each time a model is set.
        preserveSettings.setSelected(true);
    }

    // converts model to return value
    public InfoModel commit()
    {
        // Emptied before auto-config runs, so entries from an earlier commit don't stay in the
        // report.
        model.applyPluginReportList.clear();
        // Each scheme panel hands over its selected plugin. The checkbox decides whether existing
        // settings are preserved.
        PluginManager.doAutoConfig(configProfile, audio.commit(), video.commit(), dvd.commit(), photo.commit(),
                tvfm.commit(), preserveSettings.isSelected());

        return model;
    }

    public Object getPanelDescriptorIdentifier()
    {
        return IDENTIFIER;
    }

    public Object getNextPanelDescriptor()
    {
        return ReportPanel.IDENTIFIER;
    }

    public Object getBackPanelDescriptor()
    {
        //  no way back
        return null;
    }

    /**
     * Stores a new config under the media scheme id and returns it to the caller.
     */
    public ConfigDetails createConfig(Integer mediaSchemeId, String dataStr)
    {
        ConfigDetails cd = new ConfigDetails(dataStr);
        configProfile.configMap.put(mediaSchemeId, cd);
        return cd;
    }

    /**
     * An unknown config id leaves the profile untouched.
     */
    public void deleteConfig(Integer configId)
    {
        if (!configProfile.configMap.containsKey(configId))
        {
            return;
        }

        configProfile.configMap.remove(configId);

        // Only key mappers holding several configs drop the deleted id; single-config mappers are
        // left as they are.
        for (Integer keyId : (Set<Integer>) (Set) configProfile.keyMapping.getKeySet())
        {
            KeyMapper keyMapper = configProfile.keyMapping.getKeyMapper(keyId);
            if (keyMapper.isMultipleConfig())
            {
                keyMapper.removeConfig(configId);
            }
        }
    }

    /**
     * One framed row per media scheme. Each panel holds the plugin combo, its install path and a
     * browse button, and edits the plugin objects from the shared plugin list directly.
     */
    class MediaSchemePanel extends JPanel implements ItemListener, ActionListener
    {

        protected JLabel useScheme = new JLabel();
        protected JComboBox relatedPlugin = new JComboBox();
        protected JButton btnBrowse = new JButton();
        protected JTextField filepath = new JTextField();
        protected Integer mediaSchemeId;
        private ListCellRenderer pluginListCellRenderer = new DefaultListCellRenderer()
        {
            Font BOLD_FONT;
            Font FONT;

            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
            {
                // Fonts are built on first render from the current Label.font, keeping its name
                // and size and changing only the style.
                if (BOLD_FONT == null)
                {
                    Font font = UIManager.getFont("Label.font");
                    BOLD_FONT = new Font(font.getName(), Font.BOLD, font.getSize());
                    FONT = new Font(font.getName(), Font.PLAIN, font.getSize());
                }

                SessionPlugin sp = (SessionPlugin) value;

                if (sp == null)
                {
                    super.getListCellRendererComponent(list, null, index, isSelected, cellHasFocus);
                }
                else
                {
                    super.getListCellRendererComponent(list, sp.getName(), index, isSelected, cellHasFocus);
                    setIcon(sp.getIcon());

                    // Only a null install path renders plain. An empty path renders bold, even
                    // though getFirstFoundPlugin never picks it as a default.
                    if (sp.getInstallPath() == null)
                    {
                        setFont(FONT);
                    }
                    else
                    {
                        setFont(BOLD_FONT);
                    }
                }
                return this;
            }
        };

        public MediaSchemePanel(Integer mediaSchemeId)
        {
            super(new GridBagLayout());
            this.mediaSchemeId = mediaSchemeId;

            relatedPlugin.setRenderer(pluginListCellRenderer);
            relatedPlugin.addItemListener(this);

            btnBrowse.addActionListener(this);
            filepath.setEditable(false);

            GridBagLayout layout = (GridBagLayout) getLayout();
            // The combo spans columns 1 and 2 in row 0. The path field alone takes the extra width
            // in row 1, leaving the browse button at its preferred size.
            layout.columnWeights = new double[]{0.0, 1.0, 0.0};
            layout.rowWeights = new double[]{0.0, 0.0};

            btnBrowse.setText(IRLinkUtilities.guiResourceBundle.getString("app.gui.wizard.pluginselection.browse.text"));

            String schemeBorderTitleStr = null;
            // Ids 2 to 6 each get their own title; any other id gets a border with no title.
            if (mediaSchemeId.equals(3))
            {
                schemeBorderTitleStr = IRLinkUtilities.guiResourceBundle.getString("app.gui.wizard.pluginselection.mediascheme.audio.desc");
            }
            else if (mediaSchemeId.equals(2))
            {
                schemeBorderTitleStr = IRLinkUtilities.guiResourceBundle.getString("app.gui.wizard.pluginselection.mediascheme.video.desc");
            }
            else if (mediaSchemeId.equals(4))
            {
                schemeBorderTitleStr = IRLinkUtilities.guiResourceBundle.getString("app.gui.wizard.pluginselection.mediascheme.foto.desc");
            }
            else if (mediaSchemeId.equals(5))
            {
                schemeBorderTitleStr = IRLinkUtilities.guiResourceBundle.getString("app.gui.wizard.pluginselection.mediascheme.dvd.desc");
            }
            else if (mediaSchemeId.equals(6))
            {
                schemeBorderTitleStr = IRLinkUtilities.guiResourceBundle.getString("app.gui.wizard.pluginselection.mediascheme.tv.desc");
            }
            setBorder(BorderFactory.createTitledBorder(schemeBorderTitleStr));

            add(new JLabel(IRLinkUtilities.guiResourceBundle.getString("app.gui.wizard.pluginselection.defaultprogram.text")), new GridBagConstraints(
                    0, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                    new Insets(0, 0, 0, 5), 0, 0));
            add(relatedPlugin, new GridBagConstraints(
                    1, 0, 2, 1, 0.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                    new Insets(0, 0, 0, 0), 0, 0));
            add(new JLabel(IRLinkUtilities.guiResourceBundle.getString("app.gui.wizard.pluginselection.path.text")), new GridBagConstraints(
                    0, 1, 1, 1, 0.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                    new Insets(0, 0, 5, 0), 0, 0));
            add(filepath, new GridBagConstraints(
                    1, 1, 1, 1, 0.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                    new Insets(0, 0, 0, 0), 0, 0));
            add(btnBrowse, new GridBagConstraints(
                    2, 1, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.NONE,
                    new Insets(0, 5, 0, 0), 0, 0));
        }

        /**
         * Fills the combo with the plugins that support this scheme, then selects one. The choice
         * is the plugin of the saved config, if it is still in the list; otherwise the first-found
         * plugin.
         */
        protected void init()
        {
            List<ApplicationPlugin> pluginList = VirtualControl.getVirtualControl().pluginList;
            for (ApplicationPlugin ap : pluginList)
            {
                if (ap.isMediaSchemeSupported(mediaSchemeId))
                {
                    relatedPlugin.addItem(ap);
                }
            }

            ApplicationPlugin ap;
            ConfigDetails cd = (ConfigDetails) configProfile.configMap.get(mediaSchemeId);
            if (cd != null)
            {
                ap = VirtualControl.getPluginById(VirtualControl.getVirtualControl().pluginList, cd.relatedPluginId);
                if (ap == null)
                {
                    ap = getFirstFoundPlugin(mediaSchemeId);
                }
            }
            else
            {
                ap = getFirstFoundPlugin(mediaSchemeId);
            }

            // Selecting an item fires itemStateChanged, which fills the path field for it.
            relatedPlugin.setSelectedItem(ap);
        }

        /**
         * Picks the first plugin that supports the scheme and has a non-empty install path.
         * Otherwise it falls back to the first plugin in the whole list, whether or not it
         * supports the scheme. An empty plugin list throws IndexOutOfBoundsException.
         */
        private ApplicationPlugin getFirstFoundPlugin(int mediaSchemeId)
        {
            List<ApplicationPlugin> pluginList = VirtualControl.getVirtualControl().pluginList;
            for (ApplicationPlugin ap : pluginList)
            {
                if (ap.isMediaSchemeSupported(mediaSchemeId) && ap.getInstallPath() != null && ap.getInstallPath().length() > 0)
                {
                    return ap;
                }
            }
            return pluginList.get(0);
        }

        protected SessionPlugin commit()
        {
            SessionPlugin sp = (SessionPlugin) relatedPlugin.getSelectedItem();
            return sp;
        }

        @Override
        public void itemStateChanged(ItemEvent itemEvent)
        {
            ApplicationPlugin ap = (ApplicationPlugin) relatedPlugin.getSelectedItem();
            filepath.setText(ap.getInstallPath());
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // The chosen path is stored on the plugin instance itself. Other scheme panels listing
            // the same plugin see it after their path text is next refreshed.
            if (e.getSource() == btnBrowse)
            {
                JFileChooser fc = new JFileChooser();
                fc.showOpenDialog(SwingUtilities.getWindowAncestor(this));

                if (fc.getSelectedFile() != null)
                {
                    ApplicationPlugin ap = (ApplicationPlugin) relatedPlugin.getSelectedItem();
                    ap.setInstallPath(fc.getSelectedFile().getAbsolutePath());
                    filepath.setText(ap.getInstallPath());
                }
            }
        }
    }
}
