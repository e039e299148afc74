/*
 * Adds a /24 network column derived from the device IP column and clears IP values that fail IPv4
 * validation. Each row is checked with isValidIPv4 and converted with toSlash24Network, and one
 * string column is appended to the schema. Null IPs stay null and get a null network.
 */
package prinonex

import org.apache.spark.sql.Dataset
import org.apache.spark.sql.Row
import org.apache.spark.sql.SparkSession
import com.typesafe.scalalogging.Logger
import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.types.StringType

@SerialVersionUID(1L)
class NetworkProcessor extends CsvProcessStep with Serializable {

	override val logger = Logger(classOf[NetworkProcessor])

	val IpColumn = "device_ip"
	val NetworkColumn = "device_ip_network"

	override def processDataset(spark: SparkSession, df: Dataset[Row]): Dataset[Row] = {
		val ipColIdx = df.schema.fieldIndex(IpColumn)

		val rdd = df.rdd.map(row => {
			var network: String = null
			var rowVals = row.toSeq
			if (!row.isNullAt(ipColIdx)) {
				val ip = row.getString(ipColIdx)
				if (isValidIPv4(ip)) {
					network = toSlash24Network(ip)
				} else {
					// An invalid IP is replaced with null, and its network also stays null.
					rowVals = rowVals.updated(ipColIdx, null)
				}
			}
			Row.fromSeq(rowVals :+ network)
		})

		val newSchema = new StructType(df.schema.fields)
			.add(NetworkColumn, StringType)

		spark.createDataFrame(rdd, newSchema)
	}

	def isValidIPv4(ipv4: String): Boolean = {
		// The -1 limit keeps trailing empty parts, so "1.2.3.4." is not taken for four octets.
		val splitIp = ipv4.split("\\.", -1)
		var valid = true
		if (splitIp.length == 4) {
			try {
				var i = 0
				while (valid && i < 4) {
					if (splitIp(i).matches("\\d+")) {
						val octet = splitIp(i).toInt
						if (octet < 0 || octet > 255) {
							logger.debug(s"Found invalid octet value in IP address ${ipv4}")
							valid = false
						}
					} else {
						logger.debug(s"Found octet with non-digit in IP address ${ipv4}")
						valid = false
					}
					i += 1
				}
			} catch {
				// Digit-only octets too long for an Int, such as "99999999999", reach here through
				// toInt.
				case nfe: NumberFormatException =>
					logger.debug(s"Invalid IP address, octet isn't a number: ${ipv4}")
					valid = false
			}
		} else {
			valid = false
		}
		valid
	}

	def toSlash24Network(ipv4: String): String = {
		val splitIp = ipv4.split("\\.")
		s"${splitIp(0)}.${splitIp(1)}.${splitIp(2)}.0/24"
	}
}
