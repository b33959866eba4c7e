/*
 * Stand-in for the cat.lib utility library (no registry serves it): only the members this app
 * calls, written from their callers.
 */
package cat.lib.geometry;

public class Line {

	private final Point start;
	private final Point end;

	public Line(Point start, Point end) {
		this.start = start;
		this.end = end;
	}

	public double getX1() {
		return start.getX();
	}

	public double getY1() {
		return start.getY();
	}

	public double getX2() {
		return end.getX();
	}

	public double getY2() {
		return end.getY();
	}
}
