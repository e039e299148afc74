package prinonex

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.Dataset
import org.apache.spark.sql.Row

/**
 * ProcessSteps can be chained to together to perform multiple processing steps on a Dataset.
 */
trait ProcessStep {

	/**
	 * Performs a processing step on the given dataset and returs a new dataset for the next step.
	 *
	 * @param spark The current SparkSession, can be used to access the SparkContext or create new
	 * Datasets.
	 * @param df The Dataset to be processed.
	 */
	def processDataset(spark: SparkSession, df: Dataset[Row]): Dataset[Row]
}
