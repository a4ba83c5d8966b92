package com.DJ.Slo.Gelanggang;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/** A view with the given attributes showing a 200x100 drawable, measured in the given box. */
	private AspectRatioImageView measure(String adjust, String widthRatio, int width, int height) {
		Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.adjust, adjust);
		if (widthRatio != null) {
			attrs.addAttribute(R.attr.parentId, "@android:id/content")
					.addAttribute(R.attr.widthRatio, widthRatio);
		}
		AspectRatioImageView view = new AspectRatioImageView(context, attrs.build());
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(200);
		drawable.setIntrinsicHeight(100);
		view.setImageDrawable(drawable);
		FrameLayout parent = new FrameLayout(context);
		parent.setId(android.R.id.content);
		parent.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
		parent.addView(view);
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		return view;
	}

	@Test
	public void adjustsToWidthHeightOrBoth() {
		AspectRatioImageView toWidth = measure("width", null, 300, 1000);
		assertEquals(300, toWidth.getMeasuredWidth());
		assertEquals(150, toWidth.getMeasuredHeight());

		AspectRatioImageView toHeight = measure("height", null, 1000, 300);
		assertEquals(600, toHeight.getMeasuredWidth());
		assertEquals(300, toHeight.getMeasuredHeight());

		AspectRatioImageView both = measure("width|height", null, 300, 300);
		assertEquals(300, both.getMeasuredWidth());
		assertEquals(150, both.getMeasuredHeight());
	}

	@Test
	public void namedAncestorCapsTheSize() {
		// The ancestor is 400 wide: a ratio of 0.5 caps the width at 200.
		AspectRatioImageView capped = measure("width|height", "0.5", 300, 300);
		assertEquals(200, capped.getMeasuredWidth());
		assertEquals(100, capped.getMeasuredHeight());
	}
}
