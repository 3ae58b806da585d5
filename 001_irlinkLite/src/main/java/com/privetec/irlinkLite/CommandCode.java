package com.privetec.irlinkLite;

/**
 * Коды команд, используемые исключительно в приложении IRLink внутреннего
 * пользования
 * 
 */
public interface CommandCode extends com.privetec.shared.CommandCode {
	/*
	 * Коды команд, обеспечивающих управление главным OSD-меню
	 */

	public static final int OSD_TOGGLE_MAIN_MENU = 54;
	/**
	 * Each OSD window uses three consecutive codes in the order toggle, show, hide: main menu
	 * 54-56, file chooser 57-59, help 60-62. Back navigation stands apart at 80.
	 */
	public static final int OSD_SHOW_MAIN_MENU = 55;
	public static final int OSD_HIDE_MAIN_MENU = 56;

	/*
	 * Коды команд, обеспечивающих управление OSD-окном выбора плагинов
	 */

	public static final int OSD_TOGGLE_FILE_CHOOSER = 57;
	public static final int OSD_SHOW_FILE_CHOOSER = 58;
	public static final int OSD_HIDE_FILE_CHOOSER = 59;
	
	/*
	 * Коды команд, обеспечивающих управление OSD-окном справки
	 */

	public static final int OSD_TOGGLE_HELP = 60;
	public static final int OSD_SHOW_HELP = 61;
	public static final int OSD_HIDE_HELP = 62;
	
	/*
	 * Коды команд, обеспечивающих навигацию "назад" (Back)
	 */
	
	public static final int OSD_NAVIGATE_BACK = 80;
}
