/*
 * Holds a point with double coordinates and a boolean flag that defaults to false.
 */
package com.report.doc;

class Point2
{
  public boolean flag = false;
  public double x = 0, y = 0;
  
  public Point2(double x, double y)
  {
    this(x, y, false);
  }
  
  public Point2(double x, double y, boolean flag)
  {
    this.x = x;
    this.y = y;
    this.flag = flag;
  }
}
