package prinonex

import org.apache.spark.sql.SparkSession
import com.typesafe.scalalogging.Logger

/**
 * Provides a mechanism for processing CSV files as specified by command line options.
 */
abstract class CsvProcessStep extends ProcessStep {

	val logger = Logger(classOf[CsvProcessStep])

	/**
	 * Loads the input CSV file, calls process, then writes the results to a new CSV file.
	 */
	def loadAndProcessCsv(options: AppOptions) {
		val spark = SparkSession
			.builder()
			.appName("Preprocessing Job")
			.getOrCreate()

		val df = spark.read
			.format("csv")
			.option("header", "true")
			.load(options.inputDir)

		var transformed = processDataset(spark, df)

		if (options.collapse) {
			logger.info(s"Collapsing output into a single CSV file in ${options.outputDir}")
			// A single partition makes Spark write one part file instead of one per partition, at
			// the cost of funnelling all rows through one task.
			transformed = transformed.coalesce(1)
		}

		// Spark's default save mode fails if outputDir already exists.
		transformed.write.option("header", "true").option("compression", "gzip").csv(options.outputDir)

		// the counts are only computed when debug logging is on
		if (logger.underlying.isDebugEnabled) {
			logger.debug(s"Input dataset count - ${df.count}")
			logger.debug(s"Output dataset count - ${transformed.count} - records saved to new output folder: ${options.outputDir}")
		}

		// Stopped only after the debug counts, which still need the session.
		spark.stop
	}
}
