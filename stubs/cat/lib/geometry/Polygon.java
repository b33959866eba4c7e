/*
 * Stand-in for the cat.lib utility library (no registry serves it): only the members this app
 * calls, written from their callers.
 */
package cat.lib.geometry;

public class Polygon {

	private Point[] points;

	public Polygon(Point[] points) {
		this.points = points;
	}

	public Point[] getPoints() {
		return points;
	}

	public void setPoints(Point[] points) {
		this.points = points;
	}

	/** The closed ring of sides, from each point to the next and from the last to the first; null under two points. */
	public Line[] getLines() {
		if (points == null || points.length < 2) return null;
		Line[] lines = new Line[points.length];
		for (int i = 0; i < points.length; i++) lines[i] = new Line(points[i], points[(i + 1) % points.length]);
		return lines;
	}

	/** Even-odd ray casting; a polygon of fewer than three points holds nothing. */
	public boolean pointInPolygon(Point p) {
		boolean inside = false;
		if (points != null && points.length >= 3) {
			for (int i = 0, j = points.length - 1; i < points.length; j = i++) {
				Point a = points[i], b = points[j];
				if ((a.getY() > p.getY()) != (b.getY() > p.getY())
						&& p.getX() < (b.getX() - a.getX()) * (p.getY() - a.getY()) / (b.getY() - a.getY()) + a.getX()) {
					inside = !inside;
				}
			}
		}
		return inside;
	}

	public void dispose() {
		points = null;
	}
}
