/*
 * Wizard step that picks, for each of five media schemes, the application plugin serving it, then
 * runs the automatic configuration. setModel binds the AutoConfigModel's profile before filling
 * the scheme panels, because each MediaSchemePanel's init reads that profile to preselect a
 * plugin. commit empties the model's report list, passes each panel's selected plugin and the
 * preserve-settings flag to PluginManager.doAutoConfig, and hands the same model on to
 * ReportPanel. Plugins come from the VirtualControl singleton, and Browse writes the chosen
 * install path onto that plugin object.
 */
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

public class PluginSelectionPanel extends WizardPanelDescriptor {
	
	public static final String IDENTIFIER = "PLUGIN_SELECTION_PANEL";
	
	/**
	 * Each panel is built for a scheme number; the MediaSchemePanel constructor maps the numbers 2
	 * to 6 to their border titles, so the number passed here decides the title shown.
	 */
	private MediaSchemePanel audio = new MediaSchemePanel(3), video = new MediaSchemePanel(2), 
		dvd = new MediaSchemePanel(5), photo = new MediaSchemePanel(4), tvfm = new MediaSchemePanel(6);	
	private JCheckBox preserveSettings = new JCheckBox(IRLinkUtilities.guiResourceBundle.getString("app.gui.wizard.pluginselection.preserveSettings"));
	private AutoConfigModel model;
	/**
	 * Copied from the model in setModel and read by the inner panels as well as by createConfig
	 * and deleteConfig.
	 */
	private ConfigProfile configProfile;

	public PluginSelectionPanel() {
		super(new GridBagLayout());
		GridBagLayout layout = (GridBagLayout)this.getLayout();
		layout.columnWeights = new double[]{1,0};
		// Only row 6, holding the preserve check box, has weight, so it takes all extra height
		// while the rows above keep their preferred sizes.
		layout.rowWeights = new double[]{0,0,0,0,0,0,1,0};	
				
		MultiLineLabel about = new MultiLineLabel();
		about.setText(IRLinkUtilities.guiResourceBundle.getString("app.gui.wizard.pluginselection.about.text"));	
		
		this.add(about, new GridBagConstraints(0, 0, 2, 1, 0, 0
	            ,GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL
	            ,new Insets(0,5,0,5), 0, 0));
		this.add(audio, new GridBagConstraints(0, 1, 2, 1, 0, 0
	            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL
	            ,new Insets(10,5,0,5), 0, 0));
		this.add(video, new GridBagConstraints(0, 2, 2, 1, 0, 0
	            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL
	            ,new Insets(10,5,0,5), 0, 0));
		this.add(dvd, new GridBagConstraints(0, 3, 2, 1, 0, 0
	            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL
	            ,new Insets(10,5,0,5), 0, 0));
		this.add(photo, new GridBagConstraints(0, 4, 2, 1, 0, 0
	            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL
	            ,new Insets(10,5,0,5), 0, 0));
		this.add(tvfm, new GridBagConstraints(0, 5, 2, 1, 0, 0
	            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL
	            ,new Insets(10,5,0,5), 0, 0));
		this.add(preserveSettings, new GridBagConstraints(0, 6, 2, 1, 0, 0
	            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL
	            ,new Insets(10,5,0,5), 0, 0));
	}
	
	public void aboutToDisplayPanel(InfoModel model) {
		super.aboutToDisplayPanel(model);
		// Each time the panel is shown the wizard title is set to this step's text.
		wizard.setTitle(IRLinkUtilities.guiResourceBundle.getString("app.gui.wizard.pluginselection.title"));
	}
	
	public void setModel(InfoModel model) {
		this.model = (AutoConfigModel)model;
		// configProfile must be assigned before the init calls below, which read it.
		this.configProfile = this.model.configProfile;
		audio.init();
		video.init();
		dvd.init();
		photo.init();
		tvfm.init();
		// The preserve option is ticked again on every setModel, whatever it was before.
		preserveSettings.setSelected(true);
	}
	
	public InfoModel commit() {
		// Emptied first so the report list starts blank for this auto-configuration run.
		model.applyPluginReportList.clear();
		// The five selections go in the order audio, video, dvd, photo, tvfm, that is scheme
		// numbers 3, 2, 5, 4, 6.
		PluginManager.doAutoConfig(configProfile, audio.commit(), video.commit(), dvd.commit(), photo.commit(), tvfm.commit(),
				preserveSettings.isSelected());
		return model;
	}
	
	public Object getPanelDescriptorIdentifier() {
		return IDENTIFIER;
	}

