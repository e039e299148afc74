/*
 * A serializable lon/lat rectangle with a descriptor string; pointIsIn tests containment and
 * toString prints the four bounds but not the descriptor.
 */
package prinonex

@SerialVersionUID(1L)
class BoundingBox(var _minLon: Double,
                  var _minLat: Double,
                  var _maxLon: Double,
                  var _maxLat: Double,
                  var _descriptor: String) extends Serializable {

  def minLon = _minLon

  def minLat = _minLat

  def maxLon = _maxLon

  def maxLat = _maxLat

  def descriptor = _descriptor

  /**
   * Bounds are inclusive, so a point on an edge counts; note lat comes before lon here, unlike the
   * constructor.
   */
  def pointIsIn(lat: Double, lon: Double): Boolean = {
    if (lat >= _minLat && lat <= _maxLat) {
      if (lon >= _minLon && lon <= _maxLon) {
        return true
      }
    }
    false
  }

  override def toString() = {
    s"[$minLon, $minLat, $maxLon, $maxLat]"
  }
}
