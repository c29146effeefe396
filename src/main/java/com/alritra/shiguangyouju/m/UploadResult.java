/*
 * Mutable holder pairing a numeric response code with a response string, both as public fields.
 */
package com.alritra.shiguangyouju.m;

public class UploadResult   {
	  public int respcode;
	  public String respstr;
}
