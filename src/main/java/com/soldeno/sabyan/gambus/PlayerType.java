/*
 * A single-value enum naming the only play mode, streaming.
 */
package com.soldeno.sabyan.gambus;

/** How tracks are played; the app only streams them through AudioService. */
public enum PlayerType
{
    STREAM
}
