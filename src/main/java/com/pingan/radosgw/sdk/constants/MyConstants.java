/*
 * Declares an empty public class with no members.
 */
package com.pingan.radosgw.sdk.constants;

public class MyConstants {
}
