/*
 * Stand-in for the outside hex dump encoder that the debug trace uses:
 * the JDK's sun.security.util.HexDumpEncoder does the work.
 */
package com.ibm.misc;

public class HexDumpEncoder extends sun.security.util.HexDumpEncoder {
}