	public Object getNextPanelDescriptor() {
		return ReportPanel.IDENTIFIER;
	}

	public Object getBackPanelDescriptor() {
		return null;
	}
	
	// Creates a new config for the given media scheme and stores it in the profile
	public ConfigDetails createConfig(Integer mediaScheme, String pluginId) {
		ConfigDetails cd = new ConfigDetails(pluginId);
		// put replaces any config already stored for that scheme.
		configProfile.configMap.put(mediaScheme, cd);
		return cd;
	}
	
	// Removes the config of the given media scheme, also from key mappings that use multiple configs
	public void deleteConfig(Integer mediaScheme) {
		// An absent scheme returns early, leaving the key mappings untouched.
		if (!configProfile.configMap.containsKey(mediaScheme))
			return;
		configProfile.configMap.remove(mediaScheme);
		for (Integer buttonId: configProfile.keyMapping.getKeySet()) {
			KeyMapper keyMapper = configProfile.keyMapping.getKeyMapper(buttonId);
			// Single-config mappers are skipped; only those marked multiple-config drop the entry
			// for this scheme.
			if (keyMapper.isMultipleConfig())
				keyMapper.removeConfig(mediaScheme);						
		}
	}

	/**
	 * One titled group per media scheme: a combo of plugins supporting the scheme, a read-only
	 * install path field and a Browse button that sets the selected plugin's install path.
	 */
	class MediaSchemePanel extends JPanel implements ItemListener, ActionListener {		
		
		protected JLabel useScheme = new JLabel();
		protected JComboBox relatedPlugin = new JComboBox();
		protected JButton btnBrowse = new JButton();
		protected JTextField tfFilepath = new JTextField();
		protected Integer mediaScheme;
		
		/*JList renderer. Font of the item depends on whether the plugin has an install path or not*/
		private ListCellRenderer pluginListCellRenderer = new DefaultListCellRenderer() {	
			// Created on the first render from the look and feel's Label.font, then reused for
			// every cell.
			Font BOLD_FONT, FONT;

			public Component getListCellRendererComponent (JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				if (BOLD_FONT == null) {
					Font font = UIManager.getFont("Label.font");
					BOLD_FONT = new Font(font.getName(), Font.BOLD, font.getSize());
					FONT = new Font(font.getName(), Font.PLAIN, font.getSize());
				}
				SessionPlugin val = (SessionPlugin)value;
				// A null value renders as an empty label in the list's own font.
				if (val == null) {
					super.getListCellRendererComponent(list, null, index, isSelected, cellHasFocus);
				} else {
					super.getListCellRendererComponent(list, val.getName(), index, isSelected, cellHasFocus);
					setIcon(val.getIcon());
					// Plugins without an install path show in plain type and those with one in
					// bold, so plugins with a path stand out.
					if (val.getInstallPath() == null)
						setFont(FONT);
					else
						setFont(BOLD_FONT);
				}
				
				return this;
			}
		};
		
		public MediaSchemePanel(Integer mediaScheme) {
			super(new GridBagLayout());
			this.mediaScheme = mediaScheme;
			relatedPlugin.setRenderer(pluginListCellRenderer);
			relatedPlugin.addItemListener(this);
			btnBrowse.addActionListener(this);
			// Not editable by hand; the path changes only through Browse or a new combo selection.
			tfFilepath.setEditable(false);
			GridBagLayout layout = (GridBagLayout)this.getLayout();
			layout.columnWeights = new double[]{0,1,0};
			layout.rowWeights = new double[]{0,0};
			btnBrowse.setText(IRLinkUtilities.guiResourceBundle.getString("app.gui.wizard.pluginselection.browse.text"));
			String title = null;
			// The border title is chosen by scheme number; a number outside 2 to 6 leaves the
			// title null.
			if (mediaScheme.equals(3))
				title = IRLinkUtilities.guiResourceBundle.getString("app.gui.wizard.pluginselection.mediascheme.audio.desc");
			else if (mediaScheme.equals(2))
				title = IRLinkUtilities.guiResourceBundle.getString("app.gui.wizard.pluginselection.mediascheme.video.desc");
			else if (mediaScheme.equals(4))
				title = IRLinkUtilities.guiResourceBundle.getString("app.gui.wizard.pluginselection.mediascheme.foto.desc");
			else if (mediaScheme.equals(5)) 
				title = IRLinkUtilities.guiResourceBundle.getString("app.gui.wizard.pluginselection.mediascheme.dvd.desc");
			else if (mediaScheme.equals(6)) 
				title = IRLinkUtilities.guiResourceBundle.getString("app.gui.wizard.pluginselection.mediascheme.tv.desc");
			this.setBorder(BorderFactory.createTitledBorder(title));
			
			this.add(new JLabel(IRLinkUtilities.guiResourceBundle.getString("app.gui.wizard.pluginselection.defaultprogram.text")), new GridBagConstraints(0, 0, 1, 1, 0, 0
		            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL
		            ,new Insets(0,0,0,5), 0, 0));
			this.add(relatedPlugin, new GridBagConstraints(1, 0, 2, 1, 0, 0
		            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL
		            ,new Insets(0,0,0,0), 0, 0));
			this.add(new JLabel(IRLinkUtilities.guiResourceBundle.getString("app.gui.wizard.pluginselection.path.text")), new GridBagConstraints(0, 1, 1, 1, 0, 0
		            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL
		            ,new Insets(0,0,5,0), 0, 0));
			this.add(tfFilepath, new GridBagConstraints(1, 1, 1, 1, 0, 0
		            ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL
		            ,new Insets(0,0,0,0), 0, 0));
			this.add(btnBrowse, new GridBagConstraints(2, 1, 1, 1, 0, 0
		            ,GridBagConstraints.CENTER, GridBagConstraints.NONE
		            ,new Insets(0,5,0,0), 0, 0));
		}
		
