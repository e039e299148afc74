package prinonex

import org.apache.spark.sql.{DataFrame, SparkSession}
import org.rogach.scallop._

object App extends CsvProcessStep {

  /**
   * The logger is named after scala.App, not prinonex.App.
   */
  override val logger: com.typesafe.scalalogging.Logger =
    com.typesafe.scalalogging.Logger(classOf[scala.App])

  class Conf(arguments: Seq[String]) extends ScallopConf(arguments) {
    val input = opt[String](
      descr = "Path to input directory/file",
      required = true)
    val output = opt[String](
      descr = "Path to output folder - must not exist",
      required = true)
    val processors = opt[List[String]](
      descr = "Preprocessors to execute",
      default = Some(defaultProcessors))
    val collapse = toggle(
      descrYes = "Write a single output file instead of the default spark behavior when writing files",
      default = Some(false))
      // verify() must follow every option declaration; Scallop parses the arguments here.
      verify()
  }

  val processorMap = Map(
    "cleanup" -> new CleanupProcessor(),
    "dateTime" -> new DateTimeSplitter(),
    "latLon" -> new LatLonProcessor(),
    "network" -> new NetworkProcessor(),
    "language" -> new LanguageProcessor()
  )
  val defaultProcessors = List[String]("cleanup", "dateTime", "network")
  /**
   * main fills this and processDataset reads it; calling main again adds to the earlier steps.
   */
  var processors = Seq[CsvProcessStep]()

  // Entry into the application
  def main(args: Array[String]) = {
    val conf = new Conf(args)
    val processorStrs = conf.processors()
    for (processorStr <- processorStrs ) {
      // Each name is prepended, so steps run in reverse of the given order. For example, "cleanup
      // dateTime network" runs network, then dateTime, then cleanup. An unknown name throws
      // NoSuchElementException, and a repeated name runs twice.
      processors = processorMap(processorStr) +: processors
    }
    val options = new AppOptions(conf.input(), conf.output(), conf.collapse())
    loadAndProcessCsv(options)
  }

  /**
    * Defines a method to process the loaded data frame
    *
    * @param spark The spark session
    * @param df    The loaded data frame
    * @return The processed data frame
    */
  override def processDataset(spark: SparkSession, df: DataFrame): DataFrame = {
    var transformed = df
    // With no processors, the loaded frame is returned unchanged.
    for (processor <- processors ) {
      transformed = processor.processDataset(spark, transformed)
    }
    transformed
  }
}
