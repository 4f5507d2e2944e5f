package com.garsarex.app;

/**
 * Holds the position of another user.
 * Displayed on the map as marker
 */
public class UsersPositions
{
  /**
   * All three values are taken as sent in the server response.
   */
  public String NickName;
  public double Latitude;
  public double Longitude;
}
