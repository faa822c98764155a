/*
 * Declares StatusListener, an empty interface that asks nothing of its implementers.
 */
package com.Torlarel;

public interface StatusListener
{
}
