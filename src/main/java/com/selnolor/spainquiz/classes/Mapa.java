/*
 * Holds the view state of the zoomable map and converts between screen pixels and bitmap
 * coordinates. centerX and centerY mark the view centre, and zoomWidth and zoomHeight give the
 * visible area, both in bitmap units scaled by densitat. screenWidth and screenHeight give the
 * size of the view. Every field is public and must be set before any conversion, because the -1
 * and 0 defaults make the divisions meaningless.
 */
package com.selnolor.spainquiz.classes;

import cat.lib.geometry.Point;

public class Mapa {
	
	public int screenWidth = -1;
	public int screenHeight = -1;
	
	public int zoomWidth = 0;
	public int zoomHeight = 0;
	
	public int centerX = 0;
	public int centerY = 0;
	
	public double proporcio = 0;
	public float densitat = 0;
	
	public int tempCenterX = 0;  
	public int tempCenterY = 0;
	
	public boolean working = false;
	
	
	/**
	 * working is not copied, so a clone always starts with working false.
	 */
	@Override public Mapa clone() {
		Mapa cloneMapa = new Mapa();
		
		cloneMapa.screenWidth = screenWidth;
		cloneMapa.screenHeight = screenHeight;
		cloneMapa.zoomWidth = zoomWidth;
		cloneMapa.zoomHeight = zoomHeight;
		cloneMapa.centerX = centerX;
		cloneMapa.centerY = centerY;
		cloneMapa.proporcio = proporcio;
		cloneMapa.densitat = densitat;
		
		cloneMapa.tempCenterX = tempCenterX;  
		cloneMapa.tempCenterY = tempCenterY;
		
		return cloneMapa;
	}
	
	
	//Transformar coordenades de screen a coordenades de Bitmap
	public Point screenToBitmap(double screenX, double screenY) {
		// The left edge of the visible area is centerX minus half the zoom width, and screenX adds
		// its share of the zoom width. Dividing by densitat removes the density scaling. With
		// screenWidth 1000, zoomWidth 500, centerX 400 and densitat 2, screenX 500 maps to
		// (400-250+250)/2 = 200. zoomWidth/2 is integer division.
		double x = (centerX - zoomWidth/2 + zoomWidth * screenX / screenWidth)/densitat;
		double y = (centerY - zoomHeight/2 + zoomHeight * screenY / screenHeight)/densitat;
		return new Point(x, y);
	}
	
	/**
	 * Same formula as screenToBitmap, with each coordinate truncated to int.
	 */
	public Point screenToIntBitmap(double screenX, double screenY) {
		double x = (centerX - zoomWidth/2 + zoomWidth * screenX / screenWidth)/densitat;
		double y = (centerY - zoomHeight/2 + zoomHeight * screenY / screenHeight)/densitat;
		return new Point((int) x, (int) y);
	}
	
	public double screenToBitmap(double dist) {
		return dist * zoomWidth / screenWidth / densitat;
	}
	
	public Point bitmapToScreen(double posX, double posY) {
		// Inverse of screenToBitmap: bitmap x 200 with densitat 2 sits at scaled 400, which equals
		// centerX in the example above, so it lands at the screen centre, 1000/2 = 500.
		double x = screenWidth/2 - (centerX - posX*densitat)*screenWidth/zoomWidth;
		double y = screenHeight/2 - (centerY - posY*densitat)*screenHeight/zoomHeight;
		return new Point(x, y);
	}
	
	public Point bitmapToScreen(Point pos) {
		return bitmapToScreen(pos.getX(), pos.getY());
	}
	
	public double bitmapToScreen(double dist) {
		// The cast truncates the length to whole pixels even though the method returns a double.
		return (int) (dist * densitat * screenWidth / zoomWidth);
	}
}
