/*
 * Computes a width and height that keep a fixed width-to-height ratio inside a parent's
 * MeasureSpecs and stores them for the getters. measure must run first, because each getter throws
 * IllegalStateException while its value is still null.
 */
package pw.com.miralia.custom;

import android.view.View.MeasureSpec;

public class ViewAspectRatioMeasurer {
    private double aspectRatio;
    private Integer measuredWidth = null;
    private Integer measuredHeight = null;

    public ViewAspectRatioMeasurer(double ratio) {
        aspectRatio = ratio;
    }

    public void measure(int widthMeasureSpec, int heightMeasureSpec) {
        measure(widthMeasureSpec, heightMeasureSpec, aspectRatio);
    }

    public void measure(int widthMeasureSpec, int heightMeasureSpec, double aspectRatio) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // UNSPECIFIED becomes Integer.MAX_VALUE, so that side never limits the other in the min
        // calls and the comparison below.
        int widthSize = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = heightMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : MeasureSpec.getSize(heightMeasureSpec);
        if (heightMode == MeasureSpec.EXACTLY && widthMode == MeasureSpec.EXACTLY) {
            measuredWidth = widthSize;
            measuredHeight = heightSize;
        }
        else if (heightMode == MeasureSpec.EXACTLY) {
            measuredHeight = (int) Math.min(heightSize, (double) widthSize / aspectRatio);
            measuredWidth = (int) (measuredHeight * aspectRatio);
        }
        else if (widthMode == MeasureSpec.EXACTLY) {
            measuredWidth = (int) Math.min(widthSize, (double) heightSize * aspectRatio);
            measuredHeight = (int) (measuredWidth / aspectRatio);
        }
        else {
            if (widthSize > heightSize * aspectRatio) {
                measuredHeight = heightSize;
                measuredWidth = (int) (measuredHeight * aspectRatio);
            }
            else {
                measuredWidth = widthSize;
                measuredHeight = (int) (measuredWidth / aspectRatio);
            }
        }
    }

    public int getMeasuredWidth() {
        if (measuredWidth == null) {
            throw new IllegalStateException("You need to run measure() before trying to get measured dimensions");
        }
        return measuredWidth;
    }

    public int getMeasuredHeight() {
        if (measuredHeight == null) {
            throw new IllegalStateException("You need to run measure() before trying to get measured dimensions");
        }
        return measuredHeight;
    }
}
