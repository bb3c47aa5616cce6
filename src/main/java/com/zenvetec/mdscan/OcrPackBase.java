/*
 * Declares an empty abstract class with no members or behaviour.
 */
package com.zenvetec.mdscan;

public abstract class OcrPackBase {
}
