package casa.util.geom;

/**
 * The rectangle between two corners, in Cartesian coordinates, written "x1,y1,x2,y2".
 */
public class AreaCar {

	public CoordCar corner1;
	public CoordCar corner2;

	public AreaCar(CoordCar corner1, CoordCar corner2) {
		this.corner1 = corner1;
		this.corner2 = corner2;
	}

	/**
	 * Parses "x1,y1,x2,y2".
	 *
	 * @param str The text.
	 * @return the area.
	 * @throws NumberFormatException if the text is not four numbers separated by commas.
	 */
	public static AreaCar fromString(String str) {
		final String[] values = str.split(",");
		if (values.length != 4)
			throw new NumberFormatException("x1,y1,x2,y2 expected: " + str);
		return new AreaCar(CoordCar.fromString(values[0] + "," + values[1]),
				CoordCar.fromString(values[2] + "," + values[3]));
	}
}
