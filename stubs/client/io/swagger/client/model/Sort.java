// Replaces the schema service's generated client: the JSON model Sort.
package io.swagger.client.model;

import lombok.Data;

@Data
public class Sort {
    private String sortByVariableName;
}
