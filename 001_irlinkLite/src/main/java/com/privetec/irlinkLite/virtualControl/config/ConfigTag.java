/*
 * Extends the shared config tag interface with XML node names for the audio, video, DVD and photo
 * file filters.
 */
package com.privetec.irlinkLite.virtualControl.config;

public interface ConfigTag extends com.privetec.shared.virtualControl.config.ConfigTag {

	/**
	 * XML node names
	 */
	String	AUDIO_FILE_FILTER		= "audioFilter";
	String	VIDEO_FILE_FILTER		= "videoFilter";
	String	DVD_FILE_FILTER			= "dvdFilter";
	String	PHOTO_FILE_FILTER		= "photoFilter";

}
