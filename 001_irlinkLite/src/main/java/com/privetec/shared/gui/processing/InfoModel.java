package com.privetec.shared.gui.processing;

/**
 * Data exchanged between a module and the code that shows or edits it.
 */
public interface InfoModel {
}
