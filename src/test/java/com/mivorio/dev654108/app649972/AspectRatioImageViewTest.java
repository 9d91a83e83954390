/*
 * Checks how AspectRatioImageView sizes itself when its aspect parent id names a real ancestor and
 * when it names an id that no ancestor carries. The helper builds the view from an attribute set
 * and gives it a 200x100 bitmap. It places the view in a frame with id R.id.recycler and layout
 * width 300, then measures it in an exact 400x400 box. The test reads the measured size for each
 * parent id.
 */
package com.mivorio.dev654108.app649972;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AspectRatioImageViewTest {

  /** A 200x100 image, fitted into a 400x400 box, in a 300 wide frame that carries R.id.recycler. */
  private static AspectRatioImageView fitted(Activity activity, String parentId) {
    // Both aspect flags are set, and the width ratio is 0.5. The parent id comes from the caller,
    // so the same setup can be measured with and without a matching ancestor.
    AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
        .addAttribute(R.attr.aspectFlags, "heightFromWidth|widthFromHeight")
        .addAttribute(R.attr.aspectParentId, parentId)
        .addAttribute(R.attr.aspectWidthRatio, "0.5")
        .build());
    view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
    FrameLayout frame = new FrameLayout(activity);
    frame.setId(R.id.recycler);
    frame.addView(view);
    // The frame's layout params set its width to 300. When the view finds the frame as its named
    // ancestor, that 300 is the width it works from.
    activity.setContentView(frame, new FrameLayout.LayoutParams(300, 400));
    int box = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY);
    view.measure(box, box);
    return view;
  }

  @Test
  public void theNamedAncestorCapsTheBoxAndAnIdNoAncestorCarriesLeavesItWhole() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    AspectRatioImageView capped = fitted(activity, "@id/recycler");
    // With the frame found, the width comes out 150, which is 0.5 times the frame's 300. The
    // height of 75 keeps the bitmap's 2:1 shape.
    assertEquals(150, capped.getMeasuredWidth());
    assertEquals(75, capped.getMeasuredHeight());

    AspectRatioImageView whole = fitted(activity, "@id/seekbar");
    // No ancestor carries R.id.seekbar, so the whole 400 box width is used. The height of 200
    // again follows the image's 2:1 shape.
    assertEquals(400, whole.getMeasuredWidth());
    assertEquals(200, whole.getMeasuredHeight());
  }
}
