package com.privetec.irlinkLite.gui;

/**
 * Interface defining all actions performed from different GUI
 * parts
 */
public interface ActionID {

    /**
     * Each code is a plain int compared against by handlers, so every value must stay distinct.
     */
    int MAIN_MENU_ITEM_SELECTION = 1;    // selection occurred in main menu
    int FILE_CHOOSER_ITEM_SELECTION = 2; // selection occurred in file chooser
    int CLOSE_CURRENT_OSD_SCREEN = 3;    // close (escape) pressed in OSD manager
    int SHOW_CONTEXT_HELP = 4;           // show context help in OSD manager
    int OSD_INITED = 10;                 // osd manager inited
}
