/*
 * A Gallery with only the constructor used for layout inflation, so it can be named in XML; it
 * adds no behaviour.
 */
package com.ov.omniwificam.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * The guide's page gallery.
 */
public class OpenGallery extends Gallery {
	public OpenGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
