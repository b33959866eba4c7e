/*
 * Stand-in for the cat.lib utility library (no registry serves it): only the members this app
 * calls, written from their callers.
 */
package cat.lib.geometry;

public class Point {

	private double x;
	private double y;

	public Point(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public void setX(double x) {
		this.x = x;
	}

	public void setY(double y) {
		this.y = y;
	}

	/** Same point once both coordinates are truncated to int. */
	public boolean intEqual(Point other) {
		return (int) x == (int) other.x && (int) y == (int) other.y;
	}

	public double distance(Point other) {
		return Math.hypot(x - other.x, y - other.y);
	}

	/** The midpoint between this point and other. */
	public Point getEquidistantPoint(Point other) {
		return new Point((x + other.x) / 2, (y + other.y) / 2);
	}
}
