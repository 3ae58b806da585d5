/*
 * Describes one launchable program: it starts the program on a file, a directory or nothing,
 * closes running instances, waits for its window and replays a full-screen command. Process
 * lookups go through Windows by activationParam, and the handle of the latest launch is kept in
 * cachedProcessHandle. When the program can't play a directory, static filename filters choose a
 * file of the right kind, using extension lists from the profile's local settings.
 */
package com.privetec.irlinkLite.plugin;

import com.privetec.irlinkLite.virtualControl.VirtualControl;
import com.privetec.shared.etc.Windows;
import com.privetec.shared.plugin.ApplicationPlugin;
import com.privetec.shared.virtualControl.command.CommandBean;
import com.privetec.shared.virtualControl.command.CommandInfo;

import java.io.File;
import java.io.FilenameFilter;
import java.util.jar.JarFile;

/**
 * Represents application-environment plugin.
 * Application environment can be described as
 * condition in that particular application plugin can be used
 * for managing some object.
 *
 */

public class SessionPlugin extends ApplicationPlugin {

	/**
	 * commonCmd is added to every launch and fullScreenCmd only when full screen is requested; the
	 * plugin XML can set both.
	 */
	protected String commonCmd="";
	protected String defaultLaunchCmd="";
	protected String fullScreenCmd="";
	/**
	 * Key passed to every process lookup and to activateApp.
	 */
	protected String activationParam;
	/**
	 * When true, running instances are terminated before a file or directory launch.
	 */
	protected boolean restartApp=true;
	protected boolean supportDirectoryPlaying=false;
	protected CommandBean fullScreenCommand;
	/**
	 * 0 means no handle is cached.
	 */
	protected int cachedProcessHandle=0;
	
	public SessionPlugin(JarFile file) throws Exception{
		super(file);
	}
	
	public void osdHidden() {
		
	}

	public void osdShown() {
		
	}
	
	/**
	 * Polls once a second, with no upper limit, until a valid process handle is found, then closes
	 * it; the caller blocks until then. An interrupt is ignored and polling goes on.
	 */
	protected void waitForGuiToInit(){
		int pr=Windows.getWin32ProcessHandle(getActivationParams());
		while(!Windows.ishProcessValid(pr)){
			try{Thread.sleep(1000L);}catch(InterruptedException ex){}
			pr=Windows.getWin32ProcessHandle(getActivationParams());
			System.out.println(getActivationParams()+" -> "+pr);
		}
		Windows.closeProcessHandle(pr);		
	}
	
	/**
	 * Returns at once without fullScreenCommand or when the window already fills the screen;
	 * otherwise each queued command is copied into a CommandInfo and sent through VirtualControl
	 * in queue order.
	 */
	public void ensureFullScreenMode() {
		if(null==fullScreenCommand) return;
		//ждем инициализации гуи, затем проверяем, открыто ли окно на весь экран
		waitForGuiToInit();
		if(Windows.isWindowFullScreen(getInstallPath())) return;
		for(int i=0;i<fullScreenCommand.getCommmandsQueue().length;i++){
			CommandInfo cif=new CommandInfo(fullScreenCommand.getCommmandsQueue()[i].commandCode,
					fullScreenCommand.getCommmandsQueue()[i].commandIntParam,
					fullScreenCommand.getCommmandsQueue()[i].commandStringParam);
			VirtualControl.getVirtualControl().processCommand(cif,false);
		}
	}

	public boolean activateApplication() {
			return Windows.activateApp(getActivationParams());
	}

	public void showDVDmenu() {
	}		
	
	public int getWin32ProcessHandle(){
		// A stale cached handle is closed once and forgotten, and a fresh one is looked up by
		// activation parameters. The fresh handle is returned but not cached.
		if(Windows.ishProcessValid(cachedProcessHandle)) return cachedProcessHandle;
		Windows.closeProcessHandle(cachedProcessHandle);
		cachedProcessHandle=0;
		return Windows.getWin32ProcessHandle(getActivationParams());
	}
	
	protected String getActivationParams(){
		return activationParam;
	}
	
	/**
	 * A null path launches with default arguments and an existing regular file is launched
	 * directly; anything else, including a path that doesn't exist, goes to launchOnDirectory.
	 */
	public void launch(int mode, String filepath, boolean playStream, boolean fullScreen) {
		if(null==filepath){
			launchDefault(mode);
			return;
		}
		if(new File(filepath).isFile()){
			launchOnFile(mode, filepath, playStream, fullScreen);
			return;
		}
		launchOnDirectory(mode, filepath, playStream, fullScreen);
	}

