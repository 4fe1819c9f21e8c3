package casa.util.geom;

/**
 * Cartesian coordinates, written "x,y".
 */
public class CoordCar {

	public double x;
	public double y;

	public CoordCar(double x, double y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Parses "x,y".
	 *
	 * @param str The text.
	 * @return the coordinates.
	 * @throws NumberFormatException if the text is not two numbers separated by a comma.
	 */
	public static CoordCar fromString(String str) {
		final String[] values = str.split(",");
		if (values.length != 2)
			throw new NumberFormatException("x,y expected: " + str);
		return new CoordCar(Double.parseDouble(values[0].trim()), Double.parseDouble(values[1].trim()));
	}
}
