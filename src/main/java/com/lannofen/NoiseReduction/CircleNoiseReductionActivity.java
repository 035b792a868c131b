/*
 * Declares an empty class with no fields or methods.
 */
package com.lannofen.NoiseReduction;

public class CircleNoiseReductionActivity {
}
