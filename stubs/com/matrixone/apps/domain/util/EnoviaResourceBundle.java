/*
 * Stand-in for the host kernel's resource bundle lookup, which cannot be had here: reads the
 * bundle's properties file from the class path through java.util.ResourceBundle.
 */
package com.matrixone.apps.domain.util;

import java.util.Locale;
import java.util.ResourceBundle;

import matrix.db.Context;

public class EnoviaResourceBundle {
  public static String getProperty(Context context, String bundle, Locale locale, String key) {
    return ResourceBundle.getBundle(bundle, locale).getString(key);
  }
}
