/*
 * Static helpers that turn values into text for request URLs. The join method joins values with a
 * delimiter, printing LocalDate, LocalTime and LocalDateTime in ISO form and escaping commas in
 * other values. The concatenateMapKeyValues method builds a query string from a map.
 */
package com.quavolix.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.stream.Collectors;

public class RavenUtils {

  /**
   * A null element throws NullPointerException at toString; for example, ("," , ["a,b", 3]) gives
   * "a%2Cb,3".
   */
  public static String join(CharSequence delimiter, Iterable<Object> elements) {
    Objects.requireNonNull(delimiter);
    Objects.requireNonNull(elements);
    StringJoiner joiner = new StringJoiner(delimiter);
    for (Object cs : elements) {
      if (cs instanceof LocalDate) {
        joiner.add(((LocalDate)cs).format(DateTimeFormatter.ISO_LOCAL_DATE));
      } else if (cs instanceof LocalTime) {
        joiner.add(((LocalTime)cs).format(DateTimeFormatter.ISO_LOCAL_TIME));
      } else if (cs instanceof LocalDateTime) {
        joiner.add(((LocalDateTime)cs).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME));
      } else {
        // Only commas are escaped, so a comma inside a value cannot be confused with a comma
        // delimiter; other characters pass through unchanged.
        joiner.add(cs.toString().replace(",","%2C"));
      }
    }
    return joiner.toString();
  }

  /**
   * Returns "" for a null or empty map; keys are appended unencoded, and a null value throws
   * NullPointerException.
   */
  public static String concatenateMapKeyValues(Map<String,Object> map)
  {
    try {
      String prefix="?";
      StringBuilder sb = new StringBuilder(4096);
      if ( map != null ) {
        // iterate over all the entries in the map
        for ( Map.Entry<String,Object> stringObjectEntry : map.entrySet() ) {
          sb.append(prefix);
          // append the map key
          sb.append(stringObjectEntry.getKey()).append('=');
            // List items are joined with plain commas and not URL-encoded, so {"ids":[1,2]} gives
            // "?ids=1,2", while {"q":"a b"} gives "?q=a+b".
            if ( stringObjectEntry.getValue() instanceof List) {
                sb.append(((List<?>)stringObjectEntry.getValue()).stream().map(String::valueOf).collect(Collectors.joining(",")));
            } else
                sb.append(URLEncoder.encode(stringObjectEntry.getValue().toString(),"UTF-8"));
            // The first entry gets "?" and every later one "&".
            prefix="&";
        }
      }
      return sb.toString();
    } catch (UnsupportedEncodingException e) {
      // UTF-8 is a charset every JVM must support, so this only converts the checked exception.
      throw new RuntimeException(e);
    }
  }

}
