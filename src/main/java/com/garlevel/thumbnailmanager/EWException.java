/*
 * Checked exception that carries only a message string.
 */
package com.garlevel.thumbnailmanager;

@SuppressWarnings("serial")
public class EWException extends Exception
{
  public EWException(String strMsg)
  {
      super(strMsg);
  }
}
