package cc.lorrero.scubalog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.util.Vector;

/**
 * Finger-drawing view. The contours list always holds at least one path, and currentContour is
 * always its last entry.
 */
class DrawView extends View implements View.OnTouchListener {

  private DrawPath currentContour;
  private Vector<DrawPath> contours;
  private int backgroundColor;
  private Bitmap backgroundBitmap;
  private Uri backgroundBitmapURI;
  private float viewWidth, viewHeight; // Set in onSizeChanged()
  private Context thisContext;
  private int bitmapPaddingX, bitmapPaddingY;

  public DrawView(Context context, int newPathColor, int newBackgroundColor, int newPathWidth, int newPadX, int newPadY) {
    super(context);
    setFocusable(true);
    setFocusableInTouchMode(true);
    this.setOnTouchListener(this);

    thisContext = context;

    // Set up the paint object that's used for drawing
    Paint tmpPaint = new Paint();
    tmpPaint.setColor( newPathColor);
    backgroundColor = newBackgroundColor;
    bitmapPaddingX  = newPadX;
    bitmapPaddingY  = newPadY;
    tmpPaint.setAntiAlias(true);
    tmpPaint.setStyle( Paint.Style.STROKE);
    tmpPaint.setStrokeJoin( Paint.Join.ROUND);
    tmpPaint.setStrokeWidth( newPathWidth);
    clearBackgroundBitmap();
    // -1 marks the size as unknown until the first onSizeChanged().
    viewWidth  = -1;
    viewHeight = -1;

    contours = new Vector<DrawPath>();
    currentContour = new DrawPath( tmpPaint);
    contours.add( currentContour);
  }

