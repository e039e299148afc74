package prinonex

import java.text.SimpleDateFormat
import java.text.ParseException
import java.util.Calendar

import org.apache.spark.sql.Dataset
import org.apache.spark.sql.Row
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.types.IntegerType
import org.apache.spark.sql.types.StructType

/**
 * This ProcessStep takes the ext_timestamp column from an input dataset and adds additional
 * columns for the date and hour of the timestamp.
 */
class DateTimeSplitter extends CsvProcessStep {

	/**
	 * The method is called by CsvProcessStep after reading the input CSV files and should return
	 * the dataset to be written out to CSV.
	 */
	override def processDataset(spark: SparkSession, df: Dataset[Row]): Dataset[Row] = {
		val dateTimeCol = df.schema.fieldIndex("ext_timestamp")

		val rdd = df.rdd.map(row => {
			val dateStr = row.getString(dateTimeCol)
			val dateFormat = "yyyy-MM-dd HH:mm:ss zzz"
			// A new formatter per row, because SimpleDateFormat is not thread-safe.
			val format = new SimpleDateFormat(dateFormat)
			try {
				val rowDate = format.parse(dateStr)
				val cal = Calendar.getInstance
				cal.setTime(rowDate)
				// Calendar months are zero-based, hence the +1. Fields are read in the JVM's
				// default time zone, so the hour can differ from the one written in the text.
				Row.fromSeq(row.toSeq :+ cal.get(Calendar.YEAR) :+ (cal.get(Calendar.MONTH) + 1) :+ cal.get(Calendar.DATE) :+ cal.get(Calendar.HOUR_OF_DAY))
			} catch {
				case _: ParseException | _: NullPointerException =>
					// Unparseable or empty (null) timestamps keep the row, padded with four nulls so
					// its width matches the new schema.
					Row.fromSeq(row.toSeq :+ null :+ null :+ null :+ null) // year, month, day, hour
			}
		})

		// These columns must stay in the same order as the values appended above.
		val newSchema = new StructType(df.schema.fields)
			.add("ext_year", IntegerType)
			.add("ext_month", IntegerType)
			.add("ext_day", IntegerType)
			.add("ext_hour", IntegerType)

		spark.createDataFrame(rdd, newSchema)
	}
}
