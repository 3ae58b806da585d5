/*
 * Stand-in for the OSD window program IRLinkOSD.exe. Arguments as the program passes them:
 * <skin>\osd\main.swf <pid> topmost (the launcher puts its own path in front). Connects to
 * 127.0.0.1:45983, shows the main menu, file chooser, help screen and status messages it is sent
 * as zero-terminated XML, and sends back the user's choices the same way. The skin's colours and
 * help text come from osd/skin.properties beside main.swf.
 */
package com.privetec.osd;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class OsdWindow extends DefaultHandler {
	static final int MAIN_MENU = 1, FILE_CHOOSER = 2, HELP = 3;
	static final int ROOTS = 1, UP = 2, ENTER = 3, PLAY_FOLDER = 4;

	private final Socket socket;
	private final Properties skin = new Properties();
	private final JFrame frame = new JFrame("IRLinkOSD");
	private final JLabel title = new JLabel(" ");
	private final JLabel status = new JLabel(" ");
	private final DefaultListModel<String> items = new DefaultListModel<String>();
	private final JList<String> list = new JList<String>(items);

	private final List<String> modeIds = new ArrayList<String>(), modeNames = new ArrayList<String>();
	private int screen;
	private int menuIdx;
	private int dirCount;
	private String fcParentDir;

	/* filled while one message is parsed */
	private int msgScreen, msgSelectedIdx;
	private String msgMethod, msgModeID, msgStatus, msgParentDir;
	private List<String> msgModeIds, msgModeNames, msgDirs, msgFiles;

	public OsdWindow(Socket socket, String skinFolder, boolean topmost) throws IOException {
		this.socket = socket;
		File props = new File(skinFolder, "skin.properties");
		if (props.isFile()) {
			InputStream in = new FileInputStream(props);
			try {
				skin.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			} finally {
				in.close();
			}
		}
		Color bg = colour("background", "#000040"), fg = colour("foreground", "#ffffff");
		frame.setUndecorated(true);
		frame.setAlwaysOnTop(topmost);
		frame.setSize(640, 480);
		frame.setLocationRelativeTo(null);
		frame.getContentPane().setBackground(bg);
		list.setBackground(bg);
		list.setForeground(fg);
		list.setSelectionBackground(colour("selection", "#3060c0"));
		list.setSelectionForeground(colour("selectionText", "#ffffff"));
		list.setFont(list.getFont().deriveFont(Font.PLAIN, 20f));
		title.setForeground(colour("title", "#ffff80"));
		title.setFont(title.getFont().deriveFont(Font.BOLD, 22f));
		status.setForeground(colour("status", "#ff8080"));
		for (JLabel l : new JLabel[] {title, status})
			l.setBorder(BorderFactory.createEmptyBorder(8, 12, 8, 12));
		JScrollPane scroll = new JScrollPane(list);
		scroll.setBorder(BorderFactory.createEmptyBorder());
		scroll.getViewport().setBackground(bg);
		frame.add(title, BorderLayout.NORTH);
		frame.add(scroll, BorderLayout.CENTER);
		frame.add(status, BorderLayout.SOUTH);
		bind(KeyEvent.VK_ENTER, () -> choose(ENTER));
		bind(KeyEvent.VK_RIGHT, () -> choose(PLAY_FOLDER));
		bind(KeyEvent.VK_SPACE, () -> choose(PLAY_FOLDER));
		bind(KeyEvent.VK_LEFT, () -> {
			if (fcParentDir != null)
				fileChooserReply(UP, null);
		});
		bind(KeyEvent.VK_HOME, () -> fileChooserReply(ROOTS, null));
		bind(KeyEvent.VK_BACK_SPACE, () -> send("<actionID value=\"3\"/>"));
		bind(KeyEvent.VK_ESCAPE, () -> send("<actionID value=\"3\"/>"));
		bind(KeyEvent.VK_F1, () -> send("<actionID value=\"4\"/>"));
		list.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2)
					choose(ENTER);
			}
		});
	}

	private Color colour(String key, String def) {
		return Color.decode(skin.getProperty(key, def).trim());
	}

	private void bind(int key, Runnable action) {
		list.getInputMap().put(KeyStroke.getKeyStroke(key, 0), "osd" + key);
		list.getActionMap().put("osd" + key, new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				action.run();
			}
		});
	}

	/**
	 * Enter (mode ENTER) or play folder (PLAY_FOLDER) on the selected entry of the current screen.
	 */
	void choose(int mode) {
		int idx = list.getSelectedIndex();
		if (screen == MAIN_MENU && mode == ENTER && idx >= 0) {
			menuIdx = idx;
			send("<actionID value=\"1\"/><mmm selectedModeID=\"" + modeIds.get(idx) + "\"/>");
		} else if (screen == FILE_CHOOSER && idx >= 0 && (mode == ENTER || idx < dirCount)) {
			fileChooserReply(mode, items.get(idx));
		}
	}

	void fileChooserReply(int mode, String selectedFile) {
		if (screen != FILE_CHOOSER)
			return;
		send("<actionID value=\"2\"/><fcrm selectionModeID=\"" + mode + "\""
				+ (selectedFile == null ? "" : " selectedFile=\"" + encode(selectedFile) + "\"") + "/>");
	}

	static String encode(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	synchronized void send(String body) {
		try {
			byte[] b = ("<env>" + body + "</env>").getBytes(StandardCharsets.UTF_8);
			byte[] msg = new byte[b.length + 1];
			System.arraycopy(b, 0, msg, 0, b.length);
			OutputStream out = socket.getOutputStream();
			out.write(msg);
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	/**
	 * Reads zero-terminated messages until the program closes the connection.
	 */
	void readMessages() throws Exception {
		InputStream in = socket.getInputStream();
		ByteArrayOutputStream msg = new ByteArrayOutputStream();
		SAXParserFactory factory = SAXParserFactory.newInstance();
		int b;
		while ((b = in.read()) >= 0) {
			if (b != 0) {
				msg.write(b);
				continue;
			}
			msgScreen = 0;
			msgSelectedIdx = -1;
			msgMethod = msgModeID = msgStatus = msgParentDir = null;
			msgModeIds = msgModeNames = msgDirs = msgFiles = null;
			try {
				factory.newSAXParser().parse(new ByteArrayInputStream(msg.toByteArray()), this);
				SwingUtilities.invokeAndWait(showMessage());
			} catch (SAXException e) {
				e.printStackTrace();
			}
			msg.reset();
		}
	}

	public void startElement(String uri, String localName, String qName, Attributes a) {
		if (qName.equals("env")) {
			msgMethod = a.getValue("methodID");
		} else if (qName.equals("oim")) {
			msgModeIds = new ArrayList<String>();
			msgModeNames = new ArrayList<String>();
		} else if (qName.equals("mode") && msgModeIds != null) {
			msgModeIds.add(a.getValue("id"));
			msgModeNames.add(a.getValue("name"));
		} else if (qName.equals("moduleID")) {
			msgScreen = Integer.parseInt(a.getValue("value"));
		} else if (qName.equals("mmm")) {
			msgModeID = a.getValue("selectedModeID");
		} else if (qName.equals("message")) {
			msgStatus = a.getValue("value");
		} else if (qName.equals("fcm")) {
			msgScreen = FILE_CHOOSER;
			msgParentDir = a.getValue("parentDir");
			msgDirs = new ArrayList<String>();
			msgFiles = new ArrayList<String>();
		} else if (qName.equals("filesList") && a.getValue("selectedIdx") != null) {
			msgSelectedIdx = Integer.parseInt(a.getValue("selectedIdx"));
		} else if (qName.equals("f")) {
			(a.getValue("t") != null ? msgDirs : msgFiles).add(a.getValue("n"));
		}
	}

	private Runnable showMessage() {
		final int newScreen = msgScreen, selectedIdx = msgSelectedIdx;
		final String method = msgMethod, modeID = msgModeID, statusText = msgStatus, parentDir = msgParentDir;
		final List<String> ids = msgModeIds, names = msgModeNames, dirs = msgDirs, files = msgFiles;
		return () -> {
			if (ids != null) {
				modeIds.clear();
				modeIds.addAll(ids);
				modeNames.clear();
				modeNames.addAll(names);
			}
			if ("3".equals(method)) {
				status.setText(statusText);
				return;
			}
			if (newScreen == 0)
				return;
			screen = newScreen;
			status.setText(" ");
			items.clear();
			int sel = 0;
			if (screen == MAIN_MENU) {
				title.setText(skin.getProperty("title.menu", ""));
				for (String n : modeNames)
					items.addElement(n);
				sel = modeID != null && modeIds.contains(modeID) ? modeIds.indexOf(modeID) : menuIdx;
			} else if (screen == FILE_CHOOSER) {
				fcParentDir = parentDir;
				title.setText(parentDir == null ? skin.getProperty("title.roots", "") : parentDir);
				dirCount = dirs.size();
				for (String d : dirs)
					items.addElement(d);
				for (String f : files)
					items.addElement(f);
				sel = selectedIdx;
			} else {
				String lang = Locale.getDefault().getLanguage();
				title.setText(skin.getProperty("title.help." + lang, skin.getProperty("title.help.en", "")));
				for (String line : skin.getProperty("help." + lang, skin.getProperty("help.en", "")).split("\\|"))
					items.addElement(line);
			}
			list.setSelectedIndex(Math.max(0, Math.min(sel, items.size() - 1)));
			list.ensureIndexIsVisible(list.getSelectedIndex());
			if (!frame.isVisible())
				frame.setVisible(true);
			frame.toFront();
			frame.requestFocus();
			list.requestFocusInWindow();
		};
	}

	public static void main(String[] args) throws Exception {
		String skinFolder = ".";
		boolean topmost = false;
		for (String a : args) {
			if (a.endsWith(".swf"))
				skinFolder = new File(a.replace('\\', '/')).getParent();
			topmost |= a.equals("topmost");
		}
		Socket socket = new Socket("127.0.0.1", 45983);
		OsdWindow osd = new OsdWindow(socket, skinFolder, topmost);
		try {
			osd.readMessages();
		} catch (IOException e) {
			e.printStackTrace();
		}
		System.exit(0);
	}
}