		protected void init() {
			// Adds each plugin from the global list that supports this scheme, in list order.
			for (ApplicationPlugin plugins: VirtualControl.getVirtualControl().pluginList)
				if (plugins.isMediaSchemeSupported(mediaScheme)) 					
					relatedPlugin.addItem(plugins);
			
			ConfigDetails cd = configProfile.configMap.get(mediaScheme);
			ApplicationPlugin selectedPlugin;
			// Preselects the plugin named by an existing config for this scheme, or uses
			// getFirstFoundPlugin when there is no config or its id matches no plugin.
			if (cd != null) {
				selectedPlugin = VirtualControl.getPluginById(VirtualControl.getVirtualControl().pluginList, cd.relatedPluginId);
				if (selectedPlugin == null)
					selectedPlugin = getFirstFoundPlugin(mediaScheme);
			} else
				selectedPlugin = getFirstFoundPlugin(mediaScheme);
			// A changed selection fires itemStateChanged, which shows the chosen plugin's install
			// path.
			relatedPlugin.setSelectedItem(selectedPlugin);
		}
		
		private ApplicationPlugin getFirstFoundPlugin(int mediaScheme) {
			List plugins = VirtualControl.getVirtualControl().pluginList;
			for (ApplicationPlugin plugin: (List<ApplicationPlugin>)plugins) {
				// Needs both scheme support and a non-empty install path. For example with A
				// (unsupported), B (supported, path "") and C (supported, path set) it returns C;
				// if C had no path it falls through and returns A.
				if (plugin.isMediaSchemeSupported(mediaScheme) && plugin.getInstallPath() != null && plugin.getInstallPath().length() > 0)
					return plugin;
			}
			// no installed plugin found, fall back to the first plugin in the list
			return (ApplicationPlugin)plugins.get(0);
		}
		
		protected SessionPlugin commit() {
			// The selected item is returned as the plugin to auto-configure this scheme with, or
			// null if none is selected.
			return (SessionPlugin)relatedPlugin.getSelectedItem();							
		}

		public void itemStateChanged(ItemEvent ie) {
			// Runs for both the deselect and the select event of a change and reads the current
			// selection each time, so the field ends up with the new plugin's path.
			ApplicationPlugin selectedPlugin = (ApplicationPlugin)relatedPlugin.getSelectedItem();
			tfFilepath.setText(selectedPlugin.getInstallPath());
		}

		public void actionPerformed(ActionEvent ae) {
			if (ae.getSource() == btnBrowse) {
				JFileChooser fileChooser = new JFileChooser();
				// A cancelled chooser changes nothing.
				if (fileChooser.showOpenDialog(SwingUtilities.getWindowAncestor(this)) == JFileChooser.APPROVE_OPTION) {
					ApplicationPlugin selectedPlugin = (ApplicationPlugin)relatedPlugin.getSelectedItem();
					// Stores the chosen file's absolute path on the plugin object itself, so the
					// renderer shows it in bold and getFirstFoundPlugin can return it later.
					selectedPlugin.setInstallPath(fileChooser.getSelectedFile().getAbsolutePath());
					tfFilepath.setText(selectedPlugin.getInstallPath());
				}
			}
		}
	}	
	
}
