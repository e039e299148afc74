/*
 * Tests the App pipeline end to end. Each test writes CSV text into a temporary input folder, runs
 * App.main with command-line arguments, then reads the gzipped CSV output back and compares the
 * header and the sorted rows. A shared root-logger appender records every log message, so tests
 * can also check what App logged. The last two tests call NetworkProcessor.isValidIPv4 and
 * BoundingBox.pointIsIn directly.
 */
package prinonex

import java.io.{File, FileInputStream}
import java.nio.file.Files
import java.util.zip.GZIPInputStream

import scala.collection.mutable.ArrayBuffer
import scala.io.Source

import org.apache.logging.log4j.{Level, LogManager}
import org.apache.logging.log4j.core.{LogEvent, LoggerContext}
import org.apache.logging.log4j.core.appender.AbstractAppender
import org.apache.logging.log4j.core.config.{Configurator, Property}
import org.apache.spark.sql.SparkSession
import org.junit.Assert._
import org.junit.Test
import org.rogach.scallop.exceptions.{Help, RequiredOptionNotFound}
import org.rogach.scallop.throwError

object AppTest {
  /**
   * The ten input columns; expected headers are built from it by removing device_js or by
   * appending the new columns.
   */
  val Header = "app_name,device_make,device_model,device_ifa,device_js,ext_timestamp,device_ip,device_geo_lat,device_geo_lon,device_language"

  /** Every message logged at the root; Spark sets up its log4j2 profile when it first logs, so the appender goes in after. */
  lazy val logged: ArrayBuffer[String] = {
    SparkSession.builder().getOrCreate().stop()
    val lines = ArrayBuffer[String]()
    // The filter and layout are null, and ignoreExceptions is true.
    val appender = new AbstractAppender("test", null, null, true, Property.EMPTY_ARRAY) {
      // Events can arrive from any logging thread, so each add holds the buffer's lock.
      override def append(event: LogEvent): Unit = lines.synchronized { lines += event.getMessage.getFormattedMessage }
    }
    appender.start()
    val ctx = LogManager.getContext(false).asInstanceOf[LoggerContext]
    // Null level and filter let every root event reach the appender; updateLoggers makes existing
    // loggers pick up the changed configuration.
    ctx.getConfiguration.getRootLogger.addAppender(appender, null, null)
    ctx.updateLoggers()
    lines
  }
}

class AppTest {
  import AppTest._

  /** Writes each CSV text as a file of one input folder, runs App.main on it and returns the output folder, header and rows. */
  def run(csvs: Seq[String], args: String*): (File, String, Seq[String]) = {
    // Forcing the lazy val installs the appender before App runs, so this run's messages are
    // captured.
    logged
    val dir = Files.createTempDirectory("prinonex").toFile
    val in = new File(dir, "in")
    in.mkdir()
    for ((csv, i) <- csvs.zipWithIndex) Files.write(new File(in, s"part$i.csv").toPath, csv.getBytes("UTF-8"))
    val out = new File(dir, "out")
    // App.processors is shared state on the App object; it is emptied before every main call here
    // and in argumentErrorsComeFromScallop.
    App.processors = Seq()
    App.main(Array("--input", in.getPath, "--output", out.getPath) ++ args)
    // Each part file carries its own header, so the first line is the header and every copy of it
    // is filtered out. Rows are sorted because part order is not fixed.
    val lines = out.listFiles.filter(_.getName.endsWith(".csv.gz")).toSeq.flatMap(f =>
      Source.fromInputStream(new GZIPInputStream(new FileInputStream(f)), "UTF-8").getLines.toList)
    (out, lines.head, lines.filter(_ != lines.head).sorted)
  }

  /**
   * The header comes first, rows are joined with newlines, and there is no trailing newline.
   */
  def csv(rows: String*) = (Header +: rows).mkString("\n")

