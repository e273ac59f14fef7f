package com.lansalor;

/*
 * callback notified when a stream has been played
 */
public interface ServerStreamCallback
{
  public void addStreamPlayed(String streamID);
}
