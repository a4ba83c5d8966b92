/*
 * Checks how AspectRatioImageView sizes itself around a 200x100 drawable, a 2:1 ratio, so every
 * expected height is half its width. The adjust attribute picks which side follows the measure
 * spec, and the other side is derived from the ratio. widthRatio with parentId caps the width at
 * that fraction of a named ancestor's width. view builds the view from an attribute set, and
 * measure puts it under a 400x400 FrameLayout carrying the id the tests name, then measures it in
 * exact specs.
 */
package com.DJ.Slo.Gelanggang;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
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

	/** A view with the given attributes showing a 200x100 drawable. */
	private AspectRatioImageView view(String adjust, String parentId, String widthRatio) {
		Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.adjust, adjust);
		// parentId and widthRatio are added as a pair, and only when widthRatio is given; passing
		// null leaves the view with nothing to cap it.
		if (widthRatio != null) {
			attrs.addAttribute(R.attr.parentId, parentId)
					.addAttribute(R.attr.widthRatio, widthRatio);
		}
		AspectRatioImageView view = new AspectRatioImageView(context, attrs.build());
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(200);
		drawable.setIntrinsicHeight(100);
		view.setImageDrawable(drawable);
		return view;
	}

	/** Such a view under a 400x400 ancestor android:id/content, measured in the given box. */
	private AspectRatioImageView measure(String adjust, String widthRatio, int width, int height) {
		AspectRatioImageView view = view(adjust, "@android:id/content", widthRatio);
		FrameLayout parent = new FrameLayout(context);
		parent.setId(android.R.id.content);
		// The parent is never measured or laid out here, so these layout params are its only size.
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

		// Height 300 drives the width: 300 times 2 gives 600, which fits in the 1000 offered.
		AspectRatioImageView toHeight = measure("height", null, 1000, 300);
		assertEquals(600, toHeight.getMeasuredWidth());
		assertEquals(300, toHeight.getMeasuredHeight());

		// In a 300x300 box, following the width gives 300 by 150, which fits; following the height
		// would need 600 wide.
		AspectRatioImageView both = measure("width|height", null, 300, 300);
		assertEquals(300, both.getMeasuredWidth());
		assertEquals(150, both.getMeasuredHeight());

		// In a scroll container the height is unspecified (size 0): the width rules.
		both.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		assertEquals(300, both.getMeasuredWidth());
		assertEquals(150, both.getMeasuredHeight());
	}

	@Test
	public void namedAncestorCapsTheSize() {
		// The ancestor is 400 wide: a ratio of 0.5 caps the width at 200.
		AspectRatioImageView capped = measure("width|height", "0.5", 300, 300);
		assertEquals(200, capped.getMeasuredWidth());
		assertEquals(100, capped.getMeasuredHeight());

		// No ancestor has the id: the walk ends at the window's root and nothing caps the size.
		AspectRatioImageView uncapped = view("width", "@android:id/list", "0.5");
		// setContentView puts the view in a real activity window, so the walk up its parents has
		// ancestors to check, and none of them has the id android:id/list.
		Robolectric.buildActivity(Activity.class).setup().get().setContentView(uncapped);
		uncapped.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY));
		assertEquals(300, uncapped.getMeasuredWidth());
		assertEquals(150, uncapped.getMeasuredHeight());
	}
}
