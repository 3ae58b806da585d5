/*
 * Starts, drives and stops the external OSD process. createOSD kills any running OSD, starts the
 * socket gate and launches the OSD executable with the chosen skin. After that, showScreen,
 * initOSD and setStatusMessage each put their arguments into a method invocation info and push it
 * through SocketGate. Visibility is one static flag shared by all instances, switched together
 * with the native show and hide calls from the DLL loaded when the class initialises. The same
 * instance also saves, and reloads from osdSettings.xml, the last file chooser folder for each
 * mode.
 */
package com.privetec.irlinkLite.gui.osd;

import com.privetec.irlinkLite.gui.models.OsdInitModel;
import com.privetec.irlinkLite.gui.remote.Field;
import com.privetec.irlinkLite.gui.remote.MethodInvokationInfo;
import com.privetec.irlinkLite.gui.remote.SerialisableModel;
import com.privetec.irlinkLite.gui.remote.SocketGate;
import com.privetec.shared.etc.IRLinkUtilities;
import com.privetec.shared.etc.Windows;
import com.privetec.shared.gui.processing.InfoModel;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Map;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class OsdManager extends DefaultHandler {
	public static final int SCREEN_MAIN_MENU = 1;
	public static final int SCREEN_FILE_CHOOSER = 2;
	public static final int SCREEN_CONTEXT_HELP = 3;

	public static final int SHOW_SCREEN = 1;
	public static final int OSD_INIT = 2;
	public static final int SET_STATUS_MESSAGE = 3;

	/**
	 * Per instance, and set on every showScreen, even when that screen was already showing.
	 */
	private int lastVisibleModuleID = 0;

	private static boolean isOsdVisible = false;
	/**
	 * The caller's map, set only by loadOSDsettings; startElement pushes into its stacks.
	 */
	private Map fcPrevFolderHistoryStackMap;// mediator

	protected static final String DEFAULT_SKIN = "blue";
	/**
	 * Skin folder name under skins; it is static, so setOSDHome on any instance changes what the
	 * next createOSD launches.
	 */
	public static String osdHome = DEFAULT_SKIN;// default
	/**
	 * A relative path, so it resolves against the working directory.
	 */
	private File settingsFile = new File("osdSettings.xml");

	public static void createOSD(boolean isVisible) throws IOException {
		// Any earlier OSD processes are killed first, so only the new one talks to the gate.
		OsdManager.closeAllLivingOsd();// close previous

		// If the gate fails to start, no process is launched and the visibility flag keeps its old
		// value.
		if (!SocketGate.start()) {
			return;
		}

		isOsdVisible = isVisible;

		// The arguments are the skin's main.swf under the working directory, this process's id,
		// and "topmost", each handed on whole even when it holds a space.
		Runtime.getRuntime().exec(new String[] {
				"IRLinkOSD.exe",
				System.getProperty("user.dir")
						+ "\\skins\\"
						+ osdHome
						+ "\\osd\\main.swf",
				String.valueOf(Windows.getCurrentProcessId()), "topmost"});
	}


	public void setOSDHome(String path) {
		osdHome = path;
	}

	public String getOSDHome() {
		return osdHome;
	}

	public static String[] getSkinList() {
		return (new File("skins")).list();
	}

	/**
	 * When the file is absent, it returns before storing the map. Otherwise this object is the
	 * parse handler, and each mode element pushes its folder into the map's stacks.
	 */
	public void loadOSDsettings(Map mediatorMap) throws Exception {
		if (!settingsFile.exists()) {
			return;
		}
		fcPrevFolderHistoryStackMap = mediatorMap;
		XMLReader r = IRLinkUtilities.getSAXparser();
		try {
			// Turns off external entity loading; a parser that lacks these features throws
			// SAXException, which is ignored so the parse still runs.
			r.setFeature("http://xml.org/sax/features/external-general-entities", false);
			r.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			// parser does not support these features
		}
		r.setContentHandler(this);
		BufferedInputStream in = new BufferedInputStream(new FileInputStream(
				settingsFile));
		try {
			r.parse(new InputSource(in));
		} finally {
			in.close();
		}
	}

	public void showScreen(int moduleID) {
		showScreen(moduleID, null);
	}

	/**
	 * The first call after a hide shows the OSD natively. data, when given, must be a
	 * SerialisableModel, or the cast throws ClassCastException.
	 */
	public void showScreen(int moduleID, InfoModel data) {
		if (!isOsdVisible) {
			nativeShowOsd();
			isOsdVisible = true;
		}

		lastVisibleModuleID = moduleID;
		MethodInvokationInfo minvInfo = MethodInvokationInfo
				.getMethodInvocationInfoModel();

		minvInfo.addInParameter(Field.getCleanField("moduleID",
				new Integer(moduleID)));

		if (data != null) {
			minvInfo.addInParameter((SerialisableModel) data);
		}

		SocketGate.sendData(minvInfo);
	}

	public int getLastVisibleModuleID() {
		return lastVisibleModuleID;
	}

	public void initOSD(OsdInitModel model) {
		MethodInvokationInfo minvInfo = MethodInvokationInfo
				.getMethodInvocationInfoModel();
		minvInfo.setMethodID(OSD_INIT);
		minvInfo.addInParameter(model);

		SocketGate.sendData(minvInfo);
	}

	public boolean isScreenVisible(int moduleID) {
		// True only while the OSD is visible and this module was the last one shown.
		return isOsdVisible() && (lastVisibleModuleID == moduleID);
	}

	public void hideOsd() {
		nativeHideOsd();
		OsdManager.isOsdVisible = false;
	}

	public boolean isOsdVisible() {
		return isOsdVisible;
	}

	public static void destroyOSD() throws IOException {
		SocketGate.shutdownServer();

		OsdManager.closeAllLivingOsd();
	}

	/**
	 * Shuts down each IRLinkOSD.exe handle it finds, waiting 100 ms between them and ignoring
	 * interrupts, and ends only when the lookup returns 0.
	 */
	public static void closeAllLivingOsd() {
		while (true) {
			int pHandle = Windows.getWin32ProcessHandle("path=IRLinkOSD.exe");
			if (pHandle != 0) {
				Windows.shutDownProcess(pHandle);
				try {
					Thread.sleep(100L);
				} catch (InterruptedException e) {
				}
			} else {
				break;
			}
		}
	}

	public static void setStatusMessage(String msg) {
		MethodInvokationInfo minvInfo = MethodInvokationInfo
				.getMethodInvocationInfoModel();
		minvInfo.setMethodID(SET_STATUS_MESSAGE);
		minvInfo.addInParameter(Field.getCleanField("message", msg));

		SocketGate.sendData(minvInfo);
	}

	// JNI Methods

	private native void nativeHideOsd();

	private native void nativeShowOsd();

	/**
	 * Rewrites the whole file with the top folder of each non-empty stack, escaped for XML; a
	 * stack holding x under y saves only y. Empty stacks are skipped, so loading leaves them
	 * untouched. Any exception is printed and not thrown.
	 */
	public void saveOsdSettins(Map<Integer,Stack<String>> fcPrevFolderHistoryStackMap){
		try{
			if (!settingsFile.exists()) {
				settingsFile.createNewFile();
			}
			StringBuilder builder=new StringBuilder(256);
			builder.append("<?xml version=\"1.0\" encoding=\"utf-8\" ?>").append("\r\n")
				.append("<osdSettings>\n");
			for(Integer modeId:fcPrevFolderHistoryStackMap.keySet()){
				Stack <String> value=fcPrevFolderHistoryStackMap.get(modeId);
				if(value.isEmpty())
					continue;
				String lastFolder=value.peek();
				builder.append("<mode id=\"").append(modeId).append("\" fcParentDir=\"")
				.append(IRLinkUtilities.encodeXMLString(lastFolder)).append("\" />\n");
			}			
			builder.append("</osdSettings>");
			OutputStreamWriter writer=new OutputStreamWriter(new FileOutputStream(settingsFile),"utf-8");
			try{
				writer.write(builder.toString());
				writer.flush();
			}finally{
				writer.close();
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private static final String MODE_TAG = "mode";
	private static final String MODE_ID_ATTR = "id";
	private static final String PREV_FOLDER_ATTR = "fcParentDir";
	/**
	 * Pushes each mode's saved folder on top of the stack already in the map for that id. The map
	 * must hold a Stack for every saved id, or a NullPointerException follows; a missing id makes
	 * Integer.valueOf throw NumberFormatException.
	 */
	public void startElement(String uri, String localName, String qName,
			Attributes attrs) throws SAXException {
		if (qName.equals(MODE_TAG)) {
			String temp = attrs.getValue(MODE_ID_ATTR);
			String tempFolder=attrs.getValue(PREV_FOLDER_ATTR);
			((Stack<String>) fcPrevFolderHistoryStackMap.get(Integer.valueOf(temp))).push(tempFolder);
		}
	}
	


	// Native lib.
	static {
		// Runs at class initialisation, so the native show and hide calls are bound before any
		// method runs; if the DLL is missing from the working directory, an UnsatisfiedLinkError
		// is thrown.
		System.load(System.getProperty("user.dir") + "/osdManager.dll");
	}

}