	protected void launchOnFile(int mode, String filepath, boolean playStream, boolean fullScreen) {
		if(restartApp){
			closeAllLivingInstances();
		}
		// The path is quoted so spaces stay in one argument, and the full-screen argument is null
		// when fullScreen is false. The new handle replaces the cached one.
		cachedProcessHandle=Windows.launchProcess(installPath,
							new String[]{"\""+filepath+"\"",commonCmd,(fullScreen)?fullScreenCmd:null}, playStream);
	}
	
	protected void launchDefault(int mode){
		// mode is not used; only defaultLaunchCmd and commonCmd are passed.
		cachedProcessHandle=Windows.launchProcess(installPath, new String[]{defaultLaunchCmd,commonCmd},false);
	}

	protected void launchOnDirectory(int mode, String path, boolean playStream, boolean fullScreen) {
		String path2file="\""+path+"\"";
		if(!supportDirectoryPlaying){
			File fInPath=new File(path);
			// Without directory playing, the first matching entry is launched instead. listFiles
			// gives no order guarantee. With no matching entry, or no such directory, the program
			// is launched as for no file. Mode 6 has no filter, so any entry qualifies.
			File[] entries=fInPath.listFiles(getFilenameFilter(mode));
			if(entries==null||entries.length==0){
				launchDefault(mode);
				return;
			}
			String path2launch=entries[0].getAbsolutePath();
			launchOnFile(mode, path2launch, playStream, fullScreen);
			return;
		}
			// With directory playing, the quoted directory path itself is passed to the program.
			if(restartApp){
				closeAllLivingInstances();
			}
			cachedProcessHandle=Windows.launchProcess(installPath, 
					new String[]{path2file,commonCmd,(fullScreen)?fullScreenCmd:null}, playStream);		
	}

	/**
	 * Terminates by install path at least once, then repeats while a valid process is still found
	 * by activation parameters, closing each handle it looked up. It returns only once no valid
	 * process is found.
	 */
	public void closeAllLivingInstances() {
		int pr=Windows.getWin32ProcessHandle(getActivationParams());
		while(true){
			Windows.terminateApp(getInstallPath());
			Windows.closeProcessHandle(pr);
			pr=Windows.getWin32ProcessHandle(getActivationParams());
			if(!Windows.ishProcessValid(pr)) break;
		}
		
	}
	
	//for enumeration processing
	public static FilenameFilter getFilenameFilter(int mode){
	// Mode 3 maps to audio, 2 to video, 4 to photo and 5 to DVD. Any other mode gets null, which
	// listFiles treats as accepting every entry.
	if(mode==3) return audioFilter;
	if(mode==2) return videoFilter;
	if(mode==4) return graphicsFilter;
	if(mode==5) return dvdFilter;
	return null;
	}
	
	
	   private static final FilenameFilter videoFilter = new FilenameFilter()	{
	        public boolean accept( File dir, String name )
	        {
	                // A name without a dot is always accepted. Otherwise the lowercased extension
	                // is searched as a substring of the setting text: with the setting "avi,mkv",
	                // "a.AVI" matches, "a.v" also matches, and a name ending in a dot gives an
	                // empty extension, which any setting contains. A missing setting throws
	                // NullPointerException.
	                int ldo=name.lastIndexOf(".");
	                if(ldo==-1) return true;
	                String ext=name.substring(ldo+1).toLowerCase();
	        	return (VirtualControl.getVirtualControl().configProfile.localSettings.get("videoFilter").indexOf(ext)>=0);
	        }
	    };

	private static final FilenameFilter dvdFilter = new FilenameFilter()	{
	        public boolean accept( File dir, String name )
	        {
	                // Same rule as videoFilter, checked against the dvdFilter setting.
	                int ldo=name.lastIndexOf(".");
	                if(ldo==-1) return true;
	                String ext=name.substring(ldo+1).toLowerCase();
	        	return (VirtualControl.getVirtualControl().configProfile.localSettings.get("dvdFilter").indexOf(ext)>=0);
	        }
	    };
	    
	    private static final FilenameFilter audioFilter = new FilenameFilter()	{
	        public boolean accept( File dir, String name )
	        {
	                int ldo=name.lastIndexOf(".");
	                if(ldo==-1) return true;
	                String ext=name.substring(ldo+1).toLowerCase();
	        	return (VirtualControl.getVirtualControl().configProfile.localSettings.get("audioFilter").indexOf(ext)>=0);
	        }
	    };
	    
	    private static final FilenameFilter graphicsFilter = new FilenameFilter()	{
	        public boolean accept( File dir, String name )
	        {
	                // The graphics filter reads the photoFilter setting.
	                int ldo=name.lastIndexOf(".");
	                if(ldo==-1) return true;
	                String ext=name.substring(ldo+1).toLowerCase();
	        	return (VirtualControl.getVirtualControl().configProfile.localSettings.get("photoFilter").indexOf(ext)>=0);
	        }
	    };

	    
}
