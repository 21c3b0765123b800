// Replaces the schema service's generated client: the JSON model Variable.
package io.swagger.client.model;

import lombok.Data;

@Data
public class Variable {
    private String shortName;
    private String type;
    private Integer length;
}
