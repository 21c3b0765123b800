/*
 * Checks the RavenUtils formatting helpers and RavenProcessorUtils.getComputerName.
 */
package com.quavolix.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.quavolix.processing.RavenProcessorUtils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RavenUtilsTest {

  @Test
  void joinWritesIsoDatesAndEscapesCommas() {
    // Dates and times are written in ISO form, and a comma inside a value becomes %2C, so "a,b"
    // cannot be taken for two values.
    assertEquals("2024-01-05,09:30:00,2024-01-05T09:30:00,a%2Cb,5", RavenUtils.join(",", List.of(
        LocalDate.of(2024, 1, 5), LocalTime.of(9, 30, 0), LocalDateTime.of(2024, 1, 5, 9, 30, 0), "a,b", 5)));
  }

  @Test
  void concatenateMapKeyValuesBuildsQueryString() {
    // A null map gives "" rather than a lone "?".
    assertEquals("", RavenUtils.concatenateMapKeyValues(null));
    // A LinkedHashMap keeps insertion order, so the expected string can fix the parameter order.
    // Spaces become "+", and list items are joined with commas.
    Map<String, Object> map = new LinkedHashMap<>();
    map.put("a", 1);
    map.put("b", "x y");
    map.put("c", List.of("p", "q"));
    map.put("d", List.of(1, LocalDate.of(2024, 1, 5)));
    assertEquals("?a=1&b=x+y&c=p,q&d=1,2024-01-05", RavenUtils.concatenateMapKeyValues(map));
  }

  @Test
  void computerNameIsAnAddressOfThisHost() throws Exception {
    String name = RavenProcessorUtils.getComputerName();
    // NetworkInterface.getByInetAddress returns null when no local interface has the address, so
    // this proves the name resolves to this host; the name is the failure message.
    assertNotNull(NetworkInterface.getByInetAddress(InetAddress.getByName(name)), name);
  }
}
