/*
 * Carries input path, output path and collapse flag; collapse defaults to false.
 */
package prinonex

class AppOptions(_inputDir: String, _outputDir: String, _collapse: Boolean = false) {
  val inputDir = _inputDir
  val outputDir = _outputDir
  val collapse = _collapse
}
