/*
 * Shared helpers for the Raven processors: converting a raw map into typed values per variable
 * definition, setting HTTP headers on an outgoing message, and building a record of a rejected
 * request. Date, time and date-time text is parsed by trying a short list of fixed patterns in
 * order, each paired with a parser function. A single Jackson mapper, configured once in the
 * static block, serialises rejected bodies.
 */
package com.quavolix.processing;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import io.swagger.client.model.Variable;

import java.math.BigDecimal;
import java.net.UnknownHostException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiFunction;

import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.component.file.GenericFile;
import org.apache.commons.jcs.utils.net.HostNameUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RavenProcessorUtils {

	private static final Logger log = LoggerFactory.getLogger(RavenProcessorUtils.class);
	/**
	 * Configured in the static block below to skip null fields and to handle java.time values,
	 * which bodies can contain after conversion.
	 */
	private static ObjectMapper om = new ObjectMapper();

	/**
	 * Patterns are tried in list order, and the first one that parses wins.
	 */
	private static final List<String> DEFAULT_TIME_FORMATS = Arrays.asList("HH:mm:ss", "HHmmss");
	private static final List<String> DEFAULT_DATE_FORMATS = Arrays.asList("yyyy-MM-dd", "yyyyMMdd");
	private static final List<String> DEFAULT_DATETIME_FORMATS = Arrays.asList("yyyy-MM-dd HH:mm:ss", "yyyyMMddHHmmss");

	/**
	 * Each parser plugs into formatDateWithDefaultFormats, so the same retry loop serves all three
	 * temporal types.
	 */
	private static BiFunction<CharSequence, DateTimeFormatter, Object> timeParser = (text, dataFormatter) -> LocalTime
			.parse(text, dataFormatter);
	private static BiFunction<CharSequence, DateTimeFormatter, Object> dateParser = (text, dataFormatter) -> LocalDate
			.parse(text, dataFormatter);
	private static BiFunction<CharSequence, DateTimeFormatter, Object> dateTimeParser = (text,
			dataFormatter) -> LocalDateTime.parse(text, dataFormatter);

	static {
		om.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		om.registerModule(new JavaTimeModule());
	}

	
	/**
	 * Iterate over all the variables and build a object map 
	 */
	public static HashMap<String, Object> fieldProcessing(Exchange exchange, Map map,
			List<Variable> allVariables) {
		HashMap<String, Object> outBody;
		Object value;
		outBody = new HashMap<String, Object>();
		// Fields are keyed by short name in both input and output. Variables whose input value is
		// null or absent are left out of the result rather than stored as null.
		for (Variable fieldDetail : allVariables) {
			value = map.get(fieldDetail.getShortName());
			String itemValue = null;
			if (value != null) {
				Object parsedValue = value;
				itemValue = value.toString();
				// A variable without a type keeps the raw input object unchanged, and type
				// matching ignores case.
				if (fieldDetail.getType() != null && itemValue != null) {
					switch (fieldDetail.getType().toString().toLowerCase()) {
					// For example 123045 fails HH:mm:ss, then parses with HHmmss into 12:30:45.
					// Any failing temporal value throws, which callers treat as a reason to
					// discard the message.
					case "time":
						parsedValue = formatDateWithDefaultFormats(itemValue, DEFAULT_TIME_FORMATS, timeParser);
						if (parsedValue == null) {
							log.info("Could not parse the time in field " + fieldDetail.getShortName());
							throw new RuntimeException(
									"Could not parse the data in field " + fieldDetail.getShortName());
						}
						break;
					case "date":
						parsedValue = formatDateWithDefaultFormats(itemValue, DEFAULT_DATE_FORMATS, dateParser);
						if (parsedValue == null) {
							throw new RuntimeException(
									"Could not parse the data in field " + fieldDetail.getShortName());
						}
						break;
					case "date_time":
						parsedValue = formatDateWithDefaultFormats(itemValue, DEFAULT_DATETIME_FORMATS,
								dateTimeParser);
						if (parsedValue == null) {
							log.error("Could not parse the data in field " + fieldDetail.getShortName());
							throw new RuntimeException(
									"Could not parse the data in field " + fieldDetail.getShortName());
						}
						break;
					case "number":
					// Text is trimmed first, so " 12.50 " becomes 12.50, and text that is not a
					// number throws NumberFormatException from BigDecimal.
					case "decimal":
						parsedValue = new BigDecimal(itemValue.trim());
						break;
					case "string":
						// Over-long strings are only logged, not cut or rejected.
						if ((fieldDetail.getLength() != null) && (itemValue.length() > fieldDetail.getLength())) {
							log.warn("Message from route id " + exchange.getFromRouteId() + " message id: "
									+ exchange.getIn().getMessageId() + " field exceeds " + fieldDetail.getShortName()
									+ " configured length");
						}
						break;

					// Any other non-null type name aborts conversion of the whole message.
					default:
						throw new RuntimeException("other types not supported currently");
					}
				}
				outBody.put(fieldDetail.getShortName(), parsedValue);
			}
		}
		return outBody;
	}

	public static void buildHeader(Exchange exchange, Map map, String uriPath, Message out) {

		// Starts from the incoming headers, then overrides the path, content type and method.
		out.setHeaders(exchange.getIn().getHeaders());
		out.setHeader(Exchange.HTTP_PATH, uriPath);
		out.setHeader(Exchange.CONTENT_TYPE, "application/json");
		// The method comes from the RAVEN_METHOD exchange property, and without it this throws.
		String operation = exchange.getProperty("RAVEN_METHOD", String.class);
		if (operation == null) {
			throw new RuntimeException("Operation field not found");
		}
		out.setHeader(Exchange.HTTP_METHOD, operation);
	}
	
	/**
	 * Returns an insertion-ordered map with url, fileName, the body as a JSON string, the current
	 * timestamp and retry_count. The file name comes from the file component's GenericFile when
	 * the exchange has one; otherwise the route id is used.
	 */
	public static Map<String, Object> buildRejectedMessage(String url, Map<String, Object> body, Exchange exchange) throws JsonProcessingException {
		
		String fileName = null;
		GenericFile file = (GenericFile) exchange.getProperty(Exchange.FILE_EXCHANGE_FILE);
		if (file != null) {
			fileName = file.getFileName();
		} else {
			fileName = exchange.getFromRouteId();
		}
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("url", url);
		map.put("fileName", fileName);
		map.put("body", om.writeValueAsString(body));
		map.put("timeStamp", LocalDateTime.now());
		// retry_count is the prior value plus one: absent gives 0, "2" gives 3, and a non-numeric
		// value leaves 0.
		long retrycount = 0;
		if (exchange.getProperty("retry_count") !=  null) {
			try {
				retrycount = Long.parseLong(String.valueOf(exchange.getProperty("retry_count"))) + 1;
			} catch (NumberFormatException ne) {
				// ignore
			}
		}
		map.put("retry_count", retrycount);
		return map;
	}

	/**
	 * Only a DateTimeParseException moves on to the next pattern, and null is returned when no
	 * pattern matches.
	 */
	private static Object formatDateWithDefaultFormats(String value, List<String> formats,
			BiFunction<CharSequence, DateTimeFormatter, Object> parser) {
		for (String format : formats) {
			try {
				return formatDateAndTime(value, format, parser);
			} catch (DateTimeParseException e) {
			}
		}
		return null;
	}

	private static Object formatDateAndTime(String itemValue, String dateFormat,
			BiFunction<CharSequence, DateTimeFormatter, Object> parser) {
		// The formatter is built with the English locale rather than the JVM default.
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern(dateFormat, Locale.ENGLISH);
		return parser.apply(itemValue, formatter);
	}
	
	/**
	 * Returns the textual IP address of the host's LAN address as found by HostNameUtil, not a
	 * host name.
	 */
	public static String getComputerName() throws UnknownHostException {
		return HostNameUtil.getLocalHostLANAddress().getHostAddress();
	}

}