  /**
   * This is called after the view takes up its space on a layout; it's an override
   * of the basic "reflow your contents" method so we know how big our drawing
   * area is and can scale vectors to fit if the size changes.
   *
   * In this context it gets called during initialization of the Activity).
   */
  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    viewHeight = h;
    viewWidth  = w;
    scaleBackgroundBitmap();
    scaleContours( w, h, oldw, oldh);
  }

  /*************************************************************
   * scaleContours()
   *
   * Given a new drawing region size and an old one, moves contours to the new size.
   * Called by onSizeChanged(), after which contours should be in the new, larget area.
   */
  private void scaleContours(int w, int h, int oldw, int oldh) {
    RectF oldR = new RectF( 0.0f, 0.0f, oldw, oldh);
    RectF newR = new RectF( 0.0f, 0.0f, w,    h);
    Matrix m = new Matrix();
    // FILL scales each axis separately: 480x800 to 800x480 stretches x by 5/3 and squeezes y by
    // 0.6.
    m.setRectToRect( oldR, newR, Matrix.ScaleToFit.FILL);
    for ( DrawPath contour : contours) {
      contour.transform( m);
    }
  }

  public void startNewPath() {
    // An empty current contour is reused, so repeated calls add no empty paths. The paint is
    // copied so later width or color changes leave earlier contours as drawn.
    if ( ! currentContour.isEmpty()) {
      currentContour = new DrawPath( new Paint(currentContour.getPaint()));
      contours.add( currentContour);
    }
  }

  @Override
  public void onDraw(Canvas canvas) {
    /*
     * onDraw() is called initially and eventually due to() invalidate() calls elsewhere in the
     * code, by the onTouch() method, and whenever the window comes to the foreground, as well
     * as probably some other places.
     *
     * At any rate, it is the only method that actually places the drawing into the window,
     * so it should be complete even if not always totally up to date.
     */
    canvas.drawColor( backgroundColor);
    drawAnyBitmapBackground( canvas);
    drawContours( canvas);
  }

  /**
   * Called on touch events; this one is used to catch any touches outside the trap area and
   * scale them down to something in the area
   */
  @Override
  public boolean onTouch(View view, MotionEvent event) {
    float eventX = event.getX();
    float eventY = event.getY();

    // Only Y is clamped, to the range 1..height; X is left as reported.
    if ( eventY < 0) {
      eventY = 1;
    }
    if ( eventY > this.getHeight() ) {
      eventY = this.getHeight();
    }
    // DOWN and UP each start a subpath at the touch point, which also records a dot. Other actions
    // only extend the line.
    if ( (event.getAction() == MotionEvent.ACTION_DOWN) || (event.getAction() == MotionEvent.ACTION_UP) ) {
      // At the start or end of a contour this covers a degenerate case where a single touch
      // does nothing.
      currentContour.moveTo( eventX, eventY);
    }

    currentContour.lineTo( eventX, eventY);

    invalidate();
    return true;
  }

  /**
   * True only when there is no background bitmap and every contour is empty.
   */
  public boolean emptyImage() {
    if (backgroundBitmap != null) {
      return false;
    }
    for ( DrawPath contour : contours) {
      if ( ! contour.isEmpty() ) {
	return false;
      }
    }
    return true;
  }

  public int getStrokeWidth() {
    return (int)currentContour.getPaint().getStrokeWidth();
  }

  public int getStrokeColor() {
    return currentContour.getPaint().getColor();
  }

  public int getBackgroundColor() {
    return backgroundColor;
  }

  public void setStrokeWidth(int width) {
    // Affects only the current contour; earlier contours keep their own copied paint.
    currentContour.getPaint().setStrokeWidth(width);
    invalidate();
  }

  public void setStrokeColor( int color) {
    currentContour.getPaint().setColor( color);
    invalidate();
  }

  @Override
  public void setBackgroundColor( int color) {
    // Only changes the color onDraw() fills with; View's own background is left alone.
    backgroundColor = color;
    invalidate();
  }

  /**
   * Sets the bitmap for any background image
   *
   * @param URI    The URI of the bitmap
   */
  public void setBackgroundBitmap( Context thisContext, Uri URI) {
    // A null URI is ignored and any existing background stays.
    if ( URI != null ) {
      backgroundBitmapURI = URI;
      scaleBackgroundBitmap();
    }
  }

  /**
   * Scaling the bitmap needs to happen both
   * 1. When the bitmap is first read into the DrawView (in setBackgroundBitmap(), which gets called
   *    by the ClickHandler after reading the bitmap)
   * 2. When the view is resized, if the orientation changes (in onSizeChanged()).
   */
  public void scaleBackgroundBitmap() {
    if ( backgroundBitmapURI != null ) {
      try {
        Bitmap tempBitmap =
          MediaStore.Images.Media.getBitmap( thisContext.getContentResolver(),
                                             backgroundBitmapURI);
        float bitmapScale = 1.0f;
        float bWidth  = tempBitmap.getWidth();
        float bHeight = tempBitmap.getHeight();
        // Only shrinks, never enlarges: a 2000x1000 image in an 800x1200 view gets scale min(1,
        // 0.4) = 0.4 and becomes 800x400.
        if ( bHeight > viewHeight) {
          bitmapScale = Math.min( bitmapScale, viewHeight / bHeight);
        }
        if ( bWidth > viewWidth) {
          bitmapScale = Math.min( bitmapScale, viewWidth / bWidth);
        }
        Uri keptURI = backgroundBitmapURI;  // Kept so the photo can be scaled again on the next resize
        clearBackgroundBitmap();
        backgroundBitmapURI = keptURI;
        if ( bitmapScale < 1.0f) {
          int desiredBitmapWidth  = (int)(bWidth  * bitmapScale);
          int desiredBitmapHeight = (int)(bHeight * bitmapScale);
          backgroundBitmap = Bitmap.createScaledBitmap( tempBitmap,
                                                        desiredBitmapWidth,
                                                        desiredBitmapHeight,
                                                        true /*filter*/);
          // The unscaled original is recycled only when a scaled copy replaced it; otherwise it is
          // the background itself.
          tempBitmap.recycle();
          System.gc();  // Let the garbage collector have at it to reduce memory high-water marks
        } else {
          backgroundBitmap = tempBitmap;
        }
        invalidate();
      } catch ( Exception e ) {
        MakeToast( "Could not retrieve image", Toast.LENGTH_LONG);
        clearBackgroundBitmap();
      }
    }
  }

  public void clearDrawing() {
    // We allow the user to draw multiple separate contours, but for
    // clearing we combine them all
    while ( contours.size() > 1 ) {
      DrawPath tmp = contours.elementAt(0);
      tmp.reset();
      contours.remove(0);
    }
    contours.elementAt(0).rewind();  // This leaves the original data in place, to save on allocations
    invalidate();
  }

  public void clearBackgroundBitmap() {
    if ( backgroundBitmap != null ) {
      backgroundBitmap.recycle();
      invalidate();
    }
    backgroundBitmap = null;
    backgroundBitmapURI = null;
  }

  public Bitmap getBitmap() {
    if ( emptyImage() ) {
      return null;
    }

    // Min bounds start at the view size and max at 0, then widen to cover every contour.
    float minY = viewHeight, minX = viewWidth;
    float maxY = 0, maxX = 0;
    float paintWidth = 0;
    RectF tmp = new RectF();  // Used only for scratch and memory allocation
    for ( DrawPath contour : contours) {
      contour.computeBounds(tmp, true);
      minY = Math.min( minY, tmp.top);
      minX = Math.min( minX, tmp.left);
      maxY = Math.max( maxY, tmp.bottom);
      maxX = Math.max( maxX, tmp.right);
      paintWidth = Math.max( paintWidth, contour.getPaint().getStrokeWidth());
    }
    if ( backgroundBitmap != null ) {
      // Using minY and minX here apparently results in cropping the bitmap since the
      // painted area on the Activity is inside the viewspace
      minY = Math.min( minY, (viewHeight - backgroundBitmap.getHeight()) / 2.0f);
      minX = Math.min( minX, (viewWidth - backgroundBitmap.getWidth())   / 2.0f);
      maxY = Math.max( maxY, (viewHeight + backgroundBitmap.getHeight()) / 2.0f);
      maxX = Math.max( maxX, (viewWidth + backgroundBitmap.getWidth())   / 2.0f);
    }
    // The crop box is the union grown by the widest stroke and the padding on each side: contours
    // spanning x 100..300 with stroke 4 and padding 10 give width 228 starting at x 86.
    float width  = maxX - minX + (2.0f * paintWidth) + bitmapPaddingX * 2;
    float height = maxY - minY + (2.0f * paintWidth) + bitmapPaddingY * 2;
    float xOffset = minX - paintWidth - bitmapPaddingX;
    float yOffset = minY - paintWidth - bitmapPaddingY;

    Bitmap newBitmap = Bitmap.createBitmap( (int)width, (int)height, Bitmap.Config.ARGB_8888);
    Canvas bitmapCanvas = new Canvas( newBitmap);
    // Shifts the drawing so the crop box's corner lands at the bitmap origin.
    bitmapCanvas.translate( -xOffset, -yOffset);

    bitmapCanvas.drawColor(backgroundColor);
    drawAnyBitmapBackground( bitmapCanvas);
    drawContours( bitmapCanvas);

    bitmapCanvas.translate( xOffset, yOffset);  // For good hygiene

    return newBitmap;
  }

  /*************************************************************
   * drawAnyBitmapBackground()
   *
   * Called from both onDraw() and getBitmap() to draw any background bitmap onto the Canvas.
   *
   * @param onThisCanvas   The Canvas on which to draw
   */
  private void drawAnyBitmapBackground( Canvas onThisCanvas) {
    if ( backgroundBitmap != null ) {
      // Centers the bitmap in the view: 400x300 in a 480x800 view is drawn at (40, 250).
      float translateY = (viewHeight - backgroundBitmap.getHeight()) / 2.0f;
      float translateX = (viewWidth  - backgroundBitmap.getWidth())  / 2.0f;
      Paint p = new Paint();
      onThisCanvas.drawBitmap( backgroundBitmap, translateX, translateY, p);
    }
  }

  /*************************************************************
   * drawContours()
   *
   * Called from both onDraw() and getBitmap() to draw all the contours on the canvas so
   * that they show up both in the Activity view and in the returned bitmap.
   *
   * @param onThisCanvas   The Canvas on which to draw
   */
  private void drawContours( Canvas onThisCanvas) {
    for (DrawPath contour : contours) {
      contour.drawMe(onThisCanvas);
    }
  }

  private void MakeToast(String msg, int length) {
    Toast.makeText(thisContext, msg, length).show();
  }

}