  @Test def defaultRunAppliesNetworkDateTimeThenCleanup(): Unit = {
    val (out, header, rows) = run(Seq(csv(
      "MyApp,Apple,iPhone,AAA-1,1,2020-03-04 05:06:07 UTC,192.168.1.20,40.71,-74.01,en",
      ",Apple,iPhone,AAA-2,1,2020-03-04 05:06:07 UTC,1.2.3.4,48.86,2.35,fr")))
    assertTrue(new File(out, "_SUCCESS").exists)
    assertEquals("app_name,device_make,device_model,device_ifa,ext_timestamp,device_ip,device_geo_lat,device_geo_lon," +
      "device_language,device_ip_network,ext_year,ext_month,ext_day,ext_hour", header)
    assertEquals(Seq("myapp,apple,iphone,aaa-1,2020-03-04 05:06:07 utc,192.168.1.20,40.71,-74.01,en,192.168.1.0/24,2020,3,4,5"), rows)
  }

  @Test def collapseWritesOnePartFile(): Unit = {
    val row = "a,b,c,d,1,2020-03-04 05:06:07 UTC,1.2.3.4,1,1,en"
    // Two input files of one row each give one .csv.gz file holding both rows.
    val (out, _, rows) = run(Seq(csv(row), csv(row)), "--collapse")
    assertEquals(1, out.list.count(_.endsWith(".csv.gz")))
    assertEquals(2, rows.size)
    assertTrue(logged.contains(s"Collapsing output into a single CSV file in ${out.getPath}"))
  }

  @Test def cleanupDropsColumnsAndDisqualifiedRowsAndLowerCases(): Unit = {
    val (_, header, rows) = run(Seq(csv(
      "MyApp,Apple,iPhone,AAA-1,1,T,1.2.3.4,1,1,EN",
      ",Apple,iPhone,AAA-2,1,T,1.2.3.4,1,1,en",
      "MyApp,Unknown,iPhone,AAA-3,1,T,1.2.3.4,1,1,en",
      "MyApp,Apple,unknown,AAA-4,1,T,1.2.3.4,1,1,en",
      "MyApp,Apple,iPhone,00000000-0000-0000-0000-000000000000,1,T,1.2.3.4,1,1,en")), "--processors", "cleanup")
    assertEquals(Header.replace("device_js,", ""), header)
    // Only AAA-1 and AAA-4 survive. AAA-4 keeps the model "unknown", so the Unknown check here
    // drops on device_make but not on device_model.
    assertEquals(Seq("myapp,apple,iphone,aaa-1,t,1.2.3.4,1,1,en", "myapp,apple,unknown,aaa-4,t,1.2.3.4,1,1,en"), rows)
  }

  @Test def dateTimeSplitsTimestampAndKeepsUnparseableRows(): Unit = {
    val (_, header, rows) = run(Seq(csv(
      "a,b,c,d,1,2021-12-31 23:59:00 UTC,1.2.3.4,1,1,en",
      "e,b,c,d,1,not a time,1.2.3.4,1,1,en",
      "f,b,c,d,1,,1.2.3.4,1,1,en")), "--processors", "dateTime")
    assertEquals(Header + ",ext_year,ext_month,ext_day,ext_hour", header)
    // Text that does not parse and an empty timestamp keep the row and add four empty fields.
    assertEquals(Seq("a,b,c,d,1,2021-12-31 23:59:00 UTC,1.2.3.4,1,1,en,2021,12,31,23", "e,b,c,d,1,not a time,1.2.3.4,1,1,en,,,,",
      "f,b,c,d,1,,1.2.3.4,1,1,en,,,,"), rows)
  }

  @Test def networkAddsSlash24AndBlanksInvalidIps(): Unit = {
    val (_, header, rows) = run(Seq(csv(
      "a,b,c,d,1,T,10.20.30.40,1,1,en",
      "e,b,c,d,1,T,10.0.0.300,1,1,en")), "--processors", "network")
    assertEquals(Header + ",device_ip_network", header)
    assertEquals(Seq("a,b,c,d,1,T,10.20.30.40,1,1,en,10.20.30.0/24", "e,b,c,d,1,T,,1,1,en,"), rows)
  }

