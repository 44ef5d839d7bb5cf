/*
 * Plain holder pairing an int timeOut with an int exposureO2.
 */
package cc.lorrero.scubalog;

class ExposureO2Pair {
  public int timeOut;
  public int exposureO2;

  public ExposureO2Pair( int t, int e) {
    timeOut = t;
    exposureO2 = e;
  }

}
