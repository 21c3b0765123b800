// Replaces the schema service's generated client: the JSON model AuthenticationResponse.
package io.swagger.client.model;

import lombok.Data;

@Data
public class AuthenticationResponse {
    private String token;
}
