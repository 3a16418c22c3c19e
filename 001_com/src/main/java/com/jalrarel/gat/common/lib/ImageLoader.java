/*
 * Finds icons as class-path resources under images/, resolved against this class's package, and
 * keeps the SWT images it creates in one shared instance, keyed by file name. loadImage checks the
 * cache first and goes through loadDescriptor only when no image is held or the held one has been
 * disposed, so a disposed image is rebuilt rather than handed out.
 */
package com.jalrarel.gat.common.lib;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * Loads the plug-in's icons from the images folder beside this class. Images are kept once loaded,
 * as they are shared by every caller.
 */
public class ImageLoader {
	private static final String IMAGES_FOLDER = "images/";
	private static ImageLoader mInstance;
	private final Map<String, Image> mImages = new HashMap<String, Image>();

	private ImageLoader() {
	}

	/**
	 * Creates the single instance on first use; the lock stops two threads from each making one.
	 */
	public static synchronized ImageLoader getDdmUiLibLoader() {
		if (mInstance == null) {
			mInstance = new ImageLoader();
		}
		return mInstance;
	}

	/** Null when there is no such image. */
	public ImageDescriptor loadDescriptor(String filename) {
		URL url = ImageLoader.class.getResource(IMAGES_FOLDER + filename);
		return url == null ? null : ImageDescriptor.createFromURL(url);
	}

	public synchronized Image loadImage(String filename, Display display) {
		Image image = mImages.get(filename);
		if (image == null || image.isDisposed()) {
			ImageDescriptor descriptor = loadDescriptor(filename);
			image = descriptor == null ? null : descriptor.createImage(display);
			// A missing file is stored as null, and null fails the cache check, so that file is
			// looked up again on every later call.
			mImages.put(filename, image);
		}
		return image;
	}
}