  @Test def latLonDropsUsEuAndUnparseablePoints(): Unit = {
    val (_, _, rows) = run(Seq(csv(
      "newyork,b,c,d,1,T,1.2.3.4,40.71,-74.01,en",
      "paris,b,c,d,1,T,1.2.3.4,48.86,2.35,en",
      "tokyo,b,c,d,1,T,1.2.3.4,35.68,139.69,en",
      "bad,b,c,d,1,T,1.2.3.4,abc,1,en",
      "empty,b,c,d,1,T,1.2.3.4,,139.69,en")), "--processors", "latLon")
    // New York and Paris fall in the loaded boxes, and "abc" and an empty latitude fail to parse,
    // so only Tokyo is kept.
    assertEquals(Seq("tokyo,b,c,d,1,T,1.2.3.4,35.68,139.69,en"), rows)
    assertTrue(logged.contains("file /usboxes.csv has 51 bounding boxes"))
    assertTrue(logged.contains("file /euboxes.csv has 27 bounding boxes"))
  }

  @Test def languageReplacesKnownCodesOnly(): Unit = {
    val (_, _, rows) = run(Seq(csv("a,b,c,d,1,T,1,1,1,en", "b,b,c,d,1,T,1,1,1,fr", "c,b,c,d,1,T,1,1,1,xx")), "--processors", "language")
    // The unknown code xx passes through unchanged.
    assertEquals(Seq("a,b,c,d,1,T,1,1,1,English", "b,b,c,d,1,T,1,1,1,French", "c,b,c,d,1,T,1,1,1,xx"), rows)
  }

  @Test def severalStepsEachRun(): Unit = {
    val (_, header, rows) = run(Seq(csv("a,b,c,d,1,T,1.2.3.4,1,1,de")), "--processors", "network", "language")
    assertEquals(Header + ",device_ip_network", header)
    // Language rewrites the last input column in place, while network appends its column after it.
    assertEquals(Seq("a,b,c,d,1,T,1.2.3.4,1,1,German,1.2.3.0/24"), rows)
  }

  /**
   * With throwError true, Scallop throws its exceptions instead of exiting, so they can be caught
   * here.
   */
  @Test def argumentErrorsComeFromScallop(): Unit = throwError.withValue(true) {
    App.processors = Seq()
    try { App.main(Array("--help")); fail("help not shown") } catch { case _: Help => }
    try { App.main(Array("--input", "in.csv")); fail("missing --output accepted") } catch {
      case e: RequiredOptionNotFound => assertEquals("output", e.name)
    }
  }

  @Test def debugLoggingCountsRows(): Unit = {
    // The count messages come out at DEBUG on "scala.App"; finally restores INFO even if the run
    // throws.
    Configurator.setLevel("scala.App", Level.DEBUG)
    try run(Seq(csv("a,b,c,d,1,T,1.2.3.4,1,1,en", ",b,c,d,1,T,1.2.3.4,1,1,en")), "--processors", "cleanup")
    finally Configurator.setLevel("scala.App", Level.INFO)
    // Two rows go in and one comes out, because cleanup drops the row with the empty app_name.
    assertTrue(logged.contains("Input dataset count - 2"))
    assertTrue(logged.exists(_.startsWith("Output dataset count - 1 - records saved")))
  }

  @Test def isValidIPv4RejectsEachMalformedShape(): Unit = {
    val network = new NetworkProcessor()
    assertTrue(network.isValidIPv4("0.0.0.255"))
    for (ip <- Seq("1.2.3", "1.2.3.-1", "1.2.3.256", "1.2.3.99999999999"))
      assertFalse(ip, network.isValidIPv4(ip))
  }

  @Test def pointIsInHasInclusiveBoundsAndRejectsNaN(): Unit = {
    // Per the asserts, pointIsIn's first argument must lie in 20..30 and its second in -10..10,
    // both ends included. NaN fails every comparison, so it is outside.
    val box = new BoundingBox(-10, 20, 10, 30, "box")
    assertTrue(box.pointIsIn(20, -10))
    assertTrue(box.pointIsIn(30, 10))
    assertFalse(box.pointIsIn(19.99, 0))
    assertFalse(box.pointIsIn(25, 10.01))
    assertFalse(box.pointIsIn(Double.NaN, 0))
  }
}
