/*
 * ImageView that sizes itself to its drawable's aspect ratio, using settings read from XML
 * attributes in the constructor. onMeasure first takes the space the parent offers, minus padding,
 * and may shrink it to a fraction of a chosen ancestor's size. It then forces an exact height from
 * the width, an exact width from the height, or both at once so the image fits inside that space.
 * With no drawable, no mode flag or a non-positive intrinsic size, it measures as a plain
 * ImageView.
 */
package com.mivorio.dev654108.app649972;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView
  extends ImageView
{
  private final boolean widthFromHeight;
  private final double heightRatio;
  /**
   * Id of the ancestor whose size caps this view, or View.NO_ID when there is no cap.
   */
  private final int parentId;
  private final boolean heightFromWidth;
  /**
   * Fraction of that ancestor's width that is allowed; when both ratios are 1.0 the ancestor cap
   * is off.
   */
  private final double widthRatio;
  
  public AspectRatioImageView(Context context, AttributeSet attrs)
  {
    this(context, attrs, 0);
  }
  
  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    
    // Missing attributes default to no mode flags, no ancestor and ratios of 1.
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
    // Bit 1 of aspectFlags selects width-driven height; bit 2 selects height-driven width; both
    // means fit inside the box.
    this.heightFromWidth = ((a.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 0x1) == 1);
    this.widthFromHeight = ((a.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 0x2) == 2);
    this.parentId = a.getResourceId(R.styleable.AspectRatioImageView_aspectParentId, View.NO_ID);
    this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectWidthRatio, 1.0F);
    this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectHeightRatio, 1.0F);
    // The typed array must not be used after it is recycled.
    a.recycle();
  }
  
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
    int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
    int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
    int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);

    int hPadding = getPaddingLeft() + getPaddingRight();
    int vPadding = getPaddingTop() + getPaddingBottom();
    // The spec size is used whatever the mode; for example, a width of 500 with 16 padding on each
    // side leaves 468.
    double maxWidth = View.MeasureSpec.getSize(widthMeasureSpec) - hPadding;
    double maxHeight = View.MeasureSpec.getSize(heightMeasureSpec) - vPadding;
    
    // Limit the available size by a fraction of the given ancestor's size
    if ((this.parentId != View.NO_ID) && ((this.widthRatio != 1.0D) || (this.heightRatio != 1.0D))) {
      ViewParent parent = getParent();
      // The walk ends at the window root, which is not a View.
      while (parent instanceof View) {
        if (((View)parent).getId() == this.parentId) {
          ViewGroup.LayoutParams params = ((View)parent).getLayoutParams();
          double maxWidthPar = 0.0D;
          double maxHeightPar = 0.0D;
          if (params != null) {
            // A fixed layout width is used directly; non-positive values such as match_parent fall
            // back to the measured width, which may come from an earlier pass. For example, an
            // ancestor 1000 wide with ratio 0.5 and 20 padding gives 480.
            if (params.width > 0) {
              maxWidthPar = params.width * this.widthRatio - hPadding;
            } else {
              maxWidthPar = ((View)parent).getMeasuredWidth() * this.widthRatio - hPadding;
            }
            if (params.height > 0) {
              maxHeightPar = params.height * this.heightRatio - vPadding;
            } else {
              maxHeightPar = ((View)parent).getMeasuredHeight() * this.heightRatio - vPadding;
            }
            
            // The cap only ever shrinks the space, and it is ignored when it works out to zero or
            // less.
            if ((maxHeightPar > 0.0D) && (maxHeight > maxHeightPar)) {
              maxHeight = maxHeightPar;
            }
            
            if ((maxWidthPar > 0.0D) && (maxWidth > maxWidthPar)) {
              maxWidth = maxWidthPar;
            }
          }
          
          // The walk stops at the first ancestor with that id; if no ancestor has it, the space
          // stays uncapped.
          break;
        }
        
        parent = ((View)parent).getParent();
      }
    }

    Drawable drawable = getDrawable();
    if (drawable != null)
    {
      if ((this.heightFromWidth) && (this.widthFromHeight)) {
        double aw = drawable.getIntrinsicWidth();
        double ah = drawable.getIntrinsicHeight();
        if ((aw > 0.0D) && (ah > 0.0D)) {
          // Taking the smaller scale makes the image fit both limits; for example, a 200x100
          // drawable in 400x400 gives min(2, 4) = 2, so 400x200 plus padding.
          double aspect = Math.min(Math.abs(maxWidth / aw), Math.abs(maxHeight / ah));
          // Adding 0.5 before truncating rounds positive values to the nearest pixel.
          int oW = (int)(aw * aspect + 0.5D);
          int oH = (int)(ah * aspect + 0.5D);
          super.onMeasure(View.MeasureSpec.makeMeasureSpec(oW + hPadding, View.MeasureSpec.EXACTLY), 
            View.MeasureSpec.makeMeasureSpec(oH + vPadding, View.MeasureSpec.EXACTLY));
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else if (this.heightFromWidth) {
        double ah = drawable.getIntrinsicHeight();
        double aw = drawable.getIntrinsicWidth();
        if (aw > 0.0D) {
          // The height follows the available width while the width spec passes through unchanged;
          // for example, 468 wide with a 200x100 drawable gives 234.5, which truncates to 234,
          // plus vertical padding.
          double qHeight = maxWidth * ah / aw;
          qHeight += 0.5D;
          
          super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec((int)qHeight + vPadding, View.MeasureSpec.EXACTLY));
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else if (this.widthFromHeight) {
        double ah = drawable.getIntrinsicHeight();
        double aw = drawable.getIntrinsicWidth();
        if (ah > 0.0D) {
          // This mirrors the case above: the width follows the available height, and the height
          // spec passes through unchanged.
          double qWidth = maxHeight * aw / ah;
          qWidth += 0.5D;
          
          super.onMeasure(View.MeasureSpec.makeMeasureSpec((int)qWidth + hPadding, View.MeasureSpec.EXACTLY), heightMeasureSpec);
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
    } else {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }
}
