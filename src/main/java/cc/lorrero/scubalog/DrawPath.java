/*
 * A Path that also records the start point of each subpath, so that drawMe() can paint a dot at
 * every one before stroking the path. This way a lone touch, which adds no stroke length, still
 * shows up on screen. reset(), rewind() and transform() keep the recorded dots in step with the
 * path's geometry.
 */
package cc.lorrero.scubalog;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.Vector;

class DrawPath extends Path {
  private Paint pathPaint;
  private Vector<MyPoint> dots;

  public DrawPath(Paint newPaint) {
    pathPaint = newPaint;
    dots = new Vector<MyPoint>();
  }

  public Paint getPaint() {
    return pathPaint;
  }

  public void drawMe(Canvas canvas) {
    // Path's don't have drawable points in them, so we add them as well
    Paint tmpPaint = new Paint( pathPaint);
    tmpPaint.setStrokeWidth( 0);
    tmpPaint.setStyle( Paint.Style.FILL);               // the alternative to FILL_AND_STROKE
    // The dot radius is half the stroke width, with a floor of 0.5. For example, a width of 6
    // gives a radius of 3, and a width of 0 gives 0.5.
    float r = Math.max( pathPaint.getStrokeWidth() / 2.0f, 0.5f);  // This is in pixels, hard-coded
    for ( MyPoint dot : dots) {
      canvas.drawCircle( dot.x, dot.y, r, tmpPaint);
    }
    canvas.drawPath(this, pathPaint);
  }

  @Override
  public void moveTo(float x, float y) {
    dots.add( new MyPoint( x, y));
    super.moveTo(x, y);
  }

  @Override
  public void reset() {
    dots.removeAllElements();
    super.reset();
  }

  @Override
  public void rewind() {
    dots.clear();
    super.rewind();
  }

  @Override
  public void transform(Matrix matrix) {
    // The dots are flattened into x,y pairs so the same matrix that moves the path also moves
    // them; otherwise the dots would stay put on resize.
    float[] points = dotsToPoints();
    matrix.mapPoints( points);
    pointsToDots( points);
    super.transform( matrix);
  }

  private float[] dotsToPoints() {
    float[] p = new float[2 * dots.size()];
    for ( int i = 0; i < dots.size(); i++) {
      p[2 * i]     = dots.elementAt(i).x;
      p[2 * i + 1] = dots.elementAt(i).y;
    }
    return p;
  }

  private void pointsToDots( float[] p) {
    dots.clear();
    // The array always has even length because dotsToPoints() built it from whole pairs.
    for ( int i = 0; i < p.length; i += 2) {
      dots.add( new MyPoint( p[i], p[i + 1]));
    }
  }

}
