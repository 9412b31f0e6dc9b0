package com.ibm.jsse2;

/**
 * Marks an SSL record.
 */
interface SSLRecord {
}
