/*
 * Splits each line at its first '=' into key and value, with later keys overwriting earlier ones.
 * Lines without '=' are skipped.
 */
package com.zendeno.integrations.serialization

internal class ReleaseLineHandler(private val properties: HashMap<String, String>) : (String) -> Unit
{
  override fun invoke(line: String)
  {
    parseLine(line)
  }
  
  fun parseLine(line: String)
  {
    val i = line.indexOf("=")
    if (i > -1)
    {
      val key = line.substring(0, i)
      val value = line.substring(i + 1)
      properties[key] = value
    }
  }
}
