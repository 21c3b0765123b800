/*
 * Turns a map message body into typed fields using the configured variables. It then checks that
 * every colocation, prefix and sort column of the key has a value and builds the REST path of the
 * database record from those values. Conversion is delegated to
 * RavenProcessorUtils.fieldProcessing and headers to buildHeader, and the result replaces the
 * exchange's out message. A failed conversion or a missing key value stops the route instead of
 * raising.
 */
package com.quavolix.processing;

import com.quavolix.utils.RavenUtils;

import io.swagger.client.model.ResourceKey;
import io.swagger.client.model.Sort;
import io.swagger.client.model.Variable;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.Processor;
import org.apache.camel.support.DefaultMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts an incoming map body using the configured variables and builds the
 * database record path from the key's colocation, prefix and sort values.
 */
public class FieldProcessor implements Processor {
	
	private static final Logger log = LoggerFactory.getLogger(FieldProcessor.class);

	private final ResourceKey key;

	final List<Variable> variables;


	/**
	 * A null key is replaced by one with empty colocation, prefix and sort lists, so the loops in
	 * process run zero times.
	 */
	public FieldProcessor(List<Variable> variables, ResourceKey key) {
		this.variables = variables;
		if (key == null) {
			log.error("No key passed");
			key = new ResourceKey();
			key.colocation(new ArrayList<>());
			key.prefix(new ArrayList<>());
			key.sort(new ArrayList<>());
		}
		this.key = key;
	}

	/*
	 * Method to process the field. This method is responsible for passing the
	 * correct body as an argument for message processor.
	 */
	@Override
	public void process(Exchange exchange) throws Exception {

		List<Object> colocationIds = new ArrayList<>();
		List<Object> prefixIds = new ArrayList<>();
		List<Object> sortIds = new ArrayList<>();
		
		// Bodies that are not a Map are left as they are, and no out message is set.
		Object body = exchange.getIn().getBody();
		if (body instanceof Map) {
			@SuppressWarnings({ "rawtypes" })
			Map map = (Map) body;
			Message out = new DefaultMessage(exchange.getContext());

			HashMap<String, Object> outBody = null;
			try {
				outBody = RavenProcessorUtils.fieldProcessing(exchange, map, variables);
				out.setBody(outBody);
			} catch (Exception e) {
				log.error("discarding message because of {}", e.toString());
				e.printStackTrace();
				exchange.setRouteStop(true);
				return;
			}
			
			// outBody only holds configured variables whose input value is non-null. A key column
			// that is not among the variables, or that is null or renders as an empty string,
			// stops the route here. Collected values keep the key's list order.
			for (String colocationId : key.getColocation()) {
				Object item = outBody.get(colocationId);
				if (item == null || (item.toString().isEmpty())) {
					log.warn("discarding message from further processing colocationId  value is missing " + body);
					exchange.setRouteStop(true);
					return;
				} else {
					colocationIds.add(item);
				}
			}

			for (String prefixId : key.getPrefix()) {
				Object item = outBody.get(prefixId);
				if (item == null || (item.toString().isEmpty())) {
					log.warn("discarding message from further processing  prefixId value is missing for body "
							+ body.toString());
					exchange.setRouteStop(true);
					return;
				} else {
					prefixIds.add(item);
				}
			}
			
			// Sort entries are looked up by their variable name rather than used directly as keys.
			for (Sort sortId : key.getSort()) {
				Object item = outBody.get(sortId.getSortByVariableName());
				if (item == null || (("").equals(item.toString()))) {
					log.warn("discarding message from further processing sortid value is missing for body  "
							+ body.toString());
					exchange.setRouteStop(true);
					return;
				} else {
					sortIds.add(item);
				}
			}
			
			String uriPath;
			// Without sort values the four-segment form is used, for example
			// databases/{db}/database_records/{record}/{colocation}/{prefix}, and with sort values
			// a fifth segment is appended. Database and record names come from the exchange
			// properties RAVEN_DATABASE and RAVEN_DATABASE_RECORD, and each id list is
			// comma-joined.
			if(sortIds.isEmpty())
			{
				uriPath = MessageFormat.format("databases/{0}/database_records/{1}/{2}/{3}", 
						exchange.getProperty("RAVEN_DATABASE"), exchange.getProperty("RAVEN_DATABASE_RECORD"), RavenUtils.join(",", colocationIds), RavenUtils.join(",", prefixIds));
			} else 
			{
				uriPath = MessageFormat.format("databases/{0}/database_records/{1}/{2}/{3}/{4}", 
						exchange.getProperty("RAVEN_DATABASE"), exchange.getProperty("RAVEN_DATABASE_RECORD"), RavenUtils.join(",", colocationIds), RavenUtils.join(",", prefixIds), RavenUtils.join(",", sortIds));
			}
			
			// buildHeader copies the input headers and adds the path, JSON content type and
			// method. A missing RAVEN_METHOD throws from here, outside the try above, so the
			// exception propagates from process.
			RavenProcessorUtils.buildHeader(exchange, map, uriPath, out);
			exchange.setOut(out);
		}
	}

}
