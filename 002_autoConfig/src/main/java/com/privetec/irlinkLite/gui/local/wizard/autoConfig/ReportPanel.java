package com.privetec.irlinkLite.gui.local.wizard.autoConfig;

import com.privetec.irlinkLite.gui.local.model.AutoConfigModel;
import com.privetec.shared.etc.IRLinkUtilities;
import com.privetec.shared.gui.CustomSwing.component.MultiLineLabel;
import com.privetec.shared.gui.processing.InfoModel;
import com.privetec.shared.gui.wizard.WizardPanelDescriptor;
import com.privetec.shared.hardware.HardwareProfile;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

/**
 * Auto configuration report panel.
 *
 */
public class ReportPanel extends WizardPanelDescriptor
{

    //  panel Identifier
    public static final String IDENTIFIER = "REPORT_PANEL";

    private MultiLineLabel aboutLabel = new MultiLineLabel();

    private AutoConfigModel model;

    //  creates panel
    public ReportPanel()
    {
        super(new GridBagLayout());


        GridBagLayout layout = (GridBagLayout) getLayout();
        // A single row and column; the label stretches to the full width, with 15 pixels of space
        // below it.
        layout.columnWeights = new double[]{1.0};
        layout.rowWeights = new double[]{0.0};

        add(aboutLabel, new GridBagConstraints(
                0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 15, 0), 0, 0));
    }

    // converts model to return value
    public InfoModel commit()
    {
        return model;
    }

    // sets model
    public void setModel(InfoModel m)
    {
        this.model = (AutoConfigModel) m;

        // The message depends on whether the installed remote control has any roles set.
        if (HardwareProfile.getHardwareProfile().getInstalledRemoteControl().isRoleSetEmpty())
        {
            aboutLabel.setText(IRLinkUtilities.guiResourceBundle.getString("app.gui.wizard.pluginselection.about1.text"));
        }
        else
        {
            aboutLabel.setText(IRLinkUtilities.guiResourceBundle.getString("app.gui.wizard.pluginselection.about2.text"));
        }
    }

    public Object getPanelDescriptorIdentifier()
    {
        return IDENTIFIER;
    }

    public Object getNextPanelDescriptor()
    {
        return FINISH;
    }

    public Object getBackPanelDescriptor()
    {
        // Going back returns to plugin selection, whose commit runs auto-config again.
        return PluginSelectionPanel.IDENTIFIER;
    }
}
