/*
 * Exposes one string constant naming a custom Android permission.
 */
package com.solvito.wantiku;

public final class Manifest {
  public static final class permission {
    /**
     * Prefixed with the application ID, not this class's package.
     */
    public static final String JPUSH_MESSAGE="com.solvito.shehuiGZ.permission.JPUSH_MESSAGE";
  }
}
