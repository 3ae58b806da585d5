/*
 * Stand-in for osdManager.dll: the JNI methods of OsdManager map (show) and unmap (hide) the
 * window of the OSD program stand-in, found by its title IRLinkOSD, through Xlib.
 */
#include <jni.h>
#include <string.h>
#include <X11/Xlib.h>

static int ignoreError(Display *d, XErrorEvent *e) {
	return 0;
}

static Window findOsd(Display *d, Window w) {
	char *name = NULL;
	Window root, parent, *children = NULL, found = 0;
	unsigned int n = 0, i;
	if (XFetchName(d, w, &name) && name) {
		int match = strcmp(name, "IRLinkOSD") == 0;
		XFree(name);
		if (match)
			return w;
	}
	if (!XQueryTree(d, w, &root, &parent, &children, &n))
		return 0;
	for (i = 0; i < n && !found; i++)
		found = findOsd(d, children[i]);
	if (children)
		XFree(children);
	return found;
}

static void mapOsd(int show) {
	Display *d = XOpenDisplay(NULL);
	Window w;
	int (*old)(Display *, XErrorEvent *);
	if (!d)
		return;
	/* a window closing during the search must not end the process */
	old = XSetErrorHandler(ignoreError);
	w = findOsd(d, DefaultRootWindow(d));
	if (w) {
		if (show)
			XMapRaised(d, w);
		else
			XUnmapWindow(d, w);
	}
	XSync(d, False);
	XSetErrorHandler(old);
	XCloseDisplay(d);
}

JNIEXPORT void JNICALL Java_com_privetec_irlinkLite_gui_osd_OsdManager_nativeShowOsd(JNIEnv *env, jobject self) {
	mapOsd(1);
}

JNIEXPORT void JNICALL Java_com_privetec_irlinkLite_gui_osd_OsdManager_nativeHideOsd(JNIEnv *env, jobject self) {
	mapOsd(0);
}
