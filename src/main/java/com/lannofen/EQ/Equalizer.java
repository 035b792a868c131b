/*
 * Declares an empty class with no fields or methods.
 */
package com.lannofen.EQ;

public class Equalizer {
}
