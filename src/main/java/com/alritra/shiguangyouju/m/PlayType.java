/*
 * Lists the two play modes, FORWORD and LOOP, a player can be set to.
 */
package com.alritra.shiguangyouju.m;

public enum PlayType {
  FORWORD,LOOP
}
