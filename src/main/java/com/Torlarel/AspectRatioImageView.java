/*
 * An ImageView that can cap its measured size at a fraction of a chosen ancestor's size, then size
 * one or both dimensions from its drawable's intrinsic aspect ratio. The constructor reads four
 * XML attributes once into final fields. onMeasure first shrinks the available content width and
 * height to the ancestor limit. It then picks a branch by the adjust flags and hands an EXACTLY
 * spec for the derived dimension to ImageView's own measuring. Padding is taken off before any
 * scaling and added back in the specs passed on.
 */
package com.Torlarel;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
  private final boolean adjustWidth, adjustHeight;

  private final int parentId;

  private final double widthRatio, heightRatio;

  public AspectRatioImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    // Read XML attributes.
    TypedArray a = context.obtainStyledAttributes(attrs,
        ViewAttrs.Styleable.AspectRatioImageView, defStyle, 0);

    // Attribute index 0 is a bit mask: 1 sets adjustWidth, 2 sets adjustHeight and 3 sets both.
    // With the default 0, onMeasure falls back to plain ImageView measuring whenever a drawable is
    // set.
    int adjustBy = a.getInt(0, 0);

    adjustWidth = (adjustBy & 1) == 1;  // AND with 0b01
    adjustHeight = (adjustBy & 2) == 2;  // AND with 0b10

    parentId = a.getResourceId(2, View.NO_ID);

    // Indices 3 and 1 hold the width and height ratios, both defaulting to 1.0. When both stay at
    // 1.0 the ancestor limit is skipped entirely.
    widthRatio = a.getFloat(3, 1.0f);
    heightRatio = a.getFloat(1, 1.0f);

    // The TypedArray must be recycled after the last read, and a must not be used after this.
    a.recycle();
  }

  // Limits the size by the given ancestor's size times the ratios, then keeps the drawable's aspect ratio.
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int heightSize, widthSize;
    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    widthSize = MeasureSpec.getSize(widthMeasureSpec);
    heightSize = MeasureSpec.getSize(heightMeasureSpec);

    final int reducedPadW = getPaddingLeft()+getPaddingRight();
    final int reducedPadH = getPaddingTop()+getPaddingBottom();
    // w and h are content sizes and go negative when padding exceeds the spec size.
    double w = MeasureSpec.getSize(widthMeasureSpec)-reducedPadW;
    double h = MeasureSpec.getSize(heightMeasureSpec)-reducedPadH;
    if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
      View parent = (View) getParent();
      // Walk up the parent hierarchy searching for the specified parent.
      while (parent != null) {
        if (parent.getId() == parentId) {
          // Calculating the bounds limited by the parent size times the ratios minus the padding.
          ViewGroup.LayoutParams lp = parent.getLayoutParams();
          if (lp != null) {
            double limitW, limitH;
            // A positive layout width is a fixed pixel size and is used directly; MATCH_PARENT and
            // WRAP_CONTENT are negative, so the ancestor's last measured width is used instead.
            // Example: lp.width 400, widthRatio 0.5 and padding 20 give limitW 180.
            if (lp.width > 0)
              limitW = lp.width*widthRatio-reducedPadW;
            else
              limitW = parent.getMeasuredWidth()*widthRatio-reducedPadW;
            if (lp.height > 0)
              limitH = lp.height*heightRatio-reducedPadH;
            else
              limitH = parent.getMeasuredHeight()*heightRatio-reducedPadH;
            // A non-positive limit, as from an ancestor not yet measured, leaves the size
            // untouched, and the limit can only shrink w or h, never grow them.
            if (limitW > 0 && w > limitW)
              w = limitW;
            if (limitH > 0 && h > limitH)
              h = limitH;
          }
          // Only the nearest ancestor with the id counts, even when it has no layout params.
          break;
        }
        parent = (View) parent.getParent();
      }
    }

    final Drawable d = getDrawable();
    if (d != null) {
      if (adjustWidth && adjustHeight) {
        final double idW = d.getIntrinsicWidth();
        final double idH = d.getIntrinsicHeight();
        if (idW > 0 && idH > 0) {
          // Math.abs keeps the ratios non-negative when padding made w or h negative. Taking the
          // smaller ratio fits the drawable inside w by h. Example: w=h=300 and a 200x100 drawable
          // give ratios 1.5 and 3, so 300x150; adding 0.5 before the int cast rounds to nearest.
          final double ratioW = Math.abs(w/idW);
          final double ratioH = Math.abs(h/idH);
          final double ratio = Math.min(ratioW, ratioH);
          w = idW * ratio;
          h = idH * ratio;
          super.onMeasure(MeasureSpec.makeMeasureSpec((int) (w + 0.5) + reducedPadW, MeasureSpec.EXACTLY),
              MeasureSpec.makeMeasureSpec((int)(h + 0.5) + reducedPadH, MeasureSpec.EXACTLY));
        } else
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      } else if (adjustWidth) {
        final double idW = d.getIntrinsicWidth();
        if (idW > 0) {
          final double idH = d.getIntrinsicHeight();
          // With adjustWidth alone the width spec is kept and the height follows it: w=300 and a
          // 200x100 drawable give a content height of 150.
          final double scaledH = w * idH / idW;
          super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (scaledH + 0.5) + reducedPadH, MeasureSpec.EXACTLY));
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else if (adjustHeight) {
        final double idH = d.getIntrinsicHeight();
        if (idH > 0) {
          final double idW = d.getIntrinsicWidth();
          // The mirror case keeps the height spec and derives the width: h=300 and a 200x100
          // drawable give a content width of 600.
          final double scaledW = h * idW / idH;
          super.onMeasure(MeasureSpec.makeMeasureSpec((int) (scaledW + 0.5) + reducedPadW, MeasureSpec.EXACTLY), heightMeasureSpec);
        } else
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      } else
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    } else {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }
}
