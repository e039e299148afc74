package prinonex

import org.apache.spark.sql.Dataset
import org.apache.spark.sql.Row
import org.apache.spark.sql.SparkSession
import com.typesafe.scalalogging.Logger
import scala.io.Source

/**
 * Filters out rows whose location lies inside one of the bounding boxes.
 */
class LatLonProcessor extends CsvProcessStep {

	override val logger = Logger(classOf[LatLonProcessor])

	override def processDataset(spark: SparkSession, df: Dataset[Row]): Dataset[Row] = {
		val boxes = getBoundingBoxes
		val latIdx = df.schema.fieldIndex("device_geo_lat")
		val lonIdx = df.schema.fieldIndex("device_geo_lon")

		// A row is kept only when its point lies outside every box.
		df.filter(row => {
			var found = false
			try {
				val lat = row.getString(latIdx).toDouble
				val lon = row.getString(lonIdx).toDouble
				val boxesIter = boxes.iterator
				// Stops at the first box containing the point.
				while (!found && boxesIter.hasNext) {
					found = boxesIter.next.pointIsIn(lat, lon)
				}
			} catch {
				// Unparseable or empty (null) coordinates count as being inside a box, so such rows are dropped.
				case _: NumberFormatException | _: NullPointerException => found = true // poorly formed lat/lon values are filtered
			}
			!found
		})
	}

	/**
	 * Boxes are read once on the driver, and the array is captured by the filter closure.
	 */
	def getBoundingBoxes(): Array[BoundingBox] = {
		var boxes = Array[BoundingBox]()
		boxes ++= getBoundingBoxesForFile("/usboxes.csv")
		boxes ++= getBoundingBoxesForFile("/euboxes.csv")
		boxes
	}

	private[this] def getBoundingBoxesForFile = {
		true
	}

	def getBoundingBoxesForFile(file: String): Array[BoundingBox] = {
		val csv = Source.fromInputStream(getClass.getResourceAsStream(file))
		var boxes = Array[BoundingBox]()
		// The first line is a header.
		for (line <- csv.getLines.drop(1)) {
			val row = line.split(',')
				.map(_.trim)
			// Column 0 holds the name and columns 1–4 the four coordinates, passed in file order.
			boxes :+= new BoundingBox(row(1).toDouble, row(2).toDouble, row(3).toDouble, row(4).toDouble, row(0))
		}
		logger.info(s"file $file has ${boxes.length} bounding boxes")
		boxes
	}
}
