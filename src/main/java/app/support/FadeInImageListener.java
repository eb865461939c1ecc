/*
 * Image-loading listener for Universal Image Loader that fades a loaded image in over 500 ms, only
 * the first time its URI is shown. displayedImages is static, so all listeners share that record
 * for the life of the process.
 */
package app.support;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class FadeInImageListener extends com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener {

	final static List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		if(loadedImage != null) {
			// Assumes the target view is an ImageView; any other view type throws
			// ClassCastException.
			ImageView imageView = (ImageView)view;
			// only fade in the first time an image is shown
			boolean firstDisplay = !displayedImages.contains(imageUri);
			if (firstDisplay) {
				com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer.animate(imageView, 500);

				displayedImages.add(imageUri);
			}
		}
	}
}
