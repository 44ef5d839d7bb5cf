/*
 * Mutable float x/y pair; DrawPath stores subpath start points as these.
 */
package cc.lorrero.scubalog;

class MyPoint {
  public float x;
  public float y;

  public MyPoint() {
    x = 0;
    y = 0;
  }

  public MyPoint( float xIn, float yIn) {
    x = xIn;
    y = yIn;
  }
}
