/*
 * Rewrites the device_language column, swapping each value found in a JSON code table read from
 * the classpath for its mapped value and leaving any other value unchanged.
 */
package prinonex

import org.apache.spark.sql.{DataFrame, SparkSession}


class LanguageProcessor extends CsvProcessStep {

  class LangCode extends Serializable {
    def get_codes() = {
      import com.fasterxml.jackson.databind.ObjectMapper
      import com.fasterxml.jackson.module.scala.DefaultScalaModule
      val lang_source = "/lang_codes.json"
      val jsonStr = scala.io.Source.fromInputStream(getClass.getResourceAsStream(lang_source)).mkString
      val mapper = new ObjectMapper().registerModule(DefaultScalaModule)
      mapper.readValue(jsonStr, classOf[Map[String, String]])
    }
  }

  override def processDataset(spark: SparkSession, df: DataFrame): DataFrame = {
    import org.apache.spark.sql.functions._
    import spark.implicits._
    // Loaded once per call on the driver; the UDF closure captures this map and ships it to the
    // executors.
    val lang_map = (new LangCode).get_codes()

    // Codes found in the lookup table are replaced, anything else is kept as it is
    val getLang = udf((x: String) => {
      if (lang_map.contains(x)) lang_map(x) else x
    })
    // Reusing the existing name replaces the column rather than adding a new one.
    df.withColumn("device_language", getLang($"device_language"))
  }
}
