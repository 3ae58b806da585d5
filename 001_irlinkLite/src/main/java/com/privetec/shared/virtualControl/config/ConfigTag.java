package com.privetec.shared.virtualControl.config;

/**
 * Names of the configuration nodes; applications extend it with their own.
 */
public interface ConfigTag {
}
