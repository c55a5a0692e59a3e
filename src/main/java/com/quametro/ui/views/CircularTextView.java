/*
 * Paints a filled circle inside a coloured ring behind the text, using the colours and stroke
 * width given to the setters. Colour fields left at 0 draw as transparent.
 */
package com.quametro.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import androidx.appcompat.widget.AppCompatTextView;

public class CircularTextView extends AppCompatTextView {
	
	public int solidColor;
	public float strokeWidth;
	public int strokeColor;
	
	public CircularTextView(Context context) {
		super(context);
	}
	
	@Override
	public void draw(Canvas canvas) {
		Paint solidPaint = new Paint();
		solidPaint.setColor(solidColor);
		solidPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		
		Paint strokePaint = new Paint();
		strokePaint.setColor(strokeColor);
		strokePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		
		int height = this.getHeight();
		int width = this.getWidth();
		
		// The circle spans the larger side: a 40x30 view gets diameter 40 and radius 20, centred
		// at (20, 20).
		int diameter = Math.max(height, width);
		int radius = diameter / 2;
		
		this.setHeight(diameter);
		this.setWidth(diameter);
		
		canvas.drawCircle(diameter / 2f, diameter / 2f, radius, strokePaint);
		// The solid circle sits strokeWidth inside the stroke circle, leaving a ring of that
		// width. Both circles are painted before super.draw, so the text lands on top.
		canvas.drawCircle(diameter / 2f, diameter / 2f, radius -strokeWidth, solidPaint);
		
		super.draw(canvas);
	}
	
	public void setSolidColor(String color) {
		solidColor = Color.parseColor(color);
	}
	
	public void setStrokeWidth(int dp) {
		float scale = getContext().getResources().getDisplayMetrics().density;
		// Converts dp to pixels: 2 dp on a density-3 screen gives 6 px.
		strokeWidth = dp * scale;
	}
	
	public void setStrokeColor(String color) {
		strokeColor = Color.parseColor(color);
	}
	
}
