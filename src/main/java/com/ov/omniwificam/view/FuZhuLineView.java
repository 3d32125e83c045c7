/*
 * Draws coloured tick marks on a four-point outline whose corners are set through setPoints: green
 * along the top edge, yellow at the middle line between the edge midpoints, red along the bottom
 * edge. onDraw takes the slopes of the left and right edges from gettan, then drawleft and
 * drawright put a tick along that slope at each corner and edge midpoint, while drawcenter adds
 * short horizontal stubs. It ends with invalidate, so the view redraws continuously. The array
 * must hold four non-null points before drawing.
 */
package com.ov.omniwificam.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

public class FuZhuLineView extends View {
	private Paint paint = new Paint();
	private Point points[] = new Point[4];// 四个点，按左上角，右上角，右下角，左下角的顺序

	public Point[] getPoints() {
		return points;
	}

	public void setPoints(Point[] points) {
		this.points = points;
	}

	public FuZhuLineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		for(int i=0;i<4;i++){
			points[i]=new Point();
		}
		paint.setStrokeWidth(15);
		paint.setColor(Color.GREEN);
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// The left slope is negated because drawleft subtracts the y offset when stepping right,
		// while drawright subtracts it when stepping left; both ticks therefore follow their edge
		// in screen coordinates, where y grows downward.
		float tanleft = -gettan(points[0], points[3]);
		float tanright = gettan(points[1], points[2]);

		paint.setColor(Color.GREEN);
		paint.setColor(Color.GREEN);
		drawleft(points[0], canvas, tanleft, 30, 30);
		drawright(points[1], canvas, tanright, 30, 30);
		drawcenter(points[0], canvas, 30, points[1]);

		paint.setColor(Color.YELLOW);
		drawcenter(getmidPoint(points[0], points[3]), canvas, 30,
				getmidPoint(points[1], points[2]));
		drawleft(getmidPoint(points[0], points[3]), canvas, tanleft, 30, 30);
		drawright(getmidPoint(points[1], points[2]), canvas, tanright, 30, 30);

		paint.setColor(Color.RED);
		drawright(points[2], canvas, tanright, 30, 30);
		drawleft(points[3], canvas, tanleft, 30, 30);
		drawcenter(points[3], canvas, 30, points[2]);
		// Vertical tick 30 pixels up and 30 down at the midpoint of the bottom edge.
		canvas.drawLine(getmidPoint(points[2], points[3]).x,
				getmidPoint(points[2], points[3]).y,
				getmidPoint(points[2], points[3]).x,
				getmidPoint(points[2], points[3]).y - 30, paint);
		canvas.drawLine(getmidPoint(points[2], points[3]).x,
				getmidPoint(points[2], points[3]).y,
				getmidPoint(points[2], points[3]).x,
				getmidPoint(points[2], points[3]).y + 30, paint);
		invalidate();
	}

	public void drawleft(Point point, Canvas canvas, float tan, int dm, int dx) {
		Point curPoint = new Point();
		// Scales a step of length dm along the slope: with dm 30 and tan 0.75, sqrt(1.5625) is
		// 1.25, so x is 24 and y is 18, giving 30 pixels on each side of the point.
		curPoint.x = (int) ((float) dm / Math.sqrt(1 + tan * tan));
		curPoint.y = (int) (curPoint.x * tan);
		// A vertical edge makes gettan return an infinite value, so x becomes 0 and the y offset
		// casts to 0; the fallback then draws a vertical tick dm/2 up and down.
		if (curPoint.x == 0) {
			canvas.drawLine(point.x, point.y, point.x, point.y - dm / 2, paint);
			canvas.drawLine(point.x, point.y, point.x, point.y + dm / 2, paint);
		}

		canvas.drawLine(point.x, point.y, point.x + curPoint.x, point.y
				- curPoint.y, paint);
		canvas.drawLine(point.x, point.y, point.x - curPoint.x, point.y
				+ curPoint.y, paint);
	}

	/**
	 * For point1 (100,50) and point2 (300,50) with dx 30 this draws 100 to 130, 270 to 300, and
	 * 185 to 215 around the midpoint 200.
	 */
	public void drawcenter(Point point1, Canvas canvas, int dx, Point point2) {
		canvas.drawLine(point1.x, point1.y, point1.x + dx, point1.y, paint);
		canvas.drawLine(point2.x, point2.y, point2.x - dx, point2.y, paint);

		Point curPoint = new Point();
		curPoint = getmidPoint(point2, point1);

		canvas.drawLine(curPoint.x - dx / 2, curPoint.y, curPoint.x + dx / 2,
				curPoint.y, paint);
	}

	public void drawright(Point point, Canvas canvas, float tan, int dm, int dx) {

		Point curPoint = new Point();
		curPoint.x = (int) ((float) dm / Math.sqrt(1 + tan * tan));
		curPoint.y = (int) (curPoint.x * tan);
		if (curPoint.x == 0) {

			canvas.drawLine(point.x, point.y, point.x, point.y - dm / 2, paint);
			canvas.drawLine(point.x, point.y, point.x, point.y + dm / 2, paint);
		}
		canvas.drawLine(point.x, point.y, point.x - curPoint.x, point.y
				- curPoint.y, paint);
		canvas.drawLine(point.x, point.y, point.x + curPoint.x, point.y
				+ curPoint.y, paint);
	}

	public float gettan(Point firstPoint, Point secondPoint) {
		// Division is in float, so equal x values give an infinite slope, or NaN when both points
		// coincide, rather than an exception.
		float tran = (float) (firstPoint.y - secondPoint.y)
				/ (firstPoint.x - secondPoint.x);
		return tran;
	}

	public Point getmidPoint(Point firstPoint, Point secondPoint) {
		Point curPoint = new Point();
		// Integer division truncates, for example (3+4)/2 gives 3.
		curPoint.x = (firstPoint.x + secondPoint.x) / 2;
		curPoint.y = (firstPoint.y + secondPoint.y) / 2;
		return curPoint;
	}
}
