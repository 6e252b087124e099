/*
 * One constant only; the enum carries no fields or methods.
 */
package com.ixlevan.lisbonradios;

/**
 * How the player takes its tracks; the stations only stream.
 */
public enum PlayerType {
    STREAM
}
