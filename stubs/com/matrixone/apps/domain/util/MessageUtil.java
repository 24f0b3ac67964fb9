/*
 * Stand-in for the host kernel's MessageUtil, which cannot be had here: a bundle text in which
 * each $<select> is replaced by the object's value for that select.
 */
package com.matrixone.apps.domain.util;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.db.Context;
import matrix.util.MatrixException;

public class MessageUtil {
  private static final Pattern SELECT = Pattern.compile("\\$<(.+?)>");

  public static String getMessage(Context context, String objectId, String key, String[] keys, String[] values, Locale locale, String bundle) throws MatrixException {
    Matcher matcher = SELECT.matcher(EnoviaResourceBundle.getProperty(context, bundle, locale, key));
    StringBuilder message = new StringBuilder();
    while (matcher.find()) {
      matcher.appendReplacement(message, Matcher.quoteReplacement(context.select(objectId, matcher.group(1))));
    }
    matcher.appendTail(message);
    return message.toString();
  }
}
