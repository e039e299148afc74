/*
 * Cleans a DataFrame in three passes: drops the dropCols columns, removes rows whose
 * possibleZeroCols values are null, blank, "Unknown" or one fixed id literal, then lower-cases
 * every remaining column.
 */
package prinonex

import org.apache.spark.sql.{Column, DataFrame, SparkSession}
import org.apache.spark.sql.functions._

class CleanupProcessor extends CsvProcessStep {

  val dropCols = Array[String]("device_geo_type_changed",
    "device_js",
    "device_ext_idfa",
    "device_geo_metro",
    "device_didsha1",
    "device_dpidmd5",
    "device_dpidsha1",
    "app_content_language"
  )

  val possibleZeroCols = Array[String](
    "app_name",
    "device_make",
    "device_model",
    "device_ifa"
  )

  /**
   * Keeps the original column order and ignores target names that df does not have.
   */
  def drop_cols_from_df(df: DataFrame, target_cols: Array[String]) = {
    df.select(
      df.columns.filter(colName => !target_cols.contains(colName)).map(colName => new Column(colName)): _*
    )
  }

  override def processDataset(spark: SparkSession, df: DataFrame): DataFrame = {
    var preprocessed = drop_cols_from_df(df, dropCols)
    // Removes rows with disqualifying values.
    for (col <- possibleZeroCols) {
      // fieldIndex throws if the column is absent, so these names must exist in the input and stay
      // out of dropCols.
      val idx = preprocessed.schema.fieldIndex(col)
      preprocessed = preprocessed
        .filter(row => row.get(idx) != null && !row.get(idx).toString.trim.isEmpty)
        .filter(preprocessed(col) =!= "Unknown")
        .filter(preprocessed(col) =!= "00000000-0000-0000-0000-000000000000")
    }
    // Make all columns lower cased
    for (col <- preprocessed.columns) {
      // Replaces each column under its own name, so the output schema keeps the same column names.
      preprocessed = preprocessed.withColumn(col, lower(preprocessed(col)))
    }
    preprocessed
  }
}
